/*
 * Checks OAuth.generateURL against two published signing examples. The URL must list the
 * parameters sorted by name, percent-encoded, with the HMAC-SHA1 oauth_signature appended last.
 */
package com.valtazo.withings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	/**
	 * Adds the six standard oauth_ parameters in a fixed unsorted order, followed by any extra
	 * ones, so generateURL has to do the sorting itself.
	 */
	private static Param[] oauth(String key, String token, String nonce, String timestamp, Param... more) {
		Param[] p = new Param[6 + more.length];
		p[0] = new Param("oauth_consumer_key", key);
		p[1] = new Param("oauth_token", token);
		p[2] = Param.OAuthSignatureMethod();
		p[3] = new Param("oauth_timestamp", timestamp);
		p[4] = new Param("oauth_nonce", nonce);
		p[5] = Param.OAuthVersion();
		System.arraycopy(more, 0, p, 6, more.length);
		return p;
	}

	/** The OAuth Core 1.0 specification's appendix example (photos.example.net). */
	@Test
	public void signsTheOAuth10SpecExample() {
		// The last argument is the signing key: the consumer secret and the token secret joined by
		// '&'.
		String url = OAuth.getInstance().generateURL("GET", "http://photos.example.net/photos",
				oauth("dpf43f3p2l4k3l03", "nnpp935s01sl7vtp", "kllo9940pd9333jh", "1191242096",
						new Param("size", "original"), new Param("file", "vacation.jpg")),
				"kd94hf93k423kf44&pfkkdhi9sl3r4s00");
		// "file" sorts before the oauth_ names and "size" after them. The '+', '/' and '=' of the
		// Base64 signature are percent-encoded.
		assertEquals("http://photos.example.net/photos?file=vacation.jpg&oauth_consumer_key=dpf43f3p2l4k3l03"
				+ "&oauth_nonce=kllo9940pd9333jh&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1191242096"
				+ "&oauth_token=nnpp935s01sl7vtp&oauth_version=1.0&size=original"
				+ "&oauth_signature=tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D", url);
	}

	/** Twitter's published signing example: spaces, '+', ',' and '!' are percent-encoded. */
	@Test
	public void percentEncodesReservedCharactersBeforeSigning() {
		String url = OAuth.getInstance().generateURL("POST", "https://api.twitter.com/1.1/statuses/update.json",
				oauth("xvz1evFS4wEEPTGEFPHBog", "370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb",
						"kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg", "1318622958",
						new Param("status", "Hello Ladies + Gentlemen, a signed OAuth request!"),
						new Param("include_entities", "true")),
				"kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw&LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE");
		// A space has to become %20, not '+'.
		assertTrue(url, url.contains("&status=Hello%20Ladies%20%2B%20Gentlemen%2C%20a%20signed%20OAuth%20request%21&"));
		assertTrue(url, url.endsWith("&oauth_signature=hCtSmYh%2BiHYCEqBWrE7C7hYmtUk%3D"));
	}
}
