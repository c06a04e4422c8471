/*
 * Checked exception, with an optional message, thrown by calendar operations.
 */
package com.renravel.calendar;

public class CalendarException extends Exception {
	private static final long serialVersionUID = 1L;

	public CalendarException() {
		super();
	}

	public CalendarException(String msg) {
		super(msg);
	}
}
