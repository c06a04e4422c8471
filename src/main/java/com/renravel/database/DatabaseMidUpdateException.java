package com.renravel.database;

/**
 * A content database update was asked for while another one is still running.
 */
public class DatabaseMidUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseMidUpdateException(String message) {
		super(message);
	}
}
