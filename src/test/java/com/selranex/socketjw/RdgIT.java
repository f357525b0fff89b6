package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RD Gateway relay of the started gateway: a client speaking the gateway transport (MS-TSGU)
 * over HTTP and over websocket reaches the RDP host of rdgp.bin, here an echo server that closes
 * the connection once it has echoed "bye".
 */
public class RdgIT {

	static GatewayProcess gw;
	static ServerSocket host;

	@BeforeClass
	public static void start() throws Exception {
		host = new ServerSocket(0);
		RelayIT.serve(host, s -> {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
				if (new String(b, 0, n, StandardCharsets.ISO_8859_1).endsWith("bye"))
					return;
			}
		});
		gw = new GatewayProcess("rdgp.bin", "127.0.0.1:" + host.getLocalPort() + "\r\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.stop();
		host.close();
	}

	/** A gateway packet: type, reserved, whole length (low byte first), then the body. */
	static byte[] packet(int type, byte[] body) {
		return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type).putShort((short) 0)
				.putInt(8 + body.length).put(body).array();
	}

	static byte[] data(byte[] payload) {
		return packet(0x0a, ByteBuffer.allocate(2 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) payload.length).put(payload).array());
	}

	/** Handshake, tunnel create, tunnel authorisation and channel create, then the payload as data packets. */
	static byte[] opening(byte[] payload) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(packet(0x01, new byte[] { 1, 0, 0, 0, 0, 0 }));
		b.write(packet(0x04, new byte[8]));
		b.write(packet(0x06, new byte[4]));
		b.write(packet(0x08, new byte[8]));
		for (int i = 0; i < payload.length; i += 60000)
			b.write(data(Arrays.copyOfRange(payload, i, Math.min(payload.length, i + 60000))));
		return b.toByteArray();
	}

	static byte[] readPacket(DataInputStream in) throws Exception {
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] p = Arrays.copyOf(head, ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
		in.readFully(p, 8, p.length - 8);
		return p;
	}

	/** The answers to opening(): handshake, tunnel, tunnel-auth and channel responses, no errors. */
	static void assertOpened(DataInputStream in) throws Exception {
		for (int type : new int[] { 0x02, 0x05, 0x07, 0x09 }) {
			byte[] p = readPacket(in);
			assertEquals(type, p[0]);
			assertEquals(0, ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(type == 0x05 ? 10 : 8));
		}
	}

	static String head(DataInputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0)
			head.append((char) in.readByte());
		return head.toString();
	}

	@Test
	public void httpTunnelRelaysDataInPacketsOfAtMost14336BytesAndAnswersTheClose() throws Exception {
		byte[] payload = new byte[240000];
		new Random(7).nextBytes(payload);
		String request = " /remoteDesktopGateway/ HTTP/1.1\r\nHost: 127.0.0.1\r\nRDG-Connection-Id: {4D1C}\r\n";
		try (Socket lone = new Socket("127.0.0.1", gw.http)) { // an RDG_IN_DATA without its RDG_OUT_DATA is closed
			lone.setSoTimeout(15000);
			lone.getOutputStream().write(("RDG_IN_DATA" + request + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			assertEquals(-1, lone.getInputStream().read());
		}
		try (Socket out = new Socket("127.0.0.1", gw.http); Socket in = new Socket("127.0.0.1", gw.http)) {
			out.setSoTimeout(15000);
			DataInputStream fromGateway = new DataInputStream(out.getInputStream());
			out.getOutputStream().write(("RDG_OUT_DATA" + request + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			assertTrue(head(fromGateway).startsWith("HTTP/1.1 200"));
			OutputStream toGateway = in.getOutputStream();
			toGateway.write(("RDG_IN_DATA" + request + "Transfer-Encoding: chunked\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			for (byte[] chunk : new byte[][] { opening(payload), packet(0x10, new byte[4]) }) {
				toGateway.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
				toGateway.write(chunk);
				toGateway.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				if (chunk.length > 12) {
					assertOpened(fromGateway);
					ByteArrayOutputStream echoed = new ByteArrayOutputStream();
					while (echoed.size() < payload.length) {
						byte[] p = readPacket(fromGateway);
						assertEquals(0x0a, p[0]);
						assertTrue(p.length - 10 <= 14336);
						echoed.write(p, 10, p.length - 10);
					}
					assertArrayEquals(payload, echoed.toByteArray());
				}
			}
			assertEquals(0x11, readPacket(fromGateway)[0]);
			assertEquals(-1, fromGateway.read());
		}
	}

	@Test
	public void websocketTunnelRelaysDataAndSendsTheCloseWhenTheHostCloses() throws Exception {
		try (Socket s = new Socket("127.0.0.1", gw.http)) {
			s.setSoTimeout(15000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			out.write(("GET /remoteDesktopGateway/ HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			assertTrue(head(in).startsWith("HTTP/1.1 101"));
			for (byte[] p : new byte[][] { opening("hello".getBytes(StandardCharsets.US_ASCII)), data("bye".getBytes(StandardCharsets.US_ASCII)) }) {
				out.write(new byte[] { (byte) 0x82, (byte) (0x80 | p.length), 0, 0, 0, 0 }); // masked with zeros, below 126 bytes
				out.write(p);
			}
			DataInputStream packets = new DataInputStream(new InputStream() {
				byte[] frame = new byte[0];
				int at = 0;

				@Override
				public int read() throws java.io.IOException {
					while (at == frame.length) {
						assertEquals(0x82, in.readUnsignedByte());
						frame = new byte[in.readUnsignedByte()];
						in.readFully(frame);
						at = 0;
					}
					return frame[at++] & 0xff;
				}
			});
			assertOpened(packets);
			String echoed = "";
			while (!echoed.endsWith("bye")) {
				byte[] p = readPacket(packets);
				assertEquals(0x0a, p[0]);
				echoed += new String(p, 10, p.length - 10, StandardCharsets.US_ASCII);
			}
			assertEquals("hellobye", echoed);
			assertArrayEquals(packet(0x10, new byte[4]), readPacket(packets));
			assertEquals(-1, in.read());
		}
	}
}
