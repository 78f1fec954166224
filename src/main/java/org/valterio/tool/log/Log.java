/*
 * Every level method leads into one private formatter. It builds a single string and passes it,
 * with its level, to whichever ILog is current. Overloads differ only in what they supply: an
 * optional class name, an optional message, and an optional extra block taken from a throwable's
 * stack trace or a loggable's own text. The sink is a static field that init replaces.
 */
package org.valterio.tool.log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static log front: formats "Class: message" (plus the trace of a throwable or a loggable) and
 * hands it to the installed {@link ILog}; until {@link #init(ILog)} that is {@link StdLog}.
 */
public final class Log {
	/**
	 * The field is volatile, so a sink installed by init on one thread is seen by later log calls
	 * on other threads without locking.
	 */
	@Nonnull
	private static volatile ILog msLog = new StdLog();

	public static void init(@Nonnull ILog log) {
		msLog = log;
	}

	public static void d(@Nonnull Class<?> cl, String msg) { log(Level.D, cl, msg, null); }
	public static void d(String msg) { log(Level.D, null, msg, null); }

	public static void i(@Nonnull Class<?> cl, String msg) { log(Level.I, cl, msg, null); }
	public static void i(String msg) { log(Level.I, null, msg, null); }
	public static void i(String msg, @Nullable Throwable tr) { log(Level.I, null, msg, trace(tr)); }

	public static void w(@Nonnull Class<?> cl, String msg) { log(Level.W, cl, msg, null); }
	public static void w(@Nonnull Class<?> cl, String msg, @Nullable Throwable tr) { log(Level.W, cl, msg, trace(tr)); }
	public static void w(@Nonnull Class<?> cl, @Nullable Throwable tr) { log(Level.W, cl, null, trace(tr)); }
	/**
	 * A loggable supplies its own text where a throwable would supply its trace.
	 */
	public static void w(@Nonnull Class<?> cl, @Nonnull ILoggable lg) { log(Level.W, cl, null, lg.toLogString()); }
	public static void w(@Nonnull Class<?> cl, String msg, @Nonnull ILoggable lg) { log(Level.W, cl, msg, lg.toLogString()); }
	public static void w(String msg) { log(Level.W, null, msg, null); }
	public static void w(String msg, @Nullable Throwable tr) { log(Level.W, null, msg, trace(tr)); }
	public static void w(@Nullable Throwable tr) { log(Level.W, null, null, trace(tr)); }
	public static void w(@Nonnull ILoggable lg) { log(Level.W, null, null, lg.toLogString()); }

	public static void e(@Nonnull Class<?> cl, String msg) { log(Level.E, cl, msg, null); }
	public static void e(@Nonnull Class<?> cl, String msg, @Nullable Throwable tr) { log(Level.E, cl, msg, trace(tr)); }
	public static void e(String msg) { log(Level.E, null, msg, null); }
	public static void e(String msg, @Nullable Throwable tr) { log(Level.E, null, msg, trace(tr)); }

	public static void wtf(@Nonnull Class<?> cl, String msg) { log(Level.WTF, cl, msg, null); }
	public static void wtf(@Nonnull Class<?> cl, String msg, @Nullable Throwable tr) { log(Level.WTF, cl, msg, trace(tr)); }
	public static void wtf(String msg) { log(Level.WTF, null, msg, null); }

	@Nullable
	private static String trace(@Nullable Throwable tr) {
		// A null throwable gives null, so log appends neither the newline nor a trace.
		return tr == null ? null : android.util.Log.getStackTraceString(tr);
	}

	/**
	 * Worked example: e(Foo.class, "bad", ex) gives "Foo: bad", a newline, then ex's trace. With
	 * no class and no message, the result is a leading newline followed by the extra text.
	 */
	private static void log(@Nonnull Level level, @Nullable Class<?> cl, @Nullable String msg, @Nullable String more) {
		StringBuilder sb = new StringBuilder();
		if (cl != null) {
			sb.append(cl.getSimpleName()).append(": ");
		}
		if (msg != null) {
			sb.append(msg);
		}
		if (more != null) {
			sb.append('\n').append(more);
		}
		// The sink is read once per call, so an init that runs meanwhile only affects later
		// messages.
		msLog.log(sb.toString(), level);
	}

	private Log() {}
}
