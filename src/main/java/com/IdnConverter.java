package com;

import java.math.BigInteger;
import java.net.IDN;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * Two jobs under one name: encode(label) gives the punycode of one host name label (callers add
 * "xn--" themselves), and an instance holds the server's RSA logon key pair.
 */
public final class IdnConverter {

	private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537L);

	private final BigInteger modulus;
	private final BigInteger exponent;
	private final Object key;

	/**
	 * A key pair from its modulus and private exponent; the public exponent is 65537.
	 */
	public IdnConverter(BigInteger modulus, BigInteger privateExponent) throws Exception {
		this(modulus, PUBLIC_EXPONENT,
				KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent)));
	}

	IdnConverter(BigInteger modulus, BigInteger publicExponent, Object key) {
		this.modulus = modulus;
		this.exponent = publicExponent;
		this.key = key;
	}

	IdnConverter(RSAPrivateCrtKey key) {
		this(key.getModulus(), key.getPublicExponent(), key);
	}

	public Object getKey() {
		return key;
	}

	public String getModulusHex() {
		return modulus.toString(16);
	}

	public String getExponentHex() {
		return exponent.toString(16);
	}

	/**
	 * The punycode form of one label; a label of plain ASCII comes back unchanged.
	 */
	public static String encode(String label) {
		String ascii = IDN.toASCII(label, IDN.ALLOW_UNASSIGNED);
		return ascii.regionMatches(true, 0, "xn--", 0, 4) ? ascii.substring(4) : ascii;
	}
}
