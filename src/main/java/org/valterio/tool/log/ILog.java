package org.valterio.tool.log;

/**
 * Where {@link Log} sends its messages; the message already holds the class and the trace.
 */
public interface ILog {
	/**
	 * Log always passes a non-null msg, possibly empty.
	 */
	void log(String msg, Level level);
}
