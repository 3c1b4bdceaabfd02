package com.valtazo.withings;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with OAuth 1.0 HMAC-SHA1 (RFC 5849). It keeps no state.
 */
public class OAuth {
	private static OAuth mInstance = new OAuth();

	private OAuth() {
	}

	public static OAuth getInstance() {
		return mInstance;
	}

	/**
	 * Returns url + "?" + the percent-encoded parameters sorted by name and value, followed by
	 * oauth_signature. The signature is HMAC-SHA1, keyed with secret ("consumerSecret&tokenSecret"),
	 * of the base string method&enc(url)&enc(parameters).
	 */
	public String generateURL(String method, String url, Param[] params, String secret) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (Param p : params) {
			pairs.add(new String[] {encode(p.name), encode(p.value)});
		}
		Collections.sort(pairs, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				int byName = a[0].compareTo(b[0]);
				return byName != 0 ? byName : a[1].compareTo(b[1]);
			}
		});
		StringBuilder query = new StringBuilder();
		for (String[] pair : pairs) {
			query.append(query.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
		}
		String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(query.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
			return url + "?" + query + "&oauth_signature=" + encode(signature);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** RFC 5849 section 3.6: everything but ALPHA, DIGIT, '-', '.', '_' and '~' is %XX of UTF-8. */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
