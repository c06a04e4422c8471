/*
 * Turns each slf4j call into one Timber call at the matching priority: format strings go through
 * MessageFormatter, whose extracted throwable is passed on, the tag is set just before each call
 * and cut to 23 characters, every level reports itself enabled, and a null message is logged as
 * the text null.
 */
package org.slf4j.impl;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import timber.log.Timber;

/**
 * Stand-in for slf4j-timber's logger (see StaticLoggerBinder): formats the slf4j message with its arguments and
 * hands the result to Timber (trace = v, debug = d, info = i, warn = w, error = e), tagged with the logger's
 * simple class name.
 */
final class TimberLoggerAdapter extends MarkerIgnoringBase {
	private static final long serialVersionUID = 1L;
	private final String tag;

	TimberLoggerAdapter(String name) {
		this.name = name;
		String simple = name.substring(name.lastIndexOf('.') + 1);
		this.tag = simple.length() > 23 ? simple.substring(0, 23) : simple;
	}

	private static final int V = 0, D = 1, I = 2, W = 3, E = 4;

	private void log(int level, String format, Object... args) {
		FormattingTuple t = MessageFormatter.arrayFormat(format, args);
		log(level, t.getMessage(), t.getThrowable());
	}

	private void log(int level, String message, Throwable t) {
		if (message == null) {
			message = "null";
		}
		Timber.tag(tag);
		switch (level) {
			case V:
				if (t == null) Timber.v(message); else Timber.v(t, message);
				break;
			case D:
				if (t == null) Timber.d(message); else Timber.d(t, message);
				break;
			case I:
				if (t == null) Timber.i(message); else Timber.i(t, message);
				break;
			case W:
				if (t == null) Timber.w(message); else Timber.w(t, message);
				break;
			default:
				if (t == null) Timber.e(message); else Timber.e(t, message);
				break;
		}
	}

	@Override public boolean isTraceEnabled() { return true; }
	@Override public void trace(String msg) { log(V, msg, (Throwable) null); }
	@Override public void trace(String format, Object arg) { log(V, format, arg); }
	@Override public void trace(String format, Object arg1, Object arg2) { log(V, format, arg1, arg2); }
	@Override public void trace(String format, Object... arguments) { log(V, format, arguments); }
	@Override public void trace(String msg, Throwable t) { log(V, msg, t); }

	@Override public boolean isDebugEnabled() { return true; }
	@Override public void debug(String msg) { log(D, msg, (Throwable) null); }
	@Override public void debug(String format, Object arg) { log(D, format, arg); }
	@Override public void debug(String format, Object arg1, Object arg2) { log(D, format, arg1, arg2); }
	@Override public void debug(String format, Object... arguments) { log(D, format, arguments); }
	@Override public void debug(String msg, Throwable t) { log(D, msg, t); }

	@Override public boolean isInfoEnabled() { return true; }
	@Override public void info(String msg) { log(I, msg, (Throwable) null); }
	@Override public void info(String format, Object arg) { log(I, format, arg); }
	@Override public void info(String format, Object arg1, Object arg2) { log(I, format, arg1, arg2); }
	@Override public void info(String format, Object... arguments) { log(I, format, arguments); }
	@Override public void info(String msg, Throwable t) { log(I, msg, t); }

	@Override public boolean isWarnEnabled() { return true; }
	@Override public void warn(String msg) { log(W, msg, (Throwable) null); }
	@Override public void warn(String format, Object arg) { log(W, format, arg); }
	@Override public void warn(String format, Object arg1, Object arg2) { log(W, format, arg1, arg2); }
	@Override public void warn(String format, Object... arguments) { log(W, format, arguments); }
	@Override public void warn(String msg, Throwable t) { log(W, msg, t); }

	@Override public boolean isErrorEnabled() { return true; }
	@Override public void error(String msg) { log(E, msg, (Throwable) null); }
	@Override public void error(String format, Object arg) { log(E, format, arg); }
	@Override public void error(String format, Object arg1, Object arg2) { log(E, format, arg1, arg2); }
	@Override public void error(String format, Object... arguments) { log(E, format, arguments); }
	@Override public void error(String msg, Throwable t) { log(E, msg, t); }
}
