package org.jboss.netty.a.b;

import com.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The SSL context of the HTTPS listener. build() builds it from the key store in KeyMaterial (cert.jks with
 * key password KeyMaterial.keyPassword and store password KeyMaterial.storePassword); without a cert.jks it uses a self-signed RSA key
 * made in memory once per run. createEngine() gives each new connection its server-side engine.
 */
public final class HttpsContext {

	private static volatile SSLContext context = null;

	/** The key store generated when no cert.jks is given, reused on later rebuilds. */
	private static KeyStore generatedStore = null;

	/**
	 * Builds the SSL context from the current KeyMaterial values; callers hold NSIOServer.keyLock. On
	 * failure the error is logged and the previous context stays.
	 */
	public static void build() {
		try {
			KeyStore keyStore;
			char[] keyPassword = KeyMaterial.keyPassword.toCharArray();
			if (KeyMaterial.keyStore != null) {
				byte[] storeBytes = new byte[KeyMaterial.keyStore.length];
				for (int i = 0; i < storeBytes.length; i++) {
					storeBytes[i] = (byte) KeyMaterial.keyStore[i];
				}
				// Since Java 9 the JKS type also reads PKCS12 stores.
				keyStore = KeyStore.getInstance("JKS");
				keyStore.load(new ByteArrayInputStream(storeBytes), KeyMaterial.storePassword.toCharArray());
			} else {
				if (generatedStore == null) {
					generatedStore = generateStore();
				}
				keyStore = generatedStore;
				keyPassword = "jwts".toCharArray();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyPassword);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
			context = sslContext;
		} catch (Exception ex) {
			Log.log("SSL context error: " + ex);
		}
	}

	/**
	 * The current SSL context, or null when none could be built.
	 */
	public static SSLContext getContext() {
		return context;
	}

	/**
	 * A new server-mode engine from the current context, or null when there is none.
	 */
	public static SSLEngine createEngine() {
		SSLContext sslContext = context;
		if (sslContext == null) {
			return null;
		}
		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(false);
		return engine;
	}

	/**
	 * A key store holding a new 2048-bit RSA key under the alias "jwts" with a self-signed
	 * certificate (CN=jwts, 100 years), the key protected by the password "jwts".
	 */
	private static KeyStore generateStore() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();

		// sha256WithRSAEncryption with NULL parameters
		byte[] algorithm = der(0x30, concat(der(0x06, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
				(byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b }), new byte[] { 0x05, 0x00 }));
		// CN=jwts
		byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[] { 0x55, 0x04, 0x03 }),
				der(0x0c, "jwts".getBytes("UTF-8"))))));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, concat(time(new Date(now - 86400000L)),
				time(new Date(now + 36500L * 86400000L))));
		byte[] serial = der(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray());
		byte[] version = der(0xa0, der(0x02, new byte[] { 2 }));
		byte[] tbs = der(0x30, concat(version, serial, algorithm, name, validity, name,
				keyPair.getPublic().getEncoded()));

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();
		byte[] certBytes = der(0x30, concat(tbs, algorithm, der(0x03, concat(new byte[] { 0 }, signature))));

		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certBytes));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("jwts", keyPair.getPrivate(), "jwts".toCharArray(), new Certificate[] { cert });
		Log.log("Self-signed key for HTTPS generated (no cert.jks)");
		return keyStore;
	}

	/**
	 * UTCTime up to 2049, GeneralizedTime from 2050 on, as X.509 requires.
	 */
	private static byte[] time(Date date) throws Exception {
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		year.setTimeZone(TimeZone.getTimeZone("GMT"));
		boolean utc = Integer.parseInt(year.format(date)) < 2050;
		SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return der(utc ? 0x17 : 0x18, format.format(date).getBytes("US-ASCII"));
	}

	/**
	 * One DER element: tag, definite length, content.
	 */
	private static byte[] der(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if (length < 128) {
			out.write(length);
		} else {
			int bytes = (length > 0xffffff) ? 4 : (length > 0xffff) ? 3 : (length > 0xff) ? 2 : 1;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write((length >>> (8 * i)) & 0xff);
			}
		}
		out.write(content, 0, length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
