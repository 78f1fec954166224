package com.perm.kate.api;

/** Stand-in for the VK API client's error (com.perm.kate.api): a VK error code and message. */
public class KException extends Exception {
	private static final long serialVersionUID = 1L;

	public int error_code;

	public KException(int code, String message) {
		super(message);
		error_code = code;
	}
}
