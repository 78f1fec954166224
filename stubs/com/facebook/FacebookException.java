package com.facebook;

/** Stand-in for the Facebook SDK 3.x error type (not the real SDK). */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
