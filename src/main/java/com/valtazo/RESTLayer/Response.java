package com.valtazo.RESTLayer;

import com.valtazo.RESTLayer.exceptions.HTTPException;

import java.util.List;
import java.util.Map;

/**
 * What RESTTasks answers: body and headers of a 200 answer, or the exception of a failed one
 * (null on success).
 */
public class Response {
	private String body;
	private Map<String, List<String>> headers;
	private HTTPException exception;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public HTTPException getException() {
		return exception;
	}

	public void setException(HTTPException exception) {
		this.exception = exception;
	}
}
