package com.ixsavo.vnc.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.ixsavo.vnc.ViewerContext;

/**
 * STAND-IN for the VNC client's authentication: the RFB protocol version (3.3, 3.7 or 3.8) and
 * security handshake with security type None or VNC authentication, ClientInit and the server's
 * init message. When it is done the context's handler becomes a ProtocolHandler with the status.
 */
public final class AuthHandler {

	private final String password;
	private final ViewerContext context;
	private final VncDisplay display;

	/** Without a password (null) the display's viewer is asked for one when the server wants it. */
	public AuthHandler(String password, ViewerContext context, VncDisplay display) {
		this.password = password;
		this.context = context;
		this.display = display;
	}

	/** Runs the handshake; a refusal by the server throws with its reason. */
	public void authenticate(DataInputStream in, DataOutputStream out) throws IOException {
		byte[] version = new byte[12];
		in.readFully(version);
		String v = new String(version, StandardCharsets.US_ASCII);
		if (!v.startsWith("RFB 003.")) {
			throw new IOException("Not a VNC server: " + v.trim());
		}
		int minor = Math.min(Integer.parseInt(v.substring(8, 11)), 8);
		if (minor != 7 && minor != 8) {
			minor = 3;
		}
		out.write(("RFB 003.00" + minor + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		int type = 0;
		boolean offered;
		if (minor == 3) {
			type = in.readInt();
			offered = type != 0;
		} else {
			byte[] types = new byte[in.readUnsignedByte()];
			in.readFully(types);
			for (byte t : types) {
				if (t == 2 || (t == 1 && type == 0)) {
					type = t;
				}
			}
			offered = types.length > 0;
			if (type != 0) {
				out.write(type);
			}
		}
		if (!offered) {
			throw new IOException(reason(in));
		} else if (type != 1 && type != 2) {
			throw new IOException("No supported security type");
		}
		if (type == 2) {
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			out.write(encrypt(challenge, (password != null) ? password : display.owner.frameBuffer.askPassword()));
			out.flush();
		}
		if ((type == 2 || minor == 8) && in.readInt() != 0) {
			throw new IOException((minor == 8) ? reason(in) : "Authentication failed");
		}
		out.write(1); // ClientInit: the desktop is shared with other viewers
		out.flush();
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();
		in.readFully(new byte[16]); // pixel format
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		context.handler = new ProtocolHandler(new ConnectionStatus(width, height, name));
	}

	/** The reason string a server sends with a refusal. */
	private static String reason(DataInputStream in) throws IOException {
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The challenge encrypted by DES with the password as key: its first 8 bytes, zero-padded,
	 * each byte's bits reversed as RFB has it.
	 */
	static byte[] encrypt(byte[] challenge, String password) throws IOException {
		byte[] key = new byte[8];
		byte[] p = password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < p.length; i++) {
			key[i] = (byte) (Integer.reverse(p[i] & 0xff) >>> 24);
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception ex) {
			throw new IOException("DES not available: " + ex.getMessage());
		}
	}
}
