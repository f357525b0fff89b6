package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import org.jboss.netty.a.b.KeyMaterial;
import org.junit.Test;

/**
 * A changed cert.jks with new key and store passwords: ConfigReloadTask takes each only when the
 * old one given matches the current one (the key reread itself is locked out here).
 */
public class ConfigReloadTaskTest {

	@Test
	public void newCertPasswordNeedsTheMatchingOldOne() {
		NSIOServer.lockConfigPath = "cert.jks";
		KeyMaterial.keyPassword = "keyA";
		KeyMaterial.storePassword = "storeB";
		new ConfigReloadTask("cert.jks", "newA", "newB", "wrong", "storeB").run();
		assertEquals("keyA", KeyMaterial.keyPassword);
		assertEquals("newB", KeyMaterial.storePassword);
		new ConfigReloadTask("cert.jks", "newA", "", "keyA", "").run();
		assertEquals("newA", KeyMaterial.keyPassword);
	}
}
