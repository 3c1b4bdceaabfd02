package com.valtazo.withings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads one value out of a form-encoded text ("a=b&c=d"), or out of the query of a whole URL.
 */
public class DecodeBody {
	/** The decoded value of key, or null when the text does not carry it. */
	public static String getValue(String text, String key) {
		String query = text.substring(text.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				try {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}
}
