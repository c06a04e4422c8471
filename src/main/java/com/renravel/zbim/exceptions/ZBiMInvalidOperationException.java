/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.renravel.zbim.exceptions;

public class ZBiMInvalidOperationException extends RuntimeException {
	public ZBiMInvalidOperationException(String message) {
		super(message);
	}
}
