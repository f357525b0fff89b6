package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads into a session's folder and its listing, through the packaged gateway. Each test opens
 * an xhr-polling (or websocket) session with a VNC start message to an Xvnc started here:
 * SessionLauncher sets the session's folders (download5/_12345678901234 under the temp folder) and
 * the live session's tab takes the uploads.
 */
public class UploadIT {

	static GatewayProcess gw;
	static Process xvnc;
	static int vncPort;
	static final String KEY = "12345678901234";
	static final String BOUNDARY = "----itboundary7";

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess();
		vncPort = GatewayProcess.freePort();
		xvnc = GatewayProcess.startXvnc(gw.work, vncPort, "secret1");
		gw.write("settings.bin", "\r\nupload_extensions=\"*.exe\"\r\nmax_upload_size=\"100kB\"\r\n");
		gw.start();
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

	static String http(String method, String path, String headers, byte[] body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", gw.http)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: it\r\n" + headers
					+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(body);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			s.getInputStream().transferTo(out);
			String answer = out.toString("UTF-8");
			return answer.isEmpty() ? "" : answer.substring(answer.indexOf("\r\n\r\n") + 4);
		}
	}

	/** Opens an approved xhr-polling session for the tab and waits until its tab takes uploads; gives the Cookie header. */
	static String session(String tab) throws Exception {
		String cookie = cookie(tab);
		assertEquals("1", http("GET", "/socket.io/COOKIE/" + tab, cookie, new byte[0]));
		String path = "/socket.io/xhr-polling/" + http("GET", "/socket.io/xhr-polling/-/" + tab, cookie, new byte[0]).substring(8) + "/" + tab;
		http("POST", path, cookie, startFrame(tab));
		// The tab takes uploads once the launcher has set the session's folders.
		for (int i = 0; i < 100 && !http("GET", "/socket.io/uploads/" + tab + "/upload/?path=" + KEY + "&login=_", cookie, new byte[0])
				.contains("var action"); i++)
			Thread.sleep(100);
		return cookie;
	}

	/** The Cookie header (serverhash, client_xhr-polling) of a first COOKIE/ request for the tab. */
	static String cookie(String tab) throws Exception {
		String cookie = "";
		try (Socket s = new Socket("127.0.0.1", gw.http)) {
			s.getOutputStream().write(("GET /socket.io/COOKIE/" + tab + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: it\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			for (String line : new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n"))
				if (line.startsWith("Set-Cookie: "))
					cookie += line.substring(12, line.indexOf(';')) + "; ";
		}
		return "Cookie: " + cookie + "\r\n";
	}

	/** The VNC start message as a "~m~" frame. */
	static byte[] startFrame(String tab) {
		String b64 = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
		String start = "-u " + b64 + " -p " + Base64.getEncoder().encodeToString("secret1".getBytes(StandardCharsets.UTF_8))
				+ " -M v6.60 -H " + tab + "hash -g 1024x768 vnc:127.0.0.1:" + vncPort;
		return ("~m~" + start.length() + "~m~" + start).getBytes(StandardCharsets.UTF_8);
	}

	/** Reads the stream until its text holds the marker. */
	static void readUntil(InputStream in, String marker) throws Exception {
		StringBuilder seen = new StringBuilder();
		for (int b; seen.indexOf(marker) < 0; seen.append((char) b))
			if ((b = in.read()) < 0)
				throw new java.io.EOFException(seen.toString());
	}

	static String upload(String tab, String cookie, String name, String text) throws Exception {
		String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + text + "\r\n--" + BOUNDARY + "--\r\n";
		return http("POST", "/socket.io/uploads/" + tab + "/upload/?path=" + KEY + "&login=_", cookie + "Referer: http://127.0.0.1/socket.io/uploads/"
				+ tab + "/upload/\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The multipart body of upload() sent with Transfer-Encoding: chunked, in two chunks split at byte split (from the end if negative). */
	static String chunkedUpload(String tab, String cookie, String name, String text, int split) throws Exception {
		byte[] body = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + text + "\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
		try (Socket s = new Socket("127.0.0.1", gw.http)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(("POST /socket.io/uploads/" + tab + "/upload/?path=" + KEY + "&login=_ HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: it\r\n"
					+ cookie + "Referer: http://127.0.0.1/socket.io/uploads/" + tab + "/upload/\r\nContent-Type: multipart/form-data; boundary="
					+ BOUNDARY + "\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			split = split < 0 ? body.length + split : split;
			for (byte[] part : new byte[][] { Arrays.copyOf(body, split), Arrays.copyOfRange(body, split, body.length), {} }) {
				s.getOutputStream().write((Integer.toHexString(part.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().write(part);
				s.getOutputStream().write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String rawUpload(String tab, String cookie, String name, byte[] data) throws Exception {
		return http("POST", "/socket.io/uploads/" + tab + "/upload/?path=" + KEY + "&login=_", cookie + "Referer: http://127.0.0.1/socket.io/uploads/"
				+ tab + "/upload/\r\nX-File-Name: " + name + "\r\n", data);
	}

	@Test
	public void uploadsLandInTheSessionFolderAndAreListed() throws Exception {
		String tab = "uploadtab01";
		String cookie = session(tab);
		Path folder = gw.work.resolve("temp/download5/_" + KEY);
		String form = http("GET", "/socket.io/uploads/" + tab + "/upload/?path=" + KEY + "&login=_", cookie, new byte[0]);
		assertTrue(form, form.contains("var action = \"../../../uploads/" + tab + "/upload/?path=" + KEY + "&login=_\";"));
		// the values stand in the page's head, after its opening comment
		assertTrue(form, form.indexOf("var action") > form.indexOf("-->"));
		String answer = upload(tab, cookie, "a.txt", "hello");
		assertTrue(answer, answer.contains("var filename = \"a.txt\";") && answer.contains("var filenamereal = \"0\";"));
		assertEquals("hello", Files.readString(folder.resolve("a.txt")));
		// a raw body named by X-File-Name, over the decoder's chunk size: it arrives through the chunk queue
		byte[] data = new byte[50000];
		Arrays.fill(data, (byte) 'x');
		assertTrue(rawUpload(tab, cookie, "big.bin", data).contains("var filename = \"big.bin\";"));
		assertTrue(Arrays.equals(data, Files.readAllBytes(folder.resolve("big.bin"))));
		assertTrue(chunkedUpload(tab, cookie, "c.txt", "chunked body", 60).contains("var filename = \"c.txt\";"));
		assertEquals("chunked body", Files.readString(folder.resolve("c.txt")));
		// the second chunk starts inside the closing delimiter
		assertTrue(chunkedUpload(tab, cookie, "d.txt", "split body", -10).contains("var filename = \"d.txt\";"));
		assertEquals("split body", Files.readString(folder.resolve("d.txt")));
		// the name is taken: the second a.txt becomes a(1).txt
		assertTrue(upload(tab, cookie, "a.txt", "again").contains("var filenamereal = \"1\";"));
		assertEquals("again", Files.readString(folder.resolve("a(1).txt")));
		String list = http("GET", "/socket.io/uploads/" + tab + "/list/?path=" + KEY + "&login=_", cookie, new byte[0]);
		for (String entry : new String[] { "a.txt;5", "a(1).txt;5", "big.bin;50000" }) {
			String[] f = entry.split(";");
			String files = list.substring(list.indexOf("var files = \""), list.indexOf("\";", list.indexOf("var files = \"")));
			String sizes = list.substring(list.indexOf("var filesizes = \""), list.indexOf("\";", list.indexOf("var filesizes = \"")));
			int at = Arrays.asList(files.substring(13).split(";")).indexOf(f[0]);
			assertTrue(list, at >= 0 && sizes.substring(17).split(";")[at].equals(f[1]));
		}
	}

	@Test
	public void websocketSessionKeepsItsServerhashForUploads() throws Exception {
		String tab = "uploadtab03";
		String cookie = cookie(tab);
		try (Socket ws = new Socket("127.0.0.1", gw.http)) {
			ws.setSoTimeout(15000);
			ws.getOutputStream().write(("GET /socket.io/websocket/" + tab + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: it\r\nUpgrade: websocket\r\n"
					+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n" + cookie + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			readUntil(ws.getInputStream(), "~m~32~m~");
			ws.getInputStream().readNBytes(32);
			byte[] start = startFrame(tab); // one masked text frame below 126 bytes, zero mask
			ws.getOutputStream().write(new byte[] { (byte) 0x81, (byte) (0x80 | start.length), 0, 0, 0, 0 });
			ws.getOutputStream().write(start);
			readUntil(ws.getInputStream(), "W.vncName");
			String answer = upload(tab, cookie, "ws.txt", "via websocket");
			assertTrue(answer, answer.contains("var filename = \"ws.txt\";"));
			assertEquals("via websocket", Files.readString(gw.work.resolve("temp/download5/_" + KEY + "/ws.txt")));
			// without the serverhash it was opened with, the same tab is refused
			assertTrue(upload(tab, "Cookie: serverhash=other\r\n", "no.txt", "x").contains("ERROR 1: CLIENT ERROR 32!"));
		}
	}

	@Test
	public void refusalsAnswerTheirPages() throws Exception {
		String tab = "uploadtab02";
		String cookie = session(tab);
		Path folder = gw.work.resolve("temp/download5/_" + KEY);
		assertTrue(upload(tab, cookie, "tool.exe", "MZ").contains("ERROR 1: FILE FILTER FORBIDDEN!"));
		assertFalse(Files.exists(folder.resolve("tool.exe")));
		assertTrue(rawUpload(tab, cookie, "../../escape.txt", new byte[] { 1 }).contains("ERROR -1: FILE WAS NOT ALLOWED!"));
		// over max_upload_size (100 kB): the chunk queue cancels it (a 403, or a reset while sending)
		try {
			rawUpload(tab, cookie, "huge.bin", new byte[300000]);
		} catch (java.io.IOException reset) {
		}
		assertFalse(Files.exists(folder.resolve("huge.bin")));
		assertTrue(http("GET", "/socket.io/uploads/" + tab + "/upload/?path=" + KEY + "/../../x&login=_", cookie, new byte[0])
				.contains("<title>Upload not possible</title>"));
		assertTrue(http("GET", "/socket.io/uploads/" + tab + "/list/?path=" + KEY + "/../..&login=_", cookie, new byte[0])
				.contains("<title>Listing not possible</title>"));
		// a tab without a live session
		assertTrue(http("GET", "/socket.io/uploads/othertab99/upload/?path=" + KEY + "&login=_", cookie, new byte[0])
				.contains("<title>Upload not possible</title>"));
		assertTrue(upload("othertab99", cookie, "c.txt", "c").contains("ERROR 1: CLIENT ERROR 2!"));
		assertTrue(http("GET", "/socket.io/uploads/othertab99/list/?path=" + KEY + "&login=_", cookie, new byte[0])
				.contains("<title>Listing not possible</title>"));
	}
}
