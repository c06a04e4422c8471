/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.renravel.zbim.exceptions;

public class ContentDatabaseFormatException extends Exception {

	public ContentDatabaseFormatException(String detailMessage) {
		super(detailMessage);
	}

	public ContentDatabaseFormatException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
