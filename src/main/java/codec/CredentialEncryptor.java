package codec;

import java.nio.charset.StandardCharsets;

/**
 * The Hyper-V preconnection blob: an RDP_PRECONNECTION_PDU_V2 ([MS-RDPEPS] 2.2.1.2) carrying the
 * VM id, sent before the X.224 connection request.
 */
public final class CredentialEncryptor {

	private CredentialEncryptor() {
	}

	/** cbSize, Flags 0, Version 2, Id 0, cchPCB, then the id as null-terminated UTF-16LE. */
	public static byte[] encode(String token) {
		byte[] text = (token + "\0").getBytes(StandardCharsets.UTF_16LE);
		int size = 18 + text.length;
		byte[] pdu = new byte[size];
		putInt(pdu, 0, size);
		putInt(pdu, 4, 0);
		putInt(pdu, 8, 2);
		putInt(pdu, 12, 0);
		pdu[16] = (byte) (text.length / 2);
		pdu[17] = (byte) (text.length / 2 >> 8);
		System.arraycopy(text, 0, pdu, 18, text.length);
		return pdu;
	}

	private static void putInt(byte[] b, int offset, int v) {
		for (int i = 0; i < 4; i++)
			b[offset + i] = (byte) (v >> (8 * i));
	}
}
