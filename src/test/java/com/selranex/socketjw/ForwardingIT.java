package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the packaged gateway with a balance.bin whose rules point at two HTTP back ends (A, B)
 * and a TCP echo service started here, and checks each rule kind, CONNECT and live reload
 * through the gateway's HTTP port.
 */
public class ForwardingIT {

	static GatewayProcess gw;
	static Path work;
	static int http, a, b, echo, gone;
	static HttpServer backA, backB;
	static ServerSocket echoServer, sink;

	/** An HTTP back end answering "name method uri X-Real-IP X-Forwarded-For", plus /big: 4 MiB. */
	static HttpServer backend(String name) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			byte[] body = x.getRequestURI().getPath().equals("/big") ? new byte[4 << 20]
					: (name + " " + x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Real-IP")
							+ " " + x.getRequestHeaders().getFirst("X-Forwarded-For")).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		s.start();
		return s;
	}

	static void balance(String moved) throws Exception {
		String dir = work.toAbsolutePath().toString();
		String rules = "\uFEFFvhost.test=127.0.0.1:" + a + "\r\nbücher.test=127.0.0.1:" + b + "\r\n/~~app=127.0.0.1:" + a
				+ "\r\n127.0.0.1/~~app2=127.0.0.1:" + b + "\r\n~~tun=127.0.0.1:" + echo + "\r\n~~gone=127.0.0.1:" + gone + "\r\ndead.test=127.0.0.1:" + gone + "\r\n~~sink=127.0.0.1:" + sink.getLocalPort() + "\r\n/~~moved=127.0.0.1:" + moved
				+ "\r\n/~~docs=" + dir + "/docs\r\nfiles.test=" + dir + "/hostdocs\r\n/~~win=C:\\Windows\\Temp"
				+ "\r\nrdp.test=127.0.0.1:3389 RDPPORT\r\n127.0.0.1:" + echo + "\r\n";
		Files.write(work.resolve("balance.bin"), rules.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess();
		work = gw.work;
		for (String d : new String[] { "docs", "hostdocs" })
			Files.createDirectories(work.resolve(d));
		Files.write(work.resolve("docs/a.txt"), "folder docs".getBytes());
		Files.write(work.resolve("hostdocs/b.txt"), "folder of files.test".getBytes());
		backA = backend("A");
		backB = backend("B");
		a = backA.getAddress().getPort();
		b = backB.getAddress().getPort();
		echoServer = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		echo = echoServer.getLocalPort();
		new Thread(() -> {
			while (true)
				try {
					Socket s = echoServer.accept();
					new Thread(() -> {
						try (Socket c = s) {
							byte[] buf = new byte[8192];
							for (int n; (n = c.getInputStream().read(buf)) > 0;)
								c.getOutputStream().write(("echo:" + new String(buf, 0, n, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
		}).start();
		sink = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		// a closed port below the range free ports (the gateway's too) are taken from
		for (gone = 32767; GatewayProcess.listening(gone); gone--)
			;
		balance("" + a);
		gw.start("-Dlockconfig=headers.bin");
		http = gw.http;
	}

	static String log() throws Exception {
		return gw.log();
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
		backA.stop(0);
		backB.stop(0);
		echoServer.close();
		sink.close();
	}

	/** Writes raw bytes to the gateway and reads until the text holds until (or the peer closes). */
	static String raw(String request, String until) throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return readUntil(s.getInputStream(), until);
		}
	}

	static String readUntil(InputStream in, String until) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; !out.toString("ISO-8859-1").contains(until) && (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (java.net.SocketTimeoutException e) {
		}
		return out.toString("UTF-8");
	}

	static String get(String path, String host, String until) throws Exception {
		return raw("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n", until);
	}

	@Test
	public void hostRuleAndItsPunycodeAliasPickTheBackEndWithForwardedHeaders() throws Exception {
		String r = get("/x", "vhost.test", "A GET");
		assertTrue(r, r.contains("A GET /x 127.0.0.1 127.0.0.1:"));
		assertTrue(get("/y", "xn--bcher-kva.test:80", "B GET").contains("B GET /y "));
	}

	@Test
	public void hostRuleToAClosedBackEndAnswersTheNotAvailablePage() throws Exception {
		String r = get("/x", "dead.test", "</html>");
		assertTrue(r, r.startsWith("HTTP/1.1 500") && r.contains("TARGET SERVER NOT AVAILABLE"));
	}

	@Test
	public void pathRuleFormsForwardTheCutPath() throws Exception {
		assertTrue(get("/~~app/page?q=1", "127.0.0.1", "A GET").contains("A GET /page?q=1 "));
		assertTrue(get("/~~app2/z", "127.0.0.1", "B GET").contains("B GET /z "));
	}

	@Test
	public void pathWithoutSlashIsRedirected() throws Exception {
		String r = get("/~~app", "127.0.0.1", "\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.1 301") && r.contains("Location: /~~app/\r\n"));
	}

	@Test
	public void pipelinedKeepAliveRequestsAnswerInOrder() throws Exception {
		String one = "GET /one HTTP/1.1\r\nHost: vhost.test\r\n\r\n";
		String r = raw(one + one.replace("one", "two"), "A GET /two");
		assertTrue(r, r.indexOf("A GET /one") > 0 && r.indexOf("A GET /one") < r.indexOf("A GET /two"));
	}

	@Test
	public void gatewayPathOnAForwardedConnectionGoesBackToTheGateway() throws Exception {
		// Pipelined behind a forwarded request: its answer comes whole first, then the gateway
		// closes the connection on the poll that names no session (each read waits 10 s for more).
		long start = System.nanoTime();
		for (int i = 0; i < 10; i++) {
			String r = raw("GET /docs/a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\nGET /socket.io/xhr-polling/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "never");
			assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nfolder docs"));
		}
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
	}

	@Test
	public void localRouteTunnelsGatewayRequestsRawToItsService() throws Exception {
		String r = get("/~~tun/socket.io/websocket", "127.0.0.1", "websocket HTTP");
		assertTrue(r, r.startsWith("echo:SJW127.0.0.1,") && r.contains("(#)GET /socket.io/websocket HTTP/1.1"));
	}

	@Test
	public void localRouteToAClosedServiceClosesTheClient() throws Exception {
		String r = null;
		for (int i = 0; i < 50 && !log().contains("failure https-hdpihcl -1 > "); i++, Thread.sleep(100))
			r = get("/~~gone/socket.io/websocket", "127.0.0.1", "never");
		assertEquals("", r);
		assertTrue(log().contains("failure https-hdpihcl -1 > "));
	}

	@Test
	public void localRouteHoldsTheClientBackWhileItsServiceDoesNotRead() throws Exception {
		final long bulk = 64 << 20;
		AtomicLong sent = new AtomicLong(), got = new AtomicLong();
		Thread service = new Thread(() -> {
			try (Socket s = sink.accept()) {
				s.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes());
				Thread.sleep(3000);
				byte[] b = new byte[65536];
				for (int n; (n = s.getInputStream().read(b)) > 0;)
					got.addAndGet(n);
			} catch (Exception e) {
			}
		});
		service.start();
		try (Socket c = new Socket("127.0.0.1", http)) {
			OutputStream out = c.getOutputStream();
			out.write("GET /~~sink/socket.io/websocket HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
			c.setSoTimeout(10000);
			assertEquals("HTTP/1.1 101 Switching Protocols\r\n\r\n", readUntil(c.getInputStream(), "\r\n\r\n"));
			Thread writer = new Thread(() -> {
				try {
					for (byte[] b = new byte[65536]; sent.get() < bulk; sent.addAndGet(b.length))
						out.write(b);
				} catch (Exception e) {
				}
			});
			writer.start();
			Thread.sleep(2500);
			assertTrue("held back at " + sent.get(), sent.get() < bulk / 2);
			writer.join(30000);
			c.shutdownOutput();
			service.join(30000);
		}
		assertEquals(bulk, sent.get());
		assertTrue("" + got.get(), got.get() > bulk);
	}

	@Test
	public void folderTargetsServeTheirFolderButNotWindowsOnes() throws Exception {
		assertTrue(get("/~~docs/a.txt", "127.0.0.1", "folder docs").endsWith("folder docs"));
		assertTrue(get("/b.txt", "files.test", "files.test").endsWith("folder of files.test"));
		assertTrue(log().contains("Directory under ?:\\Windows is not allowed due security: C:\\Windows\\Temp"));
		assertTrue(log().contains("Forward: rdp.test to: 127.0.0.1:3389 (127.0.0.1) RDP DIRECT"));
	}

	@Test
	public void connectTunnelsAllowedTargetsOnly() throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("CONNECT 127.0.0.1:" + echo + " HTTP/1.1\r\nHost: 127.0.0.1:" + echo + "\r\n\r\n").getBytes());
			assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", readUntil(s.getInputStream(), "\r\n\r\n"));
			out.write("ping".getBytes());
			assertEquals("echo:ping", readUntil(s.getInputStream(), "ping"));
		}
		assertTrue(raw("CONNECT 127.0.0.1:" + a + " HTTP/1.1\r\nHost: x\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 403"));
	}

	@Test
	public void largeResponseToASlowReaderArrivesWhole() throws Exception {
		try (Socket s = new Socket()) {
			s.setReceiveBufferSize(8192);
			s.connect(new InetSocketAddress("127.0.0.1", http));
			s.getOutputStream().write("GET /big HTTP/1.1\r\nHost: vhost.test\r\nConnection: close\r\n\r\n".getBytes());
			Thread.sleep(1500);
			byte[] all = s.getInputStream().readAllBytes();
			assertTrue(all.length > 4 << 20 && new String(all, 0, 12).equals("HTTP/1.1 200"));
		}
	}

	@Test
	public void balanceChangeIsReloadedButALockedFileIsNot() throws Exception {
		assertTrue(get("/~~moved/m", "127.0.0.1", "A GET").contains("A GET /m"));
		Thread.sleep(1100);
		balance("" + b);
		Files.write(work.resolve("headers.bin"), "X-Locked-Test=1\r\n".getBytes());
		// The watcher looks once a second and the reload runs on its own thread.
		for (int i = 0; i < 100 && !(get("/~~moved/m", "127.0.0.1", " GET").contains("B GET /m")
				&& log().contains("Rereading headers.bin configuration locked!")); i++)
			Thread.sleep(100);
		assertTrue(get("/~~moved/m", "127.0.0.1", "B GET").contains("B GET /m"));
		assertTrue(log().contains("Rereading headers.bin configuration locked!"));
		assertFalse(get("/docs/a.txt", "127.0.0.1", "\r\n\r\n").contains("X-Locked-Test"));
	}
}
