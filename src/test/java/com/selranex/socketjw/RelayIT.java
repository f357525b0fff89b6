package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TCP relays of the started gateway: -Dpass_through pairs (set through settings.bin) to an echo
 * service, to a closed port and to a bulk sender, all on 127.0.0.1.
 */
public class RelayIT {

	static GatewayProcess gw;
	static ServerSocket echo, bulk;
	static int toEcho, toClosed, toBulk;
	static volatile boolean bulkDone;
	static final int BULK = 64 << 20;

	@BeforeClass
	public static void start() throws Exception {
		echo = new ServerSocket(0);
		serve(echo, s -> {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
		});
		bulk = new ServerSocket(0);
		serve(bulk, s -> {
			s.getInputStream().read(new byte[256]);
			s.getOutputStream().write(new byte[BULK]);
			bulkDone = true;
		});
		toEcho = GatewayProcess.freePort();
		toClosed = GatewayProcess.freePort();
		toBulk = GatewayProcess.freePort();
		int closed = GatewayProcess.freePort();
		gw = new GatewayProcess("settings.bin", "\r\nsystem_set_own_property=pass_through=127.0.0.1:" + toEcho + "->127.0.0.1:"
				+ echo.getLocalPort() + ";127.0.0.1:" + toClosed + "->127.0.0.1:" + closed + ";127.0.0.1:" + toBulk
				+ "->127.0.0.1:" + bulk.getLocalPort() + "\r\n");
		for (int i = 0; i < 100 && !GatewayProcess.listening(toBulk); i++)
			Thread.sleep(100);
	}

	interface Service {
		void run(Socket s) throws Exception;
	}

	static void serve(ServerSocket server, Service service) {
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					service.run(s);
				} catch (Exception e) {
					if (server.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
		echo.close();
		bulk.close();
	}

	static String read(InputStream in, int length) throws Exception {
		byte[] b = in.readNBytes(length);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void passThroughRelaysBothWaysBehindTheHeaderAndARefusedTargetClosesTheClient() throws Exception {
		try (Socket c = new Socket("127.0.0.1", toEcho)) {
			c.setSoTimeout(5000);
			c.getOutputStream().write("hello".getBytes());
			String head = "SJW127.0.0.1," + c.getLocalPort() + ",127.0.0.1," + toEcho + "(#)";
			assertEquals(head + "hello", read(c.getInputStream(), head.length() + 5));
			c.getOutputStream().write(" world".getBytes());
			assertEquals(" world", read(c.getInputStream(), 6));
		}
		try (Socket c = new Socket("127.0.0.1", toClosed)) {
			c.setSoTimeout(5000);
			c.getOutputStream().write("x".getBytes());
			assertEquals(-1, c.getInputStream().read());
		}
	}

	@Test
	public void aSlowReaderSuspendsTheTargetUntilItReadsAgain() throws Exception {
		try (Socket c = new Socket("127.0.0.1", toBulk)) {
			c.setSoTimeout(10000);
			c.setReceiveBufferSize(64 << 10);
			c.getOutputStream().write("go".getBytes());
			Thread.sleep(3000);
			assertFalse("the target was held back while nobody read", bulkDone);
			long total = 0;
			byte[] b = new byte[65536];
			for (int n; total < BULK && (n = c.getInputStream().read(b)) > 0;)
				total += n;
			assertEquals(BULK, total);
			assertTrue(bulkDone);
		}
	}
}
