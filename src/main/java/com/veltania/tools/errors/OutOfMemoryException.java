package com.veltania.tools.errors;

/**
 * Checked form of an OutOfMemoryError, so callers must handle a failed large allocation.
 */
public class OutOfMemoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public OutOfMemoryException(String message) {
		super(message);
	}

	/**
	 * Keeps the original error as the cause, so its stack trace is not lost.
	 */
	public OutOfMemoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
