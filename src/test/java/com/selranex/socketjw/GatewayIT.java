package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the packaged gateway (target/socketjw.jar) in a fresh working folder on free loopback
 * ports and talks to it over HTTP and HTTPS as a browser does.
 */
public class GatewayIT {

	static GatewayProcess gw;

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess("index.html", "<html>home page</html>", "page.txt", "0123456789abcdef",
				"style.css", "body{}", "docs/index.html", "<html>docs</html>",
				"settings.bin", "\r\nhttp_cache_seconds=\"77\"\r\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
		assertTrue(gw.log().contains("Server shutting down: " + gw.http));
	}

	static HttpURLConnection get(String path, String... headers) throws Exception {
		return gw.get(path, headers);
	}

	static String body(HttpURLConnection c) throws Exception {
		return GatewayProcess.body(c);
	}

	@Test
	public void startWritesItsFilesAndServesTheDefaultPage() throws Exception {
		HttpURLConnection c = get("/");
		assertEquals(200, c.getResponseCode());
		assertEquals("<html>home page</html>", body(c));
		assertTrue(c.getContentType().startsWith("text/html"));
		assertTrue(Files.exists(gw.work.resolve("settings.bin")));
		assertTrue(Files.exists(gw.work.resolve("headers.bin")));
		assertTrue(Files.isDirectory(gw.work.resolve("temp")));
		assertTrue(Files.isDirectory(gw.work.resolve("printer")));
		assertTrue(Files.exists(gw.work.resolve("software/html5/settings.js")));
		assertTrue(Files.exists(gw.work.resolve("software/html5/language.js")));
		assertTrue(Files.exists(gw.work.resolve("software/java/img/port.bin")));
		assertTrue(gw.log().contains("Version: v6.48"));
	}

	@Test
	public void childOfTheReadmeStartLogsToItsFile() throws Exception {
		// the README's start: the first process relaunches itself as a child and ends
		GatewayProcess parent = new GatewayProcess();
		parent.start("-Davoid_jwts_child=false");
		try {
			String line = "Server Started at port [127.0.0.1:" + parent.http + "]";
			for (int i = 0; i < 50 && !Files.readString(parent.work.resolve("log.txt")).contains(line); i++)
				Thread.sleep(100);
			String log = Files.readString(parent.work.resolve("log.txt"));
			assertTrue(log, log.contains("- child instance") && log.contains(line));
		} finally {
			ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("-Duser.dir=" + parent.work))
					.forEach(ProcessHandle::destroy);
		}
	}

	@Test
	public void etagGivesNotModified() throws Exception {
		HttpURLConnection c = get("/style.css");
		assertEquals(200, c.getResponseCode());
		String etag = c.getHeaderField("ETag");
		String modified = c.getHeaderField("Last-Modified");
		body(c);
		assertEquals(304, get("/style.css", "If-None-Match", etag, "If-Modified-Since", modified).getResponseCode());
		assertEquals(200, get("/style.css", "If-None-Match", "other", "If-Modified-Since", modified).getResponseCode());
	}

	@Test
	public void rangeGivesPartialContent() throws Exception {
		HttpURLConnection c = get("/page.txt", "Range", "bytes=2-5");
		assertEquals(206, c.getResponseCode());
		assertEquals("2345", body(c));
	}

	@Test
	public void missingFileIsNotFound() throws Exception {
		assertEquals(404, get("/nothing.txt").getResponseCode());
	}

	@Test
	public void folderWithoutSlashIsRedirected() throws Exception {
		HttpURLConnection c = get("/docs");
		assertEquals(301, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/docs/"));
	}

	@Test
	public void settingsValueSetsTheCacheHeader() throws Exception {
		HttpURLConnection c = get("/style.css");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getHeaderField("Cache-Control"), c.getHeaderField("Cache-Control").contains("max-age=77"));
	}

	@Test
	public void httpsServesWithTheKeyStore() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + gw.https + "/page.txt").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setHostnameVerifier((h, s) -> true);
		assertEquals(200, c.getResponseCode());
		assertEquals("0123456789abcdef", body(c));
		assertEquals("CN=localhost", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
		// the runtime's disabled algorithms stay in force without ie6_ssl_workaround: a TLS 1.2 hello
		// offering only 3DES gets an alert (21), one offering AES a server hello (22)
		assertEquals(21, hello(0x0a));
		assertEquals(22, hello(0x2f));
	}

	/** Sends a TLS 1.2 client hello with one cipher suite and no extensions; gives the first byte (record type) of the answer. */
	static int hello(int suite) throws Exception {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", gw.https)) {
			byte[] h = new byte[50];
			System.arraycopy(new byte[] { 0x16, 3, 1, 0, 45, 1, 0, 0, 41, 3, 3 }, 0, h, 0, 11);
			System.arraycopy(new byte[] { 0, 0, 2, 0, (byte) suite, 1, 0 }, 0, h, 43, 7);
			s.getOutputStream().write(h);
			return s.getInputStream().read();
		}
	}
}
