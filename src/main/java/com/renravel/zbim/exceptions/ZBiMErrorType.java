package com.renravel.zbim.exceptions;

/**
 * The types of errors that can occur from the ZBiM SDK.
 */
public enum ZBiMErrorType {
	/**
	 * The error is unknown
	 */
	Unknown,
	/**
	 * The input parameters were invalid
	 */
	InvalidParams,
	/**
	 * The ZBiM SDK was in an invalid state
	 */
	InvalidState,
	/**
	 * There was no network available
	 */
	NoNetwork,
	/**
	 * The user was unknown
	 */
	UnknownUser,
	/**
	 * The user already exists
	 */
	UserAlreadyExists,
	/**
	 * No active user has been set.
	 */
	ActiveUserNotSet,
	/**
	 * An operation is already in progress.
	 */
	OperationAlreadyInProgress,
	/**
	 * The ZBiM database hadn't been loaded successfully.
	 */
	MissingDB,
	/**
	 * Content is not available to serve in the ZBiM content database
	 */
	MissingContent,
	/**
	 * The ZBiM SDK is disabled
	 */
	SDKDisabledState,
	/**
	 * The app has been removed from the pilot program.
	 */
	RemovedFromPilotProgram,
	/**
	 * When trying to enroll in a pilot for which the app is not authorized.
	 */
	DeniedAccessToPilotProgram
}
