package org.valterio.tool.log;

/**
 * Importance of a log message, from debug up to "what a terrible failure".
 */
public enum Level {
	/**
	 * Ordered from least to most important.
	 */
	D,
	I,
	W,
	E,
	WTF
}
