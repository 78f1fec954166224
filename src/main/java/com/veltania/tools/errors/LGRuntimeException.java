/*
 * Unchecked exception that carries a message and a cause; the constants are message texts that
 * callers pass as msg. It adds no state beyond what RuntimeException already holds.
 */
package com.veltania.tools.errors;

/**
 * Ошибка, которая может возникнуть во время исполнения приложения
 * по независимым от него причинам
 *
 *
 */
public class LGRuntimeException extends RuntimeException {

	public static final String UNSUPPORTED_UTF8_CHARSET = "Unsupported 'UTF8' charset";
	public static final String UNSUPPORTED_MD5 = "Unsupported MD5";
	public static final String UNSUPPORTED_UTF8_OR_MD5 = "Unsupported 'UTF8' or 'MD5'";
	public static final String IMPOSSIBLE_EXCEPTION = "Exception was catched. But it may not be catched ever";
	public static final String INSTANTIATION_DECODER_ERROR = "Can't create instance of DecoderNN";

	private static final long serialVersionUID = 1L;
	/**
	 * Both arguments go straight to RuntimeException.
	 */
	public LGRuntimeException(String msg, Throwable throwable){
		super(msg, throwable);
	}
}
