package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VNC sessions from a browser session through the packaged gateway to a real VNC server (Debian's
 * TigerVNC Xvnc on 127.0.0.1, VNC authentication with a vncpasswd file), the only target rdplist.bin
 * allows besides private addresses: the desktop's name and size reach the browser, a session is
 * restored by its hash, a wrong password, an outside target and disable_vnc are refused.
 */
public class VncIT {

	static GatewayProcess gw;
	static Process xvnc;
	static Path xvncLog;
	static int vncPort;

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess();
		vncPort = GatewayProcess.freePort();
		xvnc = GatewayProcess.startXvnc(gw.work, vncPort, "secret1");
		xvncLog = gw.work.resolve("xvnc.log");
		gw.write("rdplist.bin", "127.0.0.1:" + vncPort + "\r\n");
		gw.start();
		SessionIT.http = gw.http;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (gw != null)
			gw.stop();
		if (xvnc != null) {
			xvnc.destroy();
			xvnc.waitFor();
		}
	}

	/** Sends the start message (password secret, target last) and reads frames until one contains text. */
	static String startAndWaitFor(SessionIT.Ws ws, String password, String hash, String target, String text) throws Exception {
		ws.read();
		ws.send(1, true, SessionIT.frame("-u " + SessionIT.b64("user") + " -p " + SessionIT.b64(password) + " -M v6.60 -H " + hash + " " + target));
		for (String frame; !(frame = ws.read()).equals("closed");)
			if (frame.contains(text))
				return frame;
		return "closed";
	}

	static int accepted() throws Exception {
		return new String(Files.readAllBytes(xvncLog), StandardCharsets.UTF_8).split("Connections: accepted").length - 1;
	}

	@Test
	public void sessionReachesTheServerAndIsRestored() throws Exception {
		int before = accepted();
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.vncName(\"it desk\");W.vncSize(640,480);", startAndWaitFor(ws, "secret1", "vnc1", "vnc:127.0.0.1:" + vncPort, "W.vnc"));
		}
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			String reload = startAndWaitFor(ws, "secret1", "vnc1", "vnc:127.0.0.1:" + vncPort, "W.finalLoad()");
			assertTrue(reload, reload.contains("W.setVnc();") && reload.endsWith("W.finalLoad();"));
		}
		assertEquals(1, accepted() - before);
	}

	@Test
	public void refusals() throws Exception {
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			String failed = startAndWaitFor(ws, "wrong", "vnc2", "vnc:127.0.0.1:" + vncPort, "W.failedNLA");
			assertEquals("1:W.failedNLA(\"VNC ERROR\", \"127.0.0.1:" + vncPort + "\\r\\nAuthentication failure\", 5, 1);", failed);
			assertEquals("1:W.disconn();", ws.read());
		}
		// not listed and not private: sent to the proxy (127.0.0.1:5900 by default), not to the target
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.onRdpServerError(false);", startAndWaitFor(ws, "secret1", "vnc3", "vnc:192.0.2.1:5901", "W.onRdpServerError"));
			String failed = ws.read();
			assertTrue(failed, failed.startsWith("1:W.failedNLA(\"VNC ERROR\", \"127.0.0.1:5900\\r\\n"));
		}
		settings("\r\ndisable_vnc=true\r\n");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertTrue(startAndWaitFor(ws, "secret1", "vnc4", "vnc:127.0.0.1:" + vncPort, "W.errorLateLogon").endsWith("W.errorLateLogon(25);"));
		} finally {
			settings("\r\n");
		}
	}

	/** Writes settings.bin and waits until the gateway has read it again. */
	static void settings(String text) throws Exception {
		int reads = gw.log().split("Reread settings.bin").length;
		gw.write("settings.bin", text);
		for (int i = 0; i < 50 && gw.log().split("Reread settings.bin").length == reads; i++)
			Thread.sleep(100);
	}
}
