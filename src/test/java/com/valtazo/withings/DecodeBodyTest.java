/*
 * Tests DecodeBody.getValue on form-encoded bodies and on whole URLs. Values are URL-decoded (%2B
 * becomes '+'), a missing key gives null, and in a URL only the query after '?' is searched, so
 * the path never counts as a key.
 */
package com.valtazo.withings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DecodeBodyTest {
	@Test
	public void readsAValueFromABody() {
		String body = "oauth_token_secret=s3cr%2Bt&oauth_token=abc&userid=42";
		assertEquals("abc", DecodeBody.getValue(body, "oauth_token"));
		assertEquals("s3cr+t", DecodeBody.getValue(body, "oauth_token_secret"));
		assertNull(DecodeBody.getValue(body, "oauth_verifier"));
	}

	@Test
	public void readsAValueFromTheQueryOfAWholeUrl() {
		String url = "http://localhost/withings/done?userid=1234&oauth_token=t0k&oauth_verifier=v";
		assertEquals("1234", DecodeBody.getValue(url, "userid"));
		assertNull(DecodeBody.getValue(url, "http://localhost/withings/done"));
	}
}
