package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RDP sessions from a browser session through the packaged gateway to the RDP server stand-in
 * (standin.RdpServer): negotiation (plain, failure code and retry, CredSSP fallback to TLS,
 * refusal), fast-path updates reaching the browser as scripts, restore by hash, Hyper-V.
 * A localhost target goes to the gateway's RDP host:port (program arguments), here the stand-in.
 */
public class RdpIT {

	static GatewayProcess gw;
	static int rdpPort, hypervPort;
	Process server;
	Path serverLog;

	@BeforeClass
	public static void start() throws Exception {
		rdpPort = GatewayProcess.freePort();
		hypervPort = GatewayProcess.freePort();
		gw = new GatewayProcess();
		gw.programArgs = new String[] {"127.0.0.1", "22", "127.0.0.1", rdpPort + ":" + hypervPort};
		gw.start();
		SessionIT.http = gw.http;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (gw != null)
			gw.stop();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	/** Starts the stand-in on port with these input lines and waits until it listens. */
	void server(int port, String... lines) throws Exception {
		Path input = Files.createTempFile(gw.work, "rdp", ".txt");
		Files.write(input, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		serverLog = Files.createTempFile(gw.work, "rdp", ".log");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/socketjw.jar", "standin.RdpServer", "" + port,
				input.toString()).redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
		for (int i = 0; i < 100 && !serverLog().contains("listening"); i++)
			Thread.sleep(100);
	}

	String serverLog() throws Exception {
		return new String(Files.readAllBytes(serverLog), StandardCharsets.UTF_8);
	}

	/** Opens a websocket session, sends the start message and reads frames until one contains text. */
	static String startAndWaitFor(SessionIT.Ws ws, String target, String hash, String text) throws Exception {
		ws.read();
		ws.send(1, true, SessionIT.frame("-u " + SessionIT.b64("user") + " -p " + SessionIT.b64("pw") + " -M v6.60 -H " + hash + " " + target));
		for (String frame; !(frame = ws.read()).equals("closed");)
			if (frame.contains(text))
				return frame;
		return "closed";
	}

	static final String UPDATE = "fastpath 00 05 00 01 00 aa bb cc";
	static final String SCRIPT = "1:W.J(\"qrvM\");W.N_RNCO(J,0,3,1);";

	@Test
	public void negotiationRetriesFallsBackAndRefuses() throws Exception {
		// SSL not allowed (failure 2): the retry asks for plain RDP, and the update comes through
		server(rdpPort, "answer fail 2", "answer rdp", UPDATE);
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals(SCRIPT, startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg1", "W.N_RNCO"));
		}
		String log = serverLog();
		assertTrue(log, log.contains("request cookie=Cookie: mstshash=user protocols=0xb answer=fail 2\nrequest cookie=Cookie: mstshash=user protocols=0x0 answer=rdp"));
		stopServer();
		// SSL required (failure 1) ends the session with the code's error script
		server(rdpPort, "answer fail 1");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.failedNLA(\"127.0.0.1:" + rdpPort + "\", \"SSL required by server\", 5, 0);",
					startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg2", "W.failedNLA"));
			assertEquals("1:W.disconn();W.conAlert();", ws.read());
		}
		stopServer();
		// HYBRID chosen: CredSSP (a stand-in) fails, the retry asks for TLS, and updates come wrapped in it
		server(rdpPort, "answer hybrid", "answer ssl", UPDATE);
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals(SCRIPT, startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg3", "W.N_RNCO"));
		}
		log = serverLog();
		assertTrue(log, log.contains("protocols=0xb answer=hybrid") && log.contains("protocols=0x1 answer=ssl") && log.contains("tls TLSv1."));
	}

	@Test
	public void reloadRestoresTheRunningSession() throws Exception {
		server(rdpPort, "answer rdp", UPDATE);
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals(SCRIPT, startAndWaitFor(ws, "rdp:127.0.0.1:3389", "restore1", "W.N_RNCO"));
		}
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			String reload = startAndWaitFor(ws, "rdp:127.0.0.1:3389", "restore1", "W.finalLoad()");
			assertTrue(reload, reload.endsWith("W.finalLoad();"));
		}
		assertEquals(1, serverLog().split("request cookie").length - 1);
	}

	@Test
	public void hypervSendsThePreconnectionBlobFirst() throws Exception {
		String vm = "12345678-1234-1234-1234-123456789abc";
		server(hypervPort, "answer rdp");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			String failed = startAndWaitFor(ws, "hyperv:" + vm, "hv1", "W.failedNLA");
			assertTrue(failed, failed.startsWith("1:W.failedNLA(\"127.0.0.1:" + hypervPort + "\", \"\\r\\nCredSSP: not built") && failed.endsWith(", 1, 0);"));
		}
		assertTrue(serverLog(), serverLog().contains("pcb version=2 id=" + vm));
	}
}
