package com;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * The logon key pair: generated with the configured size, or read from the hexadecimal
 * "private exponent:modulus" pair of public_asymmetric_keypair.
 */
public final class Rsa {

	private Rsa() {
	}

	public static IdnConverter generate(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits);
		return new IdnConverter((RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
	}

	public static BigInteger decodeKeyComponent(String hex) {
		return new BigInteger(hex, 16);
	}

	public static BigInteger decodeKey(String hex) {
		return new BigInteger(hex, 16);
	}
}
