package org.valterio.tool.log;

import javax.annotation.Nonnull;

/**
 * Logs a stack trace taken where something odd was seen, without throwing anything.
 */
public class StackTraceLoggable implements ILoggable {
	@Nonnull
	private final StackTraceElement[] mTrace;

	public StackTraceLoggable(@Nonnull StackTraceElement[] trace) {
		mTrace = trace;
	}

	@Nonnull
	@Override
	public String toLogString() {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : mTrace) {
			// Same "\tat frame" form as a printed Java trace; an empty array gives an empty
			// string.
			sb.append("\tat ").append(element).append('\n');
		}
		return sb.toString();
	}
}
