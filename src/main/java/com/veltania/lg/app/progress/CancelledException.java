/*
 * Checked exception whose message is the given prefix followed directly by the class's simple
 * name, with no separator added.
 */
package com.veltania.lg.app.progress;

public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final String CANCEL_IN_CONSTRUCTOR = "Constructor was cancelled: ";
	public CancelledException(String className, Class<?> cls) {
		super(new StringBuilder().append(className).append(cls.getSimpleName()).toString());
	}
}
