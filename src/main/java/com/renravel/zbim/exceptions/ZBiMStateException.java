/*
 * Checked exception that adds a ZBiMErrorType and an optional title and user-facing message to the
 * usual detail message and cause. The two constructors without title and userMessage set both to
 * null, which is why their getters are marked Nullable. The error type is stored as given, so it
 * is null if the caller passes null. getUserTitle returns the title field.
 */
package com.renravel.zbim.exceptions;

import android.support.annotation.Nullable;

public class ZBiMStateException extends Exception {

	private static final long serialVersionUID = -6361093769062244604L;

	private ZBiMErrorType type;
	private String title;
	private String userMessage;

	public ZBiMStateException(String detailMessage, ZBiMErrorType type) {
		super(detailMessage);

		this.type = type;
		this.title = null;
		this.userMessage = null;
	}

	public ZBiMStateException(String detailMessage, ZBiMErrorType type, Throwable throwable) {
		super(detailMessage, throwable);

		this.type = type;
		this.title = null;
		this.userMessage = null;
	}

	public ZBiMStateException(String detailMessage, ZBiMErrorType type, String title, String userMessage) {
		super(detailMessage);

		this.type = type;
		this.title = title;
		this.userMessage = userMessage;
	}

	public ZBiMStateException(String detailMessage, ZBiMErrorType type, String title, String userMessage, Throwable throwable) {
		super(detailMessage, throwable);

		this.type = type;
		this.title = title;
		this.userMessage = userMessage;
	}

	public ZBiMErrorType getErrorType() {
		return type;
	}

	@Nullable
	public String getUserMessage() {
		return userMessage;
	}

	@Nullable
	public String getUserTitle() {
		return title;
	}
}
