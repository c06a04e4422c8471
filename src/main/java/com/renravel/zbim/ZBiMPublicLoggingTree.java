/*
 * Sends marked messages to the ZBiMLogging delegate that ZBiMInternal returns, and drops all other
 * messages. Verbose and debug calls do nothing. Info, warning and error strip the marker; info
 * forwards the rest whole, while warning and error split it into two parts. The Throwable
 * overloads discard the Throwable, reuse the plain ones, and never apply the format arguments. The
 * delegate is fetched on every call, so one set later is still used; while it is null, an Android
 * error log is written instead.
 */
package com.renravel.zbim;

import android.util.Log;

import com.renravel.zbim.logging.ZBiMLogging;

import timber.log.Timber;

class ZBiMPublicLoggingTree extends Timber.DebugTree {
	/**
	 * Holds the runtime class's simple name, used only as the tag for the missing-delegate error.
	 */
	private final String TAG = getClass().getSimpleName();

	private final ZBiMInternal mZBiMInternal;

	public ZBiMPublicLoggingTree(ZBiMInternal zBiMInternal) {
		mZBiMInternal = zBiMInternal;
	}

	@Override
	public void v(String message, Object... args) {
		// not implemented
	}

	@Override
	public void v(Throwable t, String message, Object... args) {
		// not implemented
	}

	@Override
	public void d(String message, Object... args) {
		// not implemented
	}

	@Override
	public void d(Throwable t, String message, Object... args) {
		// not implemented
	}

	@Override
	public void i(String message, Object... args) {
		if (isPublicMessage(message)) {
			String substring =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
			ZBiMLogging loggingDelegate = mZBiMInternal.getLoggingDelegate();

			if (loggingDelegate != null) {
				loggingDelegate.info(substring);
			}
			else {
				Log.e(TAG, "ZBiM.setLoggingHandler() not called - please set");
			}
		}
	}

	@Override
	public void i(Throwable t, String message, Object... args) {
		i(message, args);
	}

	@Override
	public void w(String message, Object... args) {
		if (isPublicMessage(message)) {
			String substring =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
			// A limit of 2 splits only at the first ":::", so "Disk full:::Free space:::x" gives
			// "Disk full" and "Free space:::x". Text with no separator gives one item and a null
			// second argument, and "a:::" gives "a" plus an empty string.
			String[] items = substring.split(":::", 2);
			ZBiMLogging loggingDelegate = mZBiMInternal.getLoggingDelegate();

			if (loggingDelegate == null) {
				Log.e(TAG, "ZBiM.setLoggingHandler() not called - please set");
			}
			else if (items.length == 1) {
				loggingDelegate.warning(items[0], null);
			}
			else if (items.length == 2) {
				loggingDelegate.warning(items[0], items[1]);
			}
		}
	}

	@Override
	public void w(Throwable t, String message, Object... args) {
		w(message, args);
	}

	@Override
	public void e(String message, Object... args) {
		if (isPublicMessage(message)) {
			String substring =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
			// This is the same two-part split as in w, and its parts go to error instead.
			String[] items = substring.split(":::", 2);
			ZBiMLogging loggingDelegate = mZBiMInternal.getLoggingDelegate();

			if (loggingDelegate == null) {
				Log.e(TAG, "ZBiM.setLoggingHandler() not called - please set");
			}
			else if (items.length == 1) {
				loggingDelegate.error(items[0], null);
			}
			else if (items.length == 2) {
				loggingDelegate.error(items[0], items[1]);
			}
		}
	}

	@Override
	public void e(Throwable t, String message, Object... args) {
		e(message, args);
	}

	/**
	 * This is the same marker check as in ZBiMDebugLoggingTree: it returns true only for a message
	 * longer than the marker that begins with it.
	 */
	private boolean isPublicMessage(String message) {
		boolean retval;
		int logPrefixLen = "com.renravel.zbim.public_log".length();

		if (message.length() > logPrefixLen) {
			retval = message.substring(0, logPrefixLen).equals("com.renravel.zbim.public_log");
		}
		else {
			retval = false;
		}

		return retval;
	}
}
