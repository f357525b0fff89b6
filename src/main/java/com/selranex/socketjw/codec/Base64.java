package com.selranex.socketjw.codec;

/**
 * Standard Base64 text for byte data; decode skips line breaks and other non-alphabet characters.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
