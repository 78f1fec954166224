package org.valterio.tool.log;

import javax.annotation.Nonnull;

public final class LogUtil {
	/**
	 * Short trace of the current thread: count frames from index skip on, one "file:line" a line.
	 * Index 0 is Thread.getStackTrace, 1 this method, 2 its caller, 3 the caller's caller.
	 */
	@Nonnull
	public static String getShortTraceMessage(int skip, int count) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// Frames past the end are skipped, and skip must not be negative. Each line starts with
		// '\n', so the result begins with one.
		int end = Math.min(trace.length, skip + count);
		for (int i = skip; i < end; i++) {
			StackTraceElement elem = trace[i];
			sb.append('\n').append(elem.getFileName()).append(':').append(elem.getLineNumber());
		}
		return sb.toString();
	}

	private LogUtil() {}
}
