/*
 * Checked exception with a message and an optional cause; the fixed serialVersionUID keeps
 * serialized forms compatible across builds.
 */
package com.renravel.zbim.exceptions;

public class InvalidPublicKeyException extends Exception {

	private static final long serialVersionUID = 7905949753123130484L;

	public InvalidPublicKeyException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidPublicKeyException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
