package server;

import java.net.InetAddress;
import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server before any test runs (surefire listener), so AppValues.URL and the
 * VK/Facebook stand-ins point at 127.0.0.1 in every test; and refuses connections to any other
 * host (such as the Facebook profile picture address the app builds), so no test reaches one.
 */
public class StartStandInServer extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		StandInServer.startShared();
		// The permission checks are empty so everything else stays allowed; only connections are
		// limited.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkConnect(String host, int port) {
				// Besides the two loopback names, the address text the JVM reports for its
				// loopback is allowed.
				if (!host.equals("localhost") && !host.equals("127.0.0.1")
						&& !host.equals(InetAddress.getLoopbackAddress().getHostAddress())) {
					throw new SecurityException("No test reaches an outside host: " + host);
				}
			}

			@Override
			public void checkConnect(String host, int port, Object context) {
				// The context form goes through the same host check.
				checkConnect(host, port);
			}
		});
	}
}
