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
		// no valid authentication certificate (failure 3): retried in plain RDP for that reason
		server(rdpPort, "answer fail 3", "answer rdp", UPDATE);
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals(SCRIPT, startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg5", "W.N_RNCO"));
		}
		assertTrue(gw.log().contains("retrying with plain RDP: No valid authentication certificate on server"));
		stopServer();
		// SSL required (failure 1) ends the session with the code's error script
		server(rdpPort, "answer fail 1");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.failedNLA(\"127.0.0.1:" + rdpPort + "\", \"SSL required by server\", 5, 0);",
					startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg2", "W.failedNLA"));
			assertEquals("1:W.disconn();W.conAlert();", ws.read());
		}
		stopServer();
		// SSL with user authentication required (failure 6): its own error script, no retry
		server(rdpPort, "answer fail 6", "answer rdp");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.failedNLA(\"127.0.0.1:" + rdpPort + "\", \"SSL with user authentication required by server\", 5, 0);",
					startAndWaitFor(ws, "rdp:127.0.0.1:3389", "neg4", "W.failedNLA"));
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
		// the gateway gives up right after sending it, so the server may print it a little later
		for (int i = 0; i < 50 && !serverLog().contains("pcb "); i++)
			Thread.sleep(100);
		assertTrue(serverLog(), serverLog().contains("pcb version=2 id=" + vm));
	}

	static final String DISPLAY = "4d6963726f736f66743a3a57696e646f77733a3a5244533a3a446973706c6179436f6e74726f6c00";

	@Test
	public void displayControlTakesCapsAndSendsTheLayout() throws Exception {
		// drdynvc caps v2, a create request for the display control channel (id 3), its caps PDU
		server(rdpPort, "answer rdp", "channel 1006 50 00 02 00 33 33 11 11 3d 0a a7 04", "channel 1006 10 03 " + DISPLAY,
				"channel 1006 30 03 05000000 14000000 02000000 00200000 00200000");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.dynDim(true, true);", startAndWaitFor(ws, "rdp:127.0.0.1:3389", "dyn1", "W.dynDim"));
			ws.send(1, true, SessionIT.frame("resize 1025 100"));
			waitForLog("3a000000030000003003");
		}
		String log = serverLog().replace("\nclient ", "");
		// caps and create responses, then the layout: one monitor, width made even, height at least 200
		assertTrue(log, log.contains("03ee70800c040000000300000050000200"));
		assertTrue(log, log.contains("03ee70800e06000000030000001003" + "00000000"));
		assertTrue(log, log.contains("3a0000000300000030030200000038000000280000000100000001000000000000000000000000040000c8000000"));
	}

	@Test
	public void clipboardTextBothWaysAndImageToPng() throws Exception {
		server(rdpPort, "answer rdp", "channel 1005 0100 0000 00000000",
				"channel 1005 0200 0000 24000000 0d000000" + "00".repeat(32), "channel 1005 0500 0100 04000000 68006900",
				"wait 1500", "channel 1005 0200 0000 24000000 08000000" + "00".repeat(32),
				"channel 1005 0500 0100 30000000 28000000 02000000 01000000 0100 1800 00000000 08000000 00000000 00000000 00000000 00000000 0000ff 00ff00 0000",
				"wait 1500", "channel 1005 0400 0000 04000000 0d000000");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			assertEquals("1:W.Gset(\"aGk=\", false, 0, true);", startAndWaitFor(ws, "rdp:127.0.0.1:3389", "clip1", "W.Gset"));
			String image = ws.read();
			while (!image.contains("W.GsetImage") && !image.equals("closed"))
				image = ws.read();
			assertTrue(image, image.startsWith("1:W.GsetImage(\"data:image/png;base64,"));
			java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(image.substring(37, image.length() - 3))));
			assertEquals(0xff0000, png.getRGB(0, 0) & 0xffffff);
			assertEquals(0x00ff00, png.getRGB(1, 0) & 0xffffff);
			ws.send(1, true, SessionIT.frame("clip " + SessionIT.b64("h\u00e9")));
			waitForLog("0500010004000000");
		}
		String log = serverLog().replace("\nclient ", "");
		// monitor ready: caps and an empty format list; the server's list confirmed and Unicode asked for
		assertTrue(log, log.contains("07000000100000000100000001000c000200000000000000") && log.contains("08000000130000000200000000000000"));
		assertTrue(log, log.contains("0300010000000000") && log.contains("04000000040000000d000000"));
		// the page's text offered as Unicode and ANSI, then given as UTF-16LE on the server's request
		assertTrue(log, log.contains("02000000480000000d000000") && log.contains("05000100040000006800e900"));
		stopServer();
		// clipboard off (-z no, as a clip access rule gives it): no cliprdr channel, so nothing answers the server
		server(rdpPort, "answer rdp", "channel 1005 0100 0000 00000000");
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			startAndWaitFor(ws, "-z no rdp:127.0.0.1:3389", "clip2", "W.finalLoad");
			for (int i = 0; i < 50 && !gw.log().contains("No channel registered for id 1005"); i++)
				Thread.sleep(100);
		}
		assertTrue(gw.log(), gw.log().contains("No channel registered for id 1005"));
	}

	void waitForLog(String hex) throws Exception {
		for (int i = 0; i < 100 && !serverLog().replace("\nclient ", "").contains(hex); i++)
			Thread.sleep(100);
	}

	/** Little-endian hex of 32-bit values. */
	static String le(int... values) {
		StringBuilder sb = new StringBuilder();
		for (int v : values)
			sb.append(String.format("%02x%02x%02x%02x", v & 0xff, v >> 8 & 0xff, v >> 16 & 0xff, v >>> 24));
		return sb.toString();
	}

	static String utf16(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : (s + "\0").getBytes(StandardCharsets.UTF_16LE))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** A drive channel I/O request on device 0: create (disposition, options, path) or another major function. */
	static String irp(int file, int completion, int major, String params) {
		return "channel 1004 72445249" + le(0, file, completion, major, major == 0x0c ? 1 : 0) + params;
	}

	static String create(int completion, int disposition, int options, String path) {
		return irp(0, completion, 0, le(0x12019f, 0, 0, 0x80, 7, disposition, options, utf16(path).length() / 2) + utf16(path));
	}

	@Test
	public void driveFilesAreWrittenListedAndReadInTheSessionFolder() throws Exception {
		server(rdpPort, "answer rdp", "channel 1004 72446e49 0100 0c00 " + le(7), "channel 1004 72445053 0100 0000", "channel 1004 72444343 0100 0c00 " + le(7),
				create(1, 2, 0x40, "\\a.txt"), irp(1, 2, 4, le(5, 0, 0) + "00".repeat(20) + "68656c6c6f"), irp(1, 3, 2, "00".repeat(32)),
				create(4, 1, 1, "\\"), irp(2, 5, 0x0c, le(3) + "01" + le(utf16("\\*").length() / 2) + "00".repeat(23) + utf16("\\*")),
				create(6, 1, 0x40, "\\a.txt"), irp(3, 7, 3, le(0x7fffffff, 0, 0) + "00".repeat(20)),
				create(8, 3, 0x40, "\\..\\..\\x.txt"), irp(3, 9, 0x0f, "00".repeat(32)));
		try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
			String refresh = startAndWaitFor(ws, "rdp:127.0.0.1:3389", "drive1", "W.NewFileRefresh");
			String folder = new String(java.util.Base64.getDecoder().decode(refresh.substring(20, refresh.indexOf('"', 20))), StandardCharsets.UTF_8);
			assertTrue(folder, folder.startsWith("user_") && folder.endsWith("/a.txt") && refresh.endsWith("\", false);"));
			try (java.util.stream.Stream<Path> files = Files.walk(gw.work)) {
				assertTrue(files.anyMatch(f -> f.endsWith(folder) && f.getParent().getParent().getFileName().toString().equals("download5")));
			}
		}
		String log = serverLog().replace("\nclient ", "");
		// the client id echoed, the capabilities, and two disk devices: the user's folder and "shared"
		assertTrue(log, log.contains("724443430100050007000000") && log.contains("7244504305000000"));
		assertTrue(log, log.contains("7244414402000000" + le(8, 0)) && log.contains(le(8, 1) + "7368617265640000"));
		String done = "72444349" + le(0);
		assertTrue(log, log.contains(done + le(1, 0, 1) + "00") && log.contains(done + le(2, 0, 5)) && log.contains(done + le(3, 0)));
		assertTrue(log, log.contains(done + le(5, 0, 0x68)) && log.contains(utf16("a.txt").substring(0, 20)));
		// the read asks for the largest length; it gets the file's 5 bytes
		assertTrue(log, log.contains(done + le(7, 0, 5) + "68656c6c6f"));
		// a path outside the folder is refused, an unknown request is answered as an invalid device request
		assertTrue(log, log.contains(done + le(8, 0xC0000022)) && log.contains(done + le(9, 0xC0000010)));
	}

	/** A printer request on a device (2: the default printer, after the two drives): create, write of data, close. */
	static String[] printJob(int device, int completion, String data) {
		String irp = "channel 1004 72445249" + le(device, 0);
		return new String[] {irp + le(completion, 0, 0, 0x12019f, 0, 0, 0, 0, 2, 0, 0), irp + le(completion + 1, 4, 0, data.length() / 2, 0, 0) + "00".repeat(20) + data,
				irp + le(completion + 2, 2, 0) + "00".repeat(32)};
	}

	/** Writes a watched file (settings.bin, printer.bin) and waits until the gateway has read it again. */
	static void reread(String file, String text) throws Exception {
		int reads = gw.log().split("Reread " + file).length;
		// written again each second: the gateway starts watching only after it listens
		for (int i = 0; i < 50 && gw.log().split("Reread " + file).length == reads; i++) {
			if (i % 10 == 0)
				gw.write(file, text);
			Thread.sleep(100);
		}
	}

	/** /usr/bin/gs (Debian's ghostscript) in settings.bin as the converter of each kind named (ps with its PDF arguments), its check with this date. */
	static void converter(long date, String... kinds) throws Exception {
		Path gs = Path.of("/usr/bin/gs");
		byte[] check = java.util.Arrays.copyOfRange(Files.readAllBytes(gs), 1024, 2048);
		String settings = "";
		for (String kind : kinds)
			settings += kind + "_converter=\"" + gs + "\"\r\n" + kind + "_converter_check=" + Files.size(gs) + " " + date + " 1024 " + java.util.Base64.getEncoder().encodeToString(check) + "\r\n";
		reread("settings.bin", settings + "ps_converter_args=-q -dSAFER -sDEVICE=pdfwrite -o %target% %source%\r\n");
	}

	static final String PS_TEXT = "%!PS\n/Helvetica findfont 20 scalefont setfont 72 720 moveto (Hello) show showpage\n";

	@Test
	public void postScriptJobBecomesAPdfOfferedToThePageUnlessTheConverterFailsItsCheck() throws Exception {
		String ps = "";
		for (byte b : PS_TEXT.getBytes(StandardCharsets.US_ASCII))
			ps += String.format("%02x", b);
		String cache = "channel 1004 52504350 " + le(2, utf16("PDF Printer").length() / 2, 3) + utf16("PDF Printer") + "aabbcc";
		try {
			converter(Files.getLastModifiedTime(Path.of("/usr/bin/gs")).toMillis(), "ps");
			java.util.List<String> lines = new java.util.ArrayList<String>(java.util.List.of("answer rdp", "channel 1004 72446e49 0100 0c00 " + le(7),
					"channel 1004 72444343 0100 0c00 " + le(7), cache));
			lines.addAll(java.util.List.of(printJob(2, 1, ps)));
			server(rdpPort, lines.toArray(new String[0]));
			try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
				String offer = startAndWaitFor(ws, "rdp:127.0.0.1:3389", "print1", "W.downloadprintB64");
				assertTrue(offer, offer.startsWith("1:W.downloadprintB64(\"") && offer.endsWith("\", 0);"));
				String name = new String(java.util.Base64.getDecoder().decode(offer.substring(22, offer.indexOf('"', 22))), StandardCharsets.UTF_8);
				try (java.util.stream.Stream<Path> files = Files.walk(gw.work)) {
					Path pdf = files.filter(f -> f.endsWith(name)).findFirst().get();
					String text = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
					assertTrue(pdf.toString(), pdf.getParent().getParent().endsWith("print5") && text.startsWith("%PDF-") && text.contains("/N /Print"));
				}
			}
			String log = serverLog().replace("\nclient ", "");
			// the printer announced with the PostScript driver; its settings cached in <base>/printer/ and reported to the page
			assertTrue(log, log.contains(le(4, 2) + "50524e3100000000") && log.contains(utf16("MS Publisher Imagesetter") + utf16("PDF Printer")));
			assertTrue(log, log.contains("72444349" + le(2, 2, 0, ps.length() / 2)));
			try (java.util.stream.Stream<Path> files = Files.list(gw.work.resolve("printer"))) {
				assertTrue(files.anyMatch(f -> { try { return java.util.Arrays.equals(Files.readAllBytes(f), new byte[] {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc}); } catch (Exception e) { return false; } }));
			}
			stopServer();
			// printing off (-X no, as settings.js W.printenabled=false gives it): the two drives only; file
			// transfer off (-h no, as a file access rule gives it): the printer only; no shared folder (-F no): one drive and the printer
			for (String[] off : new String[][] { { "-X no", "print3", "02" }, { "-h no", "print4", "01" }, { "-F no", "print6", "02" } }) {
				server(rdpPort, lines.subList(0, 3).toArray(new String[0]));
				try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
					startAndWaitFor(ws, off[0] + " rdp:127.0.0.1:3389", off[1], "W.finalLoad");
					waitForLog("72444144");
				}
				assertTrue(serverLog(), serverLog().replace("\nclient ", "").contains("72444144" + off[2] + "000000"));
				stopServer();
			}
			// a converter whose date differs from its check: the job is dropped, nothing offered (until other settings come)
			converter(1L, "ps");
			lines.addAll(java.util.List.of("wait 1500", cache.replace("aabbcc", "dd").replace(le(3), le(1))));
			server(rdpPort, lines.toArray(new String[0]));
			try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
				ws.read();
				ws.send(1, true, SessionIT.frame("-u " + SessionIT.b64("user") + " -p " + SessionIT.b64("pw") + " -M v6.60 -H print2 rdp:127.0.0.1:3389"));
				String frames = "";
				while (!frames.contains("W.printerBlob") && !frames.endsWith("closed"))
					frames += ws.read();
				assertTrue(frames, frames.endsWith("1:W.printerBlob(\"UERGIFByaW50ZXI=\");") && !frames.contains("W.downloadprint"));
			}
			assertTrue(gw.log().contains("Failed to get runtime to executable: /usr/bin/gs"));
			try (java.util.stream.Stream<Path> files = Files.walk(gw.work)) {
				assertTrue(files.noneMatch(f -> f.toString().endsWith(".spool")));
			}
		} finally {
			reread("settings.bin", "\r\n");
		}
	}

	@Test
	public void printerBinPrintersAreAnnouncedAndTheirJobsHandledByTheirType() throws Exception {
		String ps = java.util.HexFormat.of().formatHex(PS_TEXT.getBytes(StandardCharsets.US_ASCII));
		try {
			// printer.bin written while the gateway runs: a pdf printer, a PostScript one and an XPS one (told by their drivers' names)
			converter(Files.getLastModifiedTime(Path.of("/usr/bin/gs")).toMillis(), "ps", "xps");
			reread("printer.bin", "pdf:Documents;MS Publisher Color Printer;Office XPS");
			java.util.List<String> lines = new java.util.ArrayList<String>(java.util.List.of("answer rdp", "channel 1004 72446e49 0100 0c00 " + le(7),
					"channel 1004 72444343 0100 0c00 " + le(7)));
			lines.addAll(java.util.List.of(printJob(3, 1, ps)));
			lines.addAll(java.util.List.of(printJob(4, 4, ps)));
			server(rdpPort, lines.toArray(new String[0]));
			try (SessionIT.Ws ws = new SessionIT.Ws("127.0.0.1", "http://127.0.0.1")) {
				String offers = startAndWaitFor(ws, "rdp:127.0.0.1:3389", "print7", "W.downloadprintCUSTOM");
				while (offers.split("W.downloadprintCUSTOM").length < 3 && !offers.endsWith("closed"))
					offers += ws.read();
				// each job offered for its own printer; the pdf printer's lands as it was sent, the PostScript printer's is converted
				java.util.Map<String, String> landed = new java.util.HashMap<String, String>();
				java.util.regex.Matcher offer = java.util.regex.Pattern.compile("W.downloadprintCUSTOM\\(\"0\", \"([^\"]*)\", \"([^\"]*)\", \"\\d+\"\\);").matcher(offers);
				while (offer.find()) {
					String name = new String(java.util.Base64.getDecoder().decode(offer.group(2)), StandardCharsets.UTF_8);
					try (java.util.stream.Stream<Path> files = Files.walk(gw.work)) {
						String text = new String(Files.readAllBytes(files.filter(f -> f.endsWith(name)).findFirst().get()), StandardCharsets.ISO_8859_1);
						landed.put(offer.group(1), text.startsWith("%PDF-") ? "pdf" : text);
					}
				}
				assertEquals(offers, java.util.Map.of("Documents", PS_TEXT, "MS Publisher Color Printer", "pdf"), landed);
				assertTrue(offers, !offers.contains("W.downloadprintB64"));
			}
			// the device list: two drives, the default printer and the three of printer.bin, each under its name as driver and printer,
			// the XPS one alone flagged as XPS (0x10)
			String log = serverLog().replace("\nclient ", "");
			assertTrue(log, log.contains("7244414406000000"));
			String[] names = { "Documents", "MS Publisher Color Printer", "Office XPS" };
			for (int i = 0; i < names.length; i++)
				assertTrue(names[i] + ": " + log, log.contains(le(4, 3 + i) + "50524e3" + (4 + i) + "00000000" + le(24 + utf16(names[i]).length(), i == 2 ? 0x10 : 0)
						+ "0000000000000000" + le(utf16(names[i]).length() / 2, utf16(names[i]).length() / 2, 0) + utf16(names[i]) + utf16(names[i])));
		} finally {
			reread("printer.bin", "");
			reread("settings.bin", "ps_converter=\r\n");
		}
	}
}
