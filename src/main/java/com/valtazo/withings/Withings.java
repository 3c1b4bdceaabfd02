/*
 * Builds signed GET URLs for the Withings OAuth 1.0 token exchange and for its activity,
 * body-measure and sleep queries. Each method lists its call-specific parameters first, then the
 * signature method, version, timestamp and nonce parameters, and passes them with a signing key to
 * OAuth.generateURL, whose result is returned. The token methods follow the OAuth 1.0 order:
 * request token, user authorization for it, then the access token whose token and secret the data
 * methods take. The single instance holds no state.
 */
package com.valtazo.withings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Withings {

	private static Withings mInstance = new Withings();
	
	private Withings(){
		
	}
	
	public static Withings getInstance(){
		return mInstance;
	}
	
	public String getURLRequestToken(String consumerKey, String consumerSecret, String callbackUrl){
		String method = "GET";
		String url = "https://oauth.withings.com/account/request_token";
		Param[] params = new Param[] {
				new Param("oauth_callback",callbackUrl),
				new Param("oauth_consumer_key", consumerKey),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		// No token secret exists at this step, so the key is the consumer secret with an empty
		// token part, e.g. "abc" gives "abc&".
		String secret = consumerSecret+"&";
        return OAuth.getInstance().generateURL(method, url, params, secret);		
	}
	
	public String getURLUserAuthorization(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret){
		String method = "GET";
		String url = "https://oauth.withings.com/account/authorize";
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		// The key joins the consumer secret and the token secret with "&", the OAuth 1.0 signing
		// key form; every later method builds it the same way.
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);
	}
	
	/**
	 * Takes the authorized request token and its secret, the pair used to sign this exchange for
	 * the access token.
	 */
	public String getURLAccessToken(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret){
		String method = "GET";
		String url = "https://oauth.withings.com/account/access_token";
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);
	}
	
	public String getURLActivityMeasures(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret, String userID,long startTime, long endTime){
		
		// Times arrive as epoch seconds and Date needs milliseconds: 86400 becomes 86,400,000 ms,
		// formatted as "1970-01-02" in UTC. SimpleDateFormat uses the default time zone, so
		// elsewhere the day can shift.
		Date startDate = new Date(startTime*1000);
		Date endDate = new Date(endTime*1000);
		String method = "GET";
		String url = "https://wbsapi.withings.net/v2/measure";
		// Activity is requested by day, both bounds sent as yyyy-MM-dd strings instead of
		// timestamps.
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
				new Param("action", "getactivity"),
				new Param("startdateymd", new SimpleDateFormat("yyyy-MM-dd").format(startDate)),
				new Param("enddateymd", new SimpleDateFormat("yyyy-MM-dd").format(endDate)),
				new Param("userid", userID),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);
	}
	
	/**
	 * lastSyncTime is sent unchanged as startdate, and no end bound is passed.
	 */
	public String getURLBodyMeasures(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret, String userID, long lastSyncTime){
		String method = "GET";
		String url = "https://wbsapi.withings.net/measure";
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
				new Param("action", "getmeas"),
				new Param("startdate", Long.toString(lastSyncTime)),
				new Param("userid", userID),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);
	}
	
	/**
	 * Sleep bounds go out as raw epoch seconds, unlike the day strings of the activity call.
	 */
	public String getURLSleepMeasures(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret, String userID, long startTime, long endTime){

		String method = "GET";
		String url = "https://wbsapi.withings.net/v2/sleep";
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
				new Param("action", "get"),
				new Param("startdate", Long.toString(startTime)),
				new Param("enddate", Long.toString(endTime)),
				new Param("userid", userID),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);

	}
	
	public String getURLSleepSummary(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret, String userID,long startTime, long endTime){

		String method = "GET";
		// Same endpoint and parameters as getURLSleepMeasures; only the action value differs,
		// "getsummary" instead of "get".
		String url = "https://wbsapi.withings.net/v2/sleep";
		Param[] params = new Param[] {
				new Param("oauth_token",oauthToken),
				new Param("oauth_consumer_key", consumerKey),
				new Param("action", "getsummary"),
				new Param("startdate", Long.toString(startTime)),
				new Param("enddate", Long.toString(endTime)),
				new Param("userid", userID),
                Param.OAuthSignatureMethod(),
                Param.OAuthVersion(),
                Param.OAuthTimestamp(),
                Param.OAuthNonce()};
		String secret = consumerSecret+"&"+oauthTokenSecret;
        return OAuth.getInstance().generateURL(method, url, params, secret);

	}
}
