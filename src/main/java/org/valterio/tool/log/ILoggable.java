package org.valterio.tool.log;

import javax.annotation.Nonnull;

/**
 * Something that can describe itself in a log message (an error passed between threads, a trace).
 */
public interface ILoggable {
	/**
	 * Must not return null; Log appends it after a newline.
	 */
	@Nonnull
	String toLogString();
}
