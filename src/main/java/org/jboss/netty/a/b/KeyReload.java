package org.jboss.netty.a.b;

import com.Log;
import com.selranex.socketjw.NSIOServer;

import java.io.File;

/**
 * Reload of the HTTPS key: reload() reads cert.jks from the base directory again and rebuilds the SSL
 * context from it (without a cert.jks, from the generated key).
 */
public final class KeyReload {

	private KeyReload() {
	}

	public static void reload() {
		String keystorePath = NSIOServer.getBaseDirectory() + "cert.jks";
		short[] keyBytes = null;
		if (new File(keystorePath).exists()) {
			try {
				byte[] keystoreBytes = NSIOServer.readFileBytes(keystorePath);
				keyBytes = new short[keystoreBytes.length];
				for (int i = 0; i < keyBytes.length; i++) {
					keyBytes[i] = (short) keystoreBytes[i];
				}
				Log.log("Key reread from cert.jks");
			} catch (Exception ex) {
				Log.log("Error while reading file cert.jks: " + ex.getMessage());
				return;
			}
		} else {
			Log.log("cert.jks not found, use included key");
		}
		synchronized (NSIOServer.keyLock) {
			KeyMaterial.keyStore = keyBytes;
			HttpsContext.build();
		}
	}
}
