package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browser sessions through the packaged gateway: a websocket and an xhr-polling session, each
 * carrying the start message to SessionLauncher and its W.* scripts back, and the refusals of
 * the session paths. Raw sockets stand in for the browser, so Host, Origin and Cookie are free.
 */
public class SessionIT {

	static GatewayProcess gw;
	static int http;

	/** A full start message; each session gets its own client hash, since a known one restores that session. */
	static String startMessage(String hash) {
		return "-u " + b64("user") + " -p " + b64("secret") + " -M v6.60 -H " + hash + " -g 1024x768 rdp:127.0.0.1:1";
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String frame(String s) {
		return "~m~" + s.length() + "~m~" + s;
	}

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess("settings.bin", "\r\nmax_frame_size_websockets=\"64\"\r\n");
		http = gw.http;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (gw != null)
			gw.stop();
	}

	/** One request with Connection: close; the whole answer, "" when closed without one. */
	static String http(String method, String path, String headers, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.setSoTimeout(15000);
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: it\r\n" + headers
					+ "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(b);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			s.getInputStream().transferTo(out);
			return out.toString("UTF-8");
		}
	}

	static String bodyOf(String answer) {
		return answer.substring(answer.indexOf("\r\n\r\n") + 4);
	}

	/** A websocket opened with a handshake; status holds the answer's status line. */
	static final class Ws implements AutoCloseable {
		final Socket s = new Socket("127.0.0.1", http);
		final DataInputStream in;
		final OutputStream out;
		final String status;

		Ws(String host, String origin) throws Exception {
			s.setSoTimeout(15000);
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			out.write(("GET /socket.io/websocket/tab77777 HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nOrigin: " + origin + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0)
				head.append((char) in.readByte());
			status = head.substring(0, head.indexOf("\r\n"));
		}

		void send(int opcode, boolean fin, String text) throws Exception {
			byte[] p = text.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write((fin ? 0x80 : 0) | opcode);
			f.write(0x80 | p.length); // masked, payloads here stay below 126 bytes
			f.write(new byte[4]); // a zero mask leaves the payload as it is
			f.write(p);
			out.write(f.toByteArray());
		}

		/** The next frame as "opcode:text", or "closed" at the end of the stream. */
		String read() throws Exception {
			int b0 = in.read();
			if (b0 < 0)
				return "closed";
			int len = in.readByte() & 0x7f;
			if (len == 126)
				len = in.readUnsignedShort();
			else if (len == 127)
				len = (int) in.readLong();
			byte[] p = new byte[len];
			in.readFully(p);
			return (b0 & 0x0f) + ":" + new String(p, StandardCharsets.UTF_8);
		}

		public void close() throws Exception {
			s.close();
		}
	}

	@Test
	public void websocketSessionCarriesMessagesAndScripts() throws Exception {
		try (Ws ws = new Ws("127.0.0.1:" + http, "http://127.0.0.1:" + http)) {
			assertTrue(ws.status, ws.status.contains(" 101 "));
			assertTrue(ws.read().matches("1:~m~32~m~\\w{32}"));
			ws.send(9, true, "beat");
			assertEquals("10:beat", ws.read());
			// a start message in two fragments, joined before SessionLauncher reads its -M version
			String msg = frame("-M v1.0 -H abc rdp:127.0.0.1:1");
			ws.send(1, false, msg.substring(0, 10));
			ws.send(0, true, msg.substring(10));
			String script = ws.read();
			assertTrue(script, script.startsWith("1:W.resetWinname();") && script.contains("Browser: v1.0 >< Server: v6.60"));
		}
	}

	@Test
	public void startMessageReachesTheLauncher() throws Exception {
		try (Ws ws = new Ws("127.0.0.1", "http://127.0.0.1")) {
			ws.read();
			ws.send(1, true, frame(startMessage("wshash")));
			String first = ws.read();
			assertTrue(first, first.startsWith("1:W.setPreloadMenu('html5/imgs/key/nicemouse','") && first.endsWith("W.finalLoad();"));
			// no RDP server answers on the gateway's RDP port: the launcher's own error path reports it
			assertEquals("1:W.disconn();W.conAlert();", ws.read());
		}
		try (Ws ws = new Ws("127.0.0.1", "http://127.0.0.1")) {
			ws.read();
			ws.send(1, true, frame("-g 10x10 -M v6.60 rdp:127.0.0.1:1"));
			assertEquals("1:W.resetWinname();W.R_E_L();", ws.read());
		}
	}

	@Test
	public void lpwTicketLogsTheSessionOnAsItsWindowsUser() throws Exception {
		String key = bodyOf(http("POST", "/socket.io/LPW", "Content-Type: application/x-www-form-urlencoded\r\n", "WinUser=alice&WinPassword=pw"));
		assertTrue(key, key.matches("\\w{32}"));
		try (Ws ws = new Ws("127.0.0.1", "http://127.0.0.1")) {
			ws.read();
			ws.send(1, true, frame("-u " + b64("@" + key) + " -M v6.60 -H lpwhash -g 1024x768 rdp:127.0.0.1:1"));
			String first = ws.read();
			assertTrue(first, first.contains("W.setUser('" + b64("alice") + "');W.finalLoad();"));
		}
	}

	@Test
	public void websocketSessionOutlivesTheHeartbeats() throws Exception {
		try (Ws ws = new Ws("127.0.0.1", "http://127.0.0.1")) {
			ws.s.setSoTimeout(30000);
			ws.read();
			// every 20 s a heartbeat; a ping is answered with a pong, as a browser does
			for (int beats = 0; beats < 2; beats++) {
				String beat = ws.read();
				if (beat.startsWith("9:"))
					ws.send(10, true, beat.substring(2));
				else
					assertEquals("1:W.dummy();", beat);
			}
			ws.send(1, true, frame("-M v3.0 -H abc rdp:127.0.0.1:1"));
			String script = ws.read();
			assertTrue(script, script.contains("Browser: v3.0 >< Server: v6.60"));
		}
	}

	/** The cookies COOKIE/<tab> sets and then confirms, as a Cookie header line. */
	static String approvedCookie(String tab) throws Exception {
		String first = http("GET", "/socket.io/COOKIE/" + tab, "", "");
		assertEquals("0", bodyOf(first));
		StringBuilder cookies = new StringBuilder();
		for (String line : first.split("\r\n"))
			if (line.startsWith("Set-Cookie: "))
				cookies.append(line.substring(12, line.indexOf(';'))).append("; ");
		String cookie = "Cookie: " + cookies + "\r\n";
		assertEquals("1", bodyOf(http("GET", "/socket.io/COOKIE/" + tab, cookie, "")));
		return cookie;
	}

	@Test
	public void xhrPollingSessionCarriesMessagesAndScripts() throws Exception {
		String cookie = approvedCookie("tab12345");
		// another Origin gets no session
		assertEquals("", http("GET", "/socket.io/xhr-polling/-/tab12345", cookie + "Origin: http://evil.example\r\n", ""));
		String open = bodyOf(http("GET", "/socket.io/xhr-polling/-/tab12345", cookie, ""));
		assertTrue(open, open.matches("~m~32~m~\\w{32}"));
		String path = "/socket.io/xhr-polling/" + open.substring(8) + "/tab12345";
		// a request of the session from another page (Referer) or another Origin is refused
		assertEquals("", http("GET", path, cookie + "Referer: http://elsewhere.example/\r\n", ""));
		assertEquals("", http("POST", path, cookie + "Origin: http://evil.example\r\n", frame(startMessage("evilhash"))));
		// a browser's POST names its own origin, which its GETs leave out
		assertTrue(http("POST", path, cookie + "Origin: http://127.0.0.1\r\n", frame(startMessage("xhrhash"))).startsWith("HTTP/1.1 200 OK"));
		assertEquals("W.dummy();", bodyOf(http("GET", path, cookie, "")));
		assertTrue(bodyOf(http("GET", path, cookie, "")).endsWith("W.finalLoad();"));
		assertEquals("W.disconn();W.conAlert();", bodyOf(http("GET", path, cookie, "")));
	}

	@Test
	public void everyFirstPollIsAnsweredAtOnce() throws Exception {
		String cookie = approvedCookie("tab23456");
		for (int i = 0; i < 12; i++) {
			String open = bodyOf(http("GET", "/socket.io/xhr-polling/-/tab23456", cookie, ""));
			// the session's first script is queued: a poll right after the opening answer gets it at once
			long start = System.currentTimeMillis();
			assertEquals("W.dummy();", bodyOf(http("GET", "/socket.io/xhr-polling/" + open.substring(8) + "/tab23456", cookie, "")));
			assertTrue("poll " + i + " answered in ms", System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void sessionPathsRefuseWhatTheyCheck() throws Exception {
		// another origin than the Host named (not a local host) gets no websocket
		try (Ws ws = new Ws("gateway.example", "http://other.example")) {
			assertTrue(ws.status, ws.status.contains(" 403 "));
		}
		try (Ws ws = new Ws("gateway.example", "https://gateway.example")) {
			assertTrue(ws.status, ws.status.contains(" 101 "));
			ws.read();
			// a message over max_frame_size_websockets (64) is dropped; the next one still starts
			ws.send(1, false, "~m~80~m~" + "x".repeat(40));
			ws.send(0, true, "y".repeat(40));
			ws.send(1, true, frame("-M v2.0 -H abc rdp:127.0.0.1:1"));
			String script = ws.read();
			assertTrue(script, script.contains("Browser: v2.0 >< Server: v6.60"));
			ws.send(2, true, "binary");
			assertEquals("closed", ws.read());
		}
		// xhr-polling: a short tab, no approval cookies, and another method than GET or POST
		assertEquals("", http("GET", "/socket.io/xhr-polling/-/tab1", "", ""));
		assertEquals("", http("GET", "/socket.io/xhr-polling/-/tab12345", "Cookie: serverhash=wrong\r\n", ""));
		assertTrue(http("PUT", "/socket.io/xhr-polling/-/tab12345", "", "").startsWith("HTTP/1.1 405 "));
		assertTrue(http("POST", "/socket.io/COMPAT/abcd/efgh/x", "", "").startsWith("HTTP/1.1 405 "));
		assertTrue(http("POST", "/socket.io/LPW", "Content-Type: text/plain\r\n", "a=b").startsWith("HTTP/1.1 405 "));
		assertTrue(http("DELETE", "/socket.io/other", "", "").startsWith("HTTP/1.1 405 "));
	}

	@Test
	public void nativeClientStatusIsAnswered() throws Exception {
		assertEquals("1", bodyOf(http("GET", "/socket.io/AUTH/1:rdp.example", "", "")));
	}
}
