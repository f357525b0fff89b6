package org.jboss.netty.a.b;

/**
 * Key material of the HTTPS listener: the key password and the key store password (secret A and B
 * of the command line when cert.jks is used), and the bytes of cert.jks as read by NSIOServer, or
 * null when no cert.jks exists. Written under NSIOServer.keyLock.
 */
public final class KeyMaterial {

	public static String keyPassword = "secret";

	public static String storePassword = "secret";

	public static short[] keyStore = null;

	private KeyMaterial() {
	}
}
