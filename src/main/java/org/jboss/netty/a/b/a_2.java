package org.jboss.netty.a.b;

/**
 * Key material of the HTTPS listener: a = key password, b = key store password (secret A and B
 * of the command line when cert.jks is used), c = the bytes of cert.jks as read by NSIOServer, or
 * null when no cert.jks exists. Written under NSIOServer.keyLock.
 */
public final class a_2 {

	public static String a = "secret";

	public static String b = "secret";

	public static short[] c = null;

	private a_2() {
	}
}
