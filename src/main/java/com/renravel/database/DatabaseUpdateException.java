package com.renravel.database;

/**
 * A content database update could not be done as asked, e.g. offline, so the cached content is used.
 */
public class DatabaseUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseUpdateException(String message) {
		super(message);
	}
}
