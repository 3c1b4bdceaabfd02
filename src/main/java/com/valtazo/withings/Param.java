/*
 * Holds one name and value pair for OAuth.generateURL, which reads the package-private fields
 * directly. The factories build the fixed signature-method and version parameters, a timestamp in
 * seconds and a nonce.
 */
package com.valtazo.withings;

import java.security.SecureRandom;

/**
 * One request parameter of a signed OAuth 1.0 URL.
 */
public class Param {
	/**
	 * One shared generator, used only for nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	final String name;
	final String value;

	public Param(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static Param OAuthSignatureMethod() {
		return new Param("oauth_signature_method", "HMAC-SHA1");
	}

	public static Param OAuthVersion() {
		return new Param("oauth_version", "1.0");
	}

	/** Seconds since the epoch. */
	public static Param OAuthTimestamp() {
		return new Param("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L));
	}

	public static Param OAuthNonce() {
		// Hex of a random long followed by hex of nanoTime, so two nonces differ even if the
		// random parts collide.
		return new Param("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
	}
}
