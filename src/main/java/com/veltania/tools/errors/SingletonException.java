/*
 * Checked exception carrying a message, with INSTANCE_EXISTS as one ready message.
 */
package com.veltania.tools.errors;

public class SingletonException extends Exception {
	public static final String INSTANCE_EXISTS = "Instance is already exists";
	private static final long serialVersionUID = 1L;

	public SingletonException(String msg){
		super(msg);
	}
}
