/*
 * Each of the ten logging overrides (v, d, i, w and e, each with and without a Throwable) asks
 * isPublicMessage whether the message starts with the marker. On a match, it cuts the marker off
 * before passing the message, its arguments and any Throwable to Timber.DebugTree. The tag
 * override adds a fixed suffix to every tag. No state is kept between calls, so the methods can be
 * called in any order.
 */
package com.renravel.zbim;

import timber.log.Timber;

/**
 * Timber tree that logs every message. Messages starting with "com.renravel.zbim.public_log" have
 * that prefix removed before printing. All other messages pass through unchanged.
 */
class ZBiMDebugLoggingTree extends Timber.DebugTree  {

	@Override
	public void v(String message, Object... args) {
		// The substring starts at the marker's length of 28 characters, so
		// "com.renravel.zbim.public_logHello" becomes "Hello"; each level below repeats this step.
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.v(message, args);
	}

	@Override
	public void v(Throwable t, String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.v(t, message, args);
	}

	@Override
	public void d(String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.d(message, args);
	}

	@Override
	public void d(Throwable t, String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.d(t, message, args);
	}

	@Override
	public void i(String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.i(message, args);
	}

	@Override
	public void i(Throwable t, String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.i(t, message, args);
	}

	@Override
	public void w(String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.w(message, args);
	}

	@Override
	public void w(Throwable t, String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.w(t, message, args);
	}

	@Override
	public void e(String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.e(message, args);
	}

	@Override
	public void e(Throwable t, String message, Object... args) {
		if (isPublicMessage(message)) {
			message =
					message.substring("com.renravel.zbim.public_log".length(),
							message.length());
		}

		super.e(t, message, args);
	}

	@Override
	public void tag(String tag) {
		// String concatenation turns a tag of "Net" into "Net[ZBiM SDK]", and a null tag into
		// "null[ZBiM SDK]".
		super.tag(tag + "[ZBiM SDK]");
	}

	/**
	 * Returns true only when the message is strictly longer than the 28-character marker and
	 * begins with it, so a message that is exactly the marker is logged unchanged; message must
	 * not be null, because length() is called on it.
	 */
	private boolean isPublicMessage(String message) {
		boolean retval;
		int logPrefixLen = "com.renravel.zbim.public_log".length();

		// This length guard keeps substring(0, logPrefixLen) from throwing
		// StringIndexOutOfBoundsException on messages shorter than the marker.
		if (message.length() > logPrefixLen) {
			retval = message.substring(0, logPrefixLen).equals("com.renravel.zbim.public_log");
		}
		else {
			retval = false;
		}

		return retval;
	}
}
