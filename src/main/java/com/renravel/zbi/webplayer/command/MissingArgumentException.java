/*
 * Checked exception with an optional message, whose serial version is fixed explicitly.
 */
package com.renravel.zbi.webplayer.command;

public class MissingArgumentException extends Exception {
	private static final long serialVersionUID = 836919470446559938L;

	public MissingArgumentException() {
		super();
	}

	public MissingArgumentException(String message) {
		super(message);
	}

}
