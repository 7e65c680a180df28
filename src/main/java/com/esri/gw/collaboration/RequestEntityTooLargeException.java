package com.esri.gw.collaboration;

import java.io.IOException;

/**
 * Thrown when a server refuses a request because its body is too large (HTTP 413).
 */
public class RequestEntityTooLargeException extends IOException {

	private static final long serialVersionUID = 1L;

	public RequestEntityTooLargeException(String message) {
		super(message);
	}
}
