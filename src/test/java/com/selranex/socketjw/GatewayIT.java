package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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

	static Path work;
	static Process server;
	static int http, https;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void write(String name, String text) throws Exception {
		Path p = work.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void start() throws Exception {
		work = Files.createTempDirectory("gateway");
		Files.copy(new File("target/socketjw.jar").toPath(), work.resolve("socketjw.jar"));
		Files.createDirectories(work.resolve("lib"));
		for (File f : new File("target/lib").listFiles())
			Files.copy(f.toPath(), work.resolve("lib").resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		write("index.html", "<html>home page</html>");
		write("page.txt", "0123456789abcdef");
		write("style.css", "body{}");
		write("docs/index.html", "<html>docs</html>");
		write("settings.bin", "\r\nhttp_cache_seconds=\"77\"\r\n");
		String java = System.getProperty("java.home") + "/bin/";
		assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "30", "-storetype", "JKS", "-keystore", "cert.jks",
				"-storepass", "secretB", "-keypass", "secretA").directory(work.toFile()).inheritIO().start().waitFor());
		http = freePort();
		https = freePort();
		server = new ProcessBuilder(java + "java", "-Davoid_jwts_child=true", "-jar", "socketjw.jar",
				"127.0.0.1:" + http, "" + https, "secretA", "secretB", "127.0.0.1", "0").directory(work.toFile())
				.redirectErrorStream(true).redirectOutput(work.resolve("server.log").toFile()).start();
		for (int i = 0; i < 300 && !(listening(http) && listening(https)); i++)
			Thread.sleep(100);
		assertTrue("server started: " + log(), listening(http) && listening(https));
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(work.resolve("server.log")), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			assertTrue(log().contains("Server shutting down: " + http));
		}
	}

	static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + path).openConnection();
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	static String body(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void startWritesItsFilesAndServesTheDefaultPage() throws Exception {
		HttpURLConnection c = get("/");
		assertEquals(200, c.getResponseCode());
		assertEquals("<html>home page</html>", body(c));
		assertTrue(c.getContentType().startsWith("text/html"));
		assertTrue(Files.exists(work.resolve("settings.bin")));
		assertTrue(Files.exists(work.resolve("headers.bin")));
		assertTrue(Files.isDirectory(work.resolve("temp")));
		assertTrue(Files.isDirectory(work.resolve("printer")));
		assertTrue(Files.exists(work.resolve("software/html5/settings.js")));
		assertTrue(Files.exists(work.resolve("software/html5/language.js")));
		assertTrue(Files.exists(work.resolve("software/java/img/port.bin")));
		assertTrue(log().contains("Version: v6.48"));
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
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + https + "/page.txt").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setHostnameVerifier((h, s) -> true);
		assertEquals(200, c.getResponseCode());
		assertEquals("0123456789abcdef", body(c));
		assertEquals("CN=localhost", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
	}
}
