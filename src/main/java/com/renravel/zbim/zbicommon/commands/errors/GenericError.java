/*
 * Fixed set of error kinds reported back to web clients, each pairing a readable message with a
 * numeric code from 1 to 9; commands such as GetURL pass a constant to sendClientErrorCallback.
 */
package com.renravel.zbim.zbicommon.commands.errors;

import com.renravel.zbim.zbicommon.webplayer.command.interfaces.CommandError;

public enum GenericError implements CommandError {
	//ErrorType: error message, error code
	Unknown("Unknown error", 1),
	UserAborted("User aborted action", 2),
	Timeout("Command timed out", 3),
	FeatureNotSupported("Not supported; OS, application, or device", 4),
	FeatureDenied("Feature is supported but user denied access", 5),
	FeatureNotImplemented("The command or method not found", 6),
	IncorrectParams("Missing or empty parameter", 7),
	HTTPResponse("HTTP response error", 8),
	NetworkNotAvailable("Network not available", 9);
	
	
	public final String message;
	public final Integer code;
	
	private GenericError(String message, Integer code) {
		this.message = message;
		this.code = code;
	}


	@Override
	public String getMessage() {
		return message;
	}


	@Override
	public Integer getCode() {
		return code;
	}


	@Override
	public String toString() {
		// Returns the constant's name, e.g. "IncorrectParams", not its message or code; use
		// getMessage or getCode for those.
		return name();
	}
}
