package server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server before any test runs (surefire listener), so AppValues.URL and the
 * VK/Facebook stand-ins point at 127.0.0.1 in every test.
 */
public class StartStandInServer extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		StandInServer.startShared();
	}
}
