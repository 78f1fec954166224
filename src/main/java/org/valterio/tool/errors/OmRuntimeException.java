/*
 * Unchecked exception whose two-string constructors join message and detail as "message: more",
 * e.g. ("Bad id", "7") gives "Bad id: 7".
 */
package org.valterio.tool.errors;

public class OmRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public final static String IMPOSSIBLE_EXCEPTION = "Impossible exception";

	public OmRuntimeException(String message) {
		super(message);
	}

	public OmRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public OmRuntimeException(String message, String more) {
		super(message + ": " + more);
	}
	
	public OmRuntimeException(String message, String more, Throwable cause) {
		super(message + ": " + more, cause);
	}

}
