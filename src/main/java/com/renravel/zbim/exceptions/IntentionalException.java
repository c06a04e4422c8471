/*
 * Unchecked exception with a message and an optional cause, so methods can throw it without
 * declaring it.
 */
package com.renravel.zbim.exceptions;

public class IntentionalException extends RuntimeException {

	private static final long serialVersionUID = -1559160569574119831L;

	public IntentionalException(String detailMessage) {
		super(detailMessage);
	}

	public IntentionalException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
