/*
 * Checked exception built from a message and an optional cause, with a fixed serialVersionUID for
 * serialization compatibility.
 */
package com.renravel.zbim.exceptions;

public class CryptoOperationFailureException extends Exception {

	private static final long serialVersionUID = 2984716546924241179L;

	public CryptoOperationFailureException(String detailMessage) {
		super(detailMessage);
	}

	public CryptoOperationFailureException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
