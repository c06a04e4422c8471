package com.renravel.database;

/**
 * A data object could not be loaded from its database row.
 */
public class DataObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataObjectException(String message) {
		super(message);
	}
}
