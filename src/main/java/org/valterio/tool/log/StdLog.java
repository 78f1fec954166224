package org.valterio.tool.log;

/**
 * Writes to the Android log under one tag; the log {@link Log} uses until init is called.
 */
public class StdLog implements ILog {
	/**
	 * Every level is logged under this one tag.
	 */
	public static final String LOG_ID = "valterio";

	@Override
	public void log(String msg, Level level) {
		switch (level) {
			case D:
				android.util.Log.d(LOG_ID, msg);
				break;
			case I:
				android.util.Log.i(LOG_ID, msg);
				break;
			case W:
				android.util.Log.w(LOG_ID, msg);
				break;
			case E:
				android.util.Log.e(LOG_ID, msg);
				break;
			// WTF lands here, as the only level left.
			default:
				android.util.Log.wtf(LOG_ID, msg);
				break;
		}
	}
}
