/*
 * Checked exception thrown by sub banners; LIBRARY_ERROR is the message used when wrapping a
 * third-party failure.
 */
package com.veltania.lg.banner;

public class BannerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public static final String LIBRARY_ERROR = "External library error";

	public BannerException(String message, Throwable cause) {
		super(message, cause);
	}

}
