/*
 * Unchecked exception with a message and an optional cause, so it can propagate without throws
 * clauses.
 */
package com.renravel.zbim.exceptions;

public class MetricsReportingException extends RuntimeException {

	private static final long serialVersionUID = -7597632761593914574L;

	public MetricsReportingException(String detailMessage) {
		super(detailMessage);
	}

	public MetricsReportingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
