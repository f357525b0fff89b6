package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * STAND-IN for an RDP server, to try the gateway's RDP client without Windows:
 * {@code java -cp socketjw.jar standin.RdpServer <port> <input-file>} listens on 127.0.0.1.
 * For each connection it reads an optional Hyper-V preconnection PDU and the X.224 connection
 * request, answers with the next "answer" line of its input, then sends the data lines and prints
 * (in hex) what the client sends back. Input lines, in order:
 * <pre>
 * answer rdp|ssl|hybrid|fail &lt;code&gt;   one per connection, the last one repeats;
 *                                    ssl/hybrid go on in TLS with a key made at start (keytool)
 * fastpath &lt;hex&gt;                     a fast-path output PDU holding these update bytes
 * channel &lt;id&gt; &lt;hex&gt;                an MCS send-data indication on channel id (one chunk)
 * wait &lt;ms&gt;
 * </pre>
 * After the data lines the connection is held until the client closes it.
 */
public final class RdpServer {

	private static final List<String> answers = new ArrayList<String>();
	private static final List<String> data = new ArrayList<String>();
	private static SSLContext tls;

	public static void main(String[] args) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(args[1]))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("answer "))
					answers.add(line.substring(7));
				else if (line.length() > 0)
					data.add(line);
			}
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + server.getLocalPort());
		for (int n = 0;; n++) {
			Socket s = server.accept();
			String answer = answers.isEmpty() ? "rdp" : answers.get(Math.min(n, answers.size() - 1));
			new Thread(() -> serve(s, answer)).start();
		}
	}

	private static synchronized void print(String text) {
		System.out.println(text);
		System.out.flush();
	}

	private static void serve(Socket s, String answer) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[4];
			in.readFully(head);
			if (head[0] != 3) { // a preconnection PDU: cbSize little-endian
				int size = (head[0] & 0xff) | (head[1] & 0xff) << 8;
				byte[] rest = new byte[size - 4];
				in.readFully(rest);
				int chars = (rest[12] & 0xff) | (rest[13] & 0xff) << 8;
				print("pcb version=" + rest[4] + " id=" + new String(rest, 14, chars * 2 - 2, StandardCharsets.UTF_16LE));
				in.readFully(head);
			}
			byte[] cr = new byte[((head[2] & 0xff) << 8 | (head[3] & 0xff)) - 4];
			in.readFully(cr);
			String text = new String(cr, 7, cr.length - 7, StandardCharsets.ISO_8859_1);
			int eol = text.indexOf("\r\n");
			String cookie = eol >= 0 ? text.substring(0, eol) : "";
			int nego = eol >= 0 ? 7 + eol + 2 : 7;
			String requested = cr.length >= nego + 8 ? "0x" + Integer.toHexString(cr[nego + 4] & 0xff) : "none";
			print("request cookie=" + cookie + " protocols=" + requested + " answer=" + answer);
			String[] a = answer.split(" ");
			int type = a[0].equals("fail") ? 3 : 2;
			int value = a[0].equals("fail") ? Integer.parseInt(a[1]) : a[0].equals("ssl") ? 1 : a[0].equals("hybrid") ? 2 : 0;
			out.write(new byte[] {3, 0, 0, 19, 14, (byte) 0xd0, 0, 0, 0, 0, 0, (byte) type, 0, 8, 0, (byte) value, 0, 0, 0});
			out.flush();
			if (type == 3) {
				s.close();
				return;
			}
			if (value != 0) {
				SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, null, s.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				print("tls " + ssl.getSession().getProtocol());
				in = new DataInputStream(ssl.getInputStream());
				out = ssl.getOutputStream();
			}
			for (String line : data) {
				String[] p = line.split(" ", 3); // channel <id> <hex…>
				if (p[0].equals("wait")) {
					Thread.sleep(Long.parseLong(p[1]));
				} else if (p[0].equals("fastpath")) {
					byte[] updates = hex(line.substring(9));
					int length = updates.length + 3;
					ByteArrayOutputStream pdu = new ByteArrayOutputStream();
					pdu.write(0);
					pdu.write(0x80 | length >> 8);
					pdu.write(length);
					pdu.write(updates);
					out.write(pdu.toByteArray());
				} else if (p[0].equals("channel")) {
					byte[] body = hex(p[2]);
					int length = body.length + 8;
					int channel = Integer.parseInt(p[1]);
					ByteArrayOutputStream pdu = new ByteArrayOutputStream();
					int total = 7 + 8 + length;
					pdu.write(new byte[] {3, 0, (byte) (total >> 8), (byte) total, 2, (byte) 0xf0, (byte) 0x80});
					pdu.write(new byte[] {26 << 2, 0, 6, (byte) (channel >> 8), (byte) channel, 0x70, (byte) (0x80 | length >> 8), (byte) length});
					pdu.write(new byte[] {(byte) body.length, (byte) (body.length >> 8), 0, 0, 3, 0, 0, 0});
					pdu.write(body);
					out.write(pdu.toByteArray());
				}
				out.flush();
			}
			print("sent");
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				print("client " + toHex(buf, n));
			print("closed");
		} catch (Exception e) {
			print("closed " + e);
		}
	}

	/** A TLS context on an RSA key that keytool makes once, in a temporary keystore. */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File dir = Files.createTempDirectory("rdpstandin").toFile();
			File store = new File(dir, "key.jks");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "rdp", "-keyalg", "RSA",
					"-dname", "CN=rdp-stand-in", "-validity", "2", "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "standin",
					"-keypass", "standin").redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
			p.waitFor();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "standin".toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	private static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String toHex(byte[] b, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(String.format("%02x", b[i] & 0xff));
		return sb.toString();
	}
}
