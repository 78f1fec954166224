/*
 * Checks that the logger installed by AppHelper.initLogger writes a warning, tagged with the
 * class's simple name, into AsLogStorage, and leaves an info message out. The finally block
 * restores a StdLog so later tests do not log into storage.
 */
package com.veltania.lg.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltania.lg.app.storage.AsLogStorage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valterio.tool.log.Log;
import org.valterio.tool.log.StdLog;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
	@Test
	public void releaseLoggerKeepsWarningsInTheLogStorage() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			AppHelper.initLogger(app);
			Log.w(AppHelperTest.class, "disk full");
			Log.i("just info");
			String logs = new String(new AsLogStorage(app).getAllLogs(), StandardCharsets.UTF_8);
			// The whole log is the assertion message, so a failure shows what was written.
			assertTrue(logs, logs.contains("WARNING;\tAppHelperTest: disk full"));
			assertFalse(logs.contains("just info"));
		} finally {
			Log.init(new StdLog());
		}
	}
}
