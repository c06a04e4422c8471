/*
 * Unchecked exception built from a message and an optional cause.
 */
package com.renravel.zbim.exceptions;

public class ZBiMConfigException extends RuntimeException {

	public ZBiMConfigException(String message) {
		super(message);
	}

	public ZBiMConfigException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
