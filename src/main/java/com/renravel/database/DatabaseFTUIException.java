package com.renravel.database;

/**
 * No usable content database exists and none can be downloaded, so the app cannot start (first-time user experience).
 */
public class DatabaseFTUIException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseFTUIException(String message) {
		super(message);
	}
}
