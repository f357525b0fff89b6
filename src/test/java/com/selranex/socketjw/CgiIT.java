package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Perl CGI scripts in the web folder's cgi-bin/, run by the internal file server behind the gateway
 * port (perl must be installed).
 */
public class CgiIT {

	static GatewayProcess gw;
	static final String COUNT = " sub count { open(F, '>', \"$0.t\"); print F $_[0]; close F; rename(\"$0.t\", \"$0.n\"); }";

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess(
				"settings.bin", "\r\ncgi_filter=\"*.pl\"\r\ncgi_max_wait_for_content_type=\"1\"\r\n",
				"cgi-bin/env.pl", "print \"Content-Type: text/plain\\r\\n\\r\\n\"; print \"$_=$ENV{$_}\\n\" for sort keys %ENV;",
				"cgi-bin/echo.pl", "$| = 1; print \"Content-Type: text/plain\\r\\n\\r\\n\";"
						+ " read(STDIN, my $b, $ENV{CONTENT_LENGTH}); print \"got:$b\";",
				"cgi-bin/form.pl", "read(STDIN, my $b, $ENV{CONTENT_LENGTH}); print \"Content-Type: text/plain\\n\\ngot:$b\";",
				"cgi-bin/status.pl", "print \"Status: 404 Not Here\\r\\nLocation: /elsewhere\\r\\nContent-Type: text/plain\\r\\n\\r\\nnope\";",
				"cgi-bin/fail.pl", "die 'broken';",
				"cgi-bin/slow.pl", "$| = 1; print \"Content-Type: text/plain\\r\\n\\r\\n\"; for (1..50) { print \"line $_\\n\";"
						+ " count($_); select(undef, undef, undef, 0.1); }" + COUNT,
				"cgi-bin/flood.pl", "$| = 1; print \"Content-Type: text/plain\\r\\n\\r\\n\"; for (1..100000) { print 'x' x 1023, \"\\n\";"
						+ " count($_) if $_ % 1000 == 0; }" + COUNT,
				"cgi-bin/run.sh", "#!/bin/sh\necho ran",
				"page.pl", "print \"Content-Type: text/plain\\r\\n\\r\\noutside\";");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
	}

	@Test
	public void getRunsTheScriptWithTheCgiEnvironmentChunked() throws Exception {
		HttpURLConnection c = gw.get("/cgi-bin/env.pl?a=1&b=x%20y", "X-Forwarded-For", "10.1.2.3:4567");
		assertEquals(200, c.getResponseCode());
		assertEquals("text/plain", c.getContentType());
		assertEquals("chunked", c.getHeaderField("Transfer-Encoding"));
		String env = GatewayProcess.body(c);
		for (String line : new String[] { "QUERY_STRING=a=1&b=x%20y", "REQUEST_METHOD=GET", "SERVER_PROTOCOL=HTTP/1.1",
				"SCRIPT_NAME=/cgi-bin/env.pl", "REMOTE_ADDR=127.0.0.1",
				"SCRIPT_FILENAME=" + gw.work.toRealPath().resolve("cgi-bin/env.pl") })
			assertTrue(line + " in " + env, env.contains("\n" + line + "\n"));
	}

	@Test
	public void postBodyReachesTheScriptThroughATempFile() throws Exception {
		// Larger than one request piece, so the gateway joins it before it is forwarded.
		String body = "hello=world&x=" + "1".repeat(20000);
		HttpURLConnection c = gw.get("/cgi-bin/echo.pl");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		assertEquals("got:" + body, GatewayProcess.body(c));
		try (var temp = Files.list(gw.work.resolve("temp"))) {
			assertEquals(0, temp.filter(p -> p.getFileName().toString().startsWith("jwts")).count());
		}
		// a script that reads its body before it prints its header lines, ended by bare newlines
		c = gw.get("/cgi-bin/form.pl");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("a=1".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		assertEquals("got:a=1", GatewayProcess.body(c));
	}

	@Test
	public void scriptHeadersAreSent() throws Exception {
		HttpURLConnection c = gw.get("/cgi-bin/status.pl");
		assertEquals(404, c.getResponseCode());
		assertNull(c.getHeaderField("Status"));
		assertEquals("/elsewhere", c.getHeaderField("Location"));
		assertEquals("text/plain", c.getContentType());
		assertEquals("nope", GatewayProcess.body(c));
	}

	@Test
	public void nameOutsideTheFilterOrFolderDoesNotRun() throws Exception {
		HttpURLConnection c = gw.get("/cgi-bin/run.sh");
		assertEquals(404, c.getResponseCode());
		assertTrue(GatewayProcess.body(c).contains("-2 /cgi-bin/run.sh"));
		c = gw.get("/page.pl");
		c.setRequestMethod("POST");
		assertEquals(405, c.getResponseCode());
	}

	@Test
	public void failingScriptGivesServerError() throws Exception {
		assertEquals(500, gw.get("/cgi-bin/fail.pl").getResponseCode());
		assertTrue(gw.log(), gw.log().contains("500 Internal Server Error 9 <br />"));
	}

	static InputStream request(Socket s, String path) throws Exception {
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		return s.getInputStream();
	}

	/** The count of lines the script has written. */
	static int count(String script) throws Exception {
		return Integer.parseInt(Files.readString(gw.work.resolve("cgi-bin/" + script + ".n")));
	}

	@Test
	public void clientGoneStopsTheScript() throws Exception {
		try (Socket s = new Socket("127.0.0.1", gw.http)) {
			InputStream in = request(s, "/cgi-bin/slow.pl");
			String got = "";
			while (!got.contains("line 1"))
				got += (char) in.read();
		}
		Thread.sleep(1500);
		int stopped = count("slow.pl");
		Thread.sleep(500);
		assertEquals(stopped, count("slow.pl"));
		assertTrue("" + stopped, stopped < 50);
	}

	@Test
	public void clientThatDoesNotReadPausesTheScript() throws Exception {
		try (Socket s = new Socket()) {
			s.setReceiveBufferSize(4096);
			s.connect(new java.net.InetSocketAddress("127.0.0.1", gw.http));
			request(s, "/cgi-bin/flood.pl").read();
			Thread.sleep(2000);
			int written = count("flood.pl");
			assertTrue("" + written, written < 100000);
		}
	}
}
