/*
 * Checks Network's download helpers against a local HttpServer that echoes each request as its
 * method, Content-Type and body joined by bars, so the test reads back exactly what was sent. It
 * covers a form POST made with a keystore resource, a plain GET and a multipart file upload. It
 * also checks that an HttpsClient built on the same raw keystore registers an https scheme.
 */
package org.valterio.velo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;
import com.veltania.lg.R;
import com.veltania.lg.app.loader.HttpsClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers with the method, the content type and the body it got
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// ISO-8859-1 maps each byte to exactly one char and back, so the binary JPEG bytes
			// survive the echo and can be found in the answer as a string.
			String answer = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
					+ "|" + new String(body, StandardCharsets.ISO_8859_1);
			byte[] out = answer.getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postsFormAndMultipartFileAndReadsAnswer() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The map's single pair is sent URL-encoded as a form, so the echo is expected to read
		// POST, the form content type, then offset=10.
		String form = Network.readStringAndCloseStream(Network.download(res, R.raw.ca_store, base + "list",
				Collections.singletonMap("offset", "10")));
		assertEquals("POST|application/x-www-form-urlencoded|offset=10", form);

		// Without parameters the download is a GET; only the first field of the echo is checked.
		assertTrue(Network.readStringAndCloseStream(Network.download(base + "get")).startsWith("GET|"));

		byte[] jpg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
		String multipart = new String(Network.readBytesAndCloseStream(Network.download(base + "upload",
				new Network.FilePart[] {new Network.FilePart("photo.jpg", "photo", jpg)})), StandardCharsets.ISO_8859_1);
		// The boundary is chosen by Network, so only the prefix of the content type is compared.
		assertTrue(multipart, multipart.startsWith("POST|multipart/form-data; boundary="));
		assertTrue(multipart, multipart.contains("name=\"photo\"; filename=\"photo.jpg\""));
		assertTrue(multipart, multipart.contains(new String(jpg, StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void httpsClientTrustsTheShippedKeystore() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Building the client loads the keystore, so a broken resource would fail here before the
		// scheme lookup.
		assertNotNull(new HttpsClient(res, R.raw.ca_store).getConnectionManager()
				.getSchemeRegistry().getScheme("https"));
	}
}
