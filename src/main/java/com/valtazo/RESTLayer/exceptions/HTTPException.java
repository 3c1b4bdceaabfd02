package com.valtazo.RESTLayer.exceptions;

/**
 * A failed request: the HTTP status with the server's error body, or status -1 with the message
 * of the exception that stopped the request.
 */
public class HTTPException extends Exception {
	private final int statusCode;

	public HTTPException(int statusCode, String errorMessage) {
		super(errorMessage);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
