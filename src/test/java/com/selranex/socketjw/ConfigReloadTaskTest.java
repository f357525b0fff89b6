package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import org.jboss.netty.a.b.a_2;
import org.junit.Test;

/**
 * A changed cert.jks with new key and store passwords: ConfigReloadTask takes each only when the
 * old one given matches the current one (the key reread itself is locked out here).
 */
public class ConfigReloadTaskTest {

	@Test
	public void newCertPasswordNeedsTheMatchingOldOne() {
		NSIOServer.lockConfigPath = "cert.jks";
		a_2.a = "keyA";
		a_2.b = "storeB";
		new ConfigReloadTask("cert.jks", "newA", "newB", "wrong", "storeB").run();
		assertEquals("keyA", a_2.a);
		assertEquals("newB", a_2.b);
		new ConfigReloadTask("cert.jks", "newA", "", "keyA", "").run();
		assertEquals("newA", a_2.a);
	}
}
