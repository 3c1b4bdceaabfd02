/*
 * Stand-in for the Withings servers (oauth.withings.com and wbsapi.withings.net), which cannot be had
 * here. A small local replacement on 127.0.0.1 (JDK HttpServer): it loads a data file (consumer key and
 * secret, one user's activities, body measure groups, sleep summaries and sleep series), checks the
 * OAuth 1.0 HMAC-SHA1 signatures (RFC 5849) against the original https URLs, keeps the tokens it issues
 * in memory and computes every answer from what it holds.
 * Start: java standin.WithingsStandIn <port> <data file>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WithingsStandIn {
    private static final String OAUTH_HOST = "https://oauth.withings.com", API_HOST = "https://wbsapi.withings.net";

    /** An issued token: a request token (with its callback) or an access token. */
    private static class Token {
        final String secret, callback;
        final boolean access;
        boolean authorized;
        Token(String secret, String callback, boolean access) { this.secret = secret; this.callback = callback; this.access = access; }
    }

    private final HttpServer server;
    private final String consumerKey, consumerSecret, userId;
    private final JSONObject user;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private WithingsStandIn(int port, JSONObject data) throws Exception {
        consumerKey = data.getString("consumerKey");
        consumerSecret = data.getString("consumerSecret");
        user = data.getJSONObject("user");
        userId = user.getString("id");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WithingsStandIn start(int port, String dataFile) throws Exception {
        return new WithingsStandIn(port, new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        WithingsStandIn s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Withings stand-in on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body, location = null;
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> params = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> q = new HashMap<>();
            for (String[] p : params) q.put(p[0], p[1]);
            String tok = q.get("oauth_token");
            Token t = tok == null ? null : tokens.get(tok);
            boolean oauth = path.startsWith("/account/"), requestToken = path.equals("/account/request_token");
            if (!requestToken && (t == null || t.access == oauth || (!oauth && !userId.equals(q.get("userid"))))
                    || !consumerKey.equals(q.get("oauth_consumer_key"))
                    || !sign(ex.getRequestMethod(), (oauth ? OAUTH_HOST : API_HOST) + path, params, t == null ? "" : t.secret).equals(q.get("oauth_signature"))) {
                code = 401;
                body = "invalid signature or token";
            } else if (requestToken) {
                body = issue(new Token(newId(), q.get("oauth_callback"), false));
            } else if (path.equals("/account/authorize")) {
                // The token is marked authorized and the redirect follows at once; the real
                // Withings authorize step first shows a page where the user signs in and grants
                // access.
                t.authorized = true;
                code = 302;
                location = t.callback + (t.callback.contains("?") ? "&" : "?") + "userid=" + userId
                        + "&oauth_token=" + tok + "&oauth_verifier=" + newId();
                body = "";
            } else if (path.equals("/account/access_token")) {
                if (t.authorized) {
                    tokens.remove(tok);
                    body = issue(new Token(newId(), null, true)) + "&userid=" + userId;
                } else {
                    code = 401;
                    body = "request token not authorized";
                }
            } else {
                JSONObject answer = answer(path + "?" + q.get("action"), q);
                if (answer == null) {
                    // Unknown actions get HTTP 404 here; the Withings data API answers HTTP 200
                    // and puts a non-zero status in the JSON body.
                    code = 404;
                    body = "unknown request";
                } else {
                    body = new JSONObject().put("status", 0).put("body", answer).toString();
                }
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The body of a data answer, computed from the user's data and the requested dates; null if unknown. */
    private JSONObject answer(String request, Map<String, String> q) throws Exception {
        switch (request) {
            case "/v2/measure?getactivity": {
                JSONObject days = user.getJSONObject("activities");
                JSONArray out = new JSONArray();
                String from = q.get("startdateymd"), to = q.get("enddateymd");
                TreeSet<String> dates = new TreeSet<>();
                for (Iterator<String> it = days.keys(); it.hasNext(); ) dates.add(it.next());
                // Both startdateymd and enddateymd are needed here, and a missing one ends in a
                // 500; Withings getactivity also accepts lastupdate instead.
                for (String d : dates)
                    if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
                        out.put(new JSONObject(days.getJSONObject(d).toString()).put("date", d));
                return new JSONObject().put("activities", out);
            }
            case "/measure?getmeas": {
                JSONArray grps = user.getJSONArray("measuregrps"), out = new JSONArray();
                // Only startdate filters here; enddate, meastype and lastupdate, which the
                // Withings getmeas call accepts, are ignored, and no more/offset paging is
                // returned.
                long from = Long.parseLong(q.get("startdate"));
                for (int i = 0; i < grps.length(); i++)
                    if (grps.getJSONObject(i).getLong("date") >= from) out.put(grps.getJSONObject(i));
                return new JSONObject().put("measuregrps", out);
            }
            case "/v2/sleep?getsummary":
                return new JSONObject().put("series", overlapping(user.getJSONArray("sleepSummaries"), q));
            case "/v2/sleep?get":
                return new JSONObject().put("series", overlapping(user.getJSONArray("sleepSeries"), q));
            default:
                return null;
        }
    }

    /** The entries whose startdate..enddate overlaps the requested startdate..enddate. */
    private static JSONArray overlapping(JSONArray all, Map<String, String> q) throws Exception {
        long from = Long.parseLong(q.get("startdate")), to = Long.parseLong(q.get("enddate"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getLong("startdate") <= to && o.getLong("enddate") >= from) out.put(o);
        }
        return out;
    }

    private String issue(Token t) {
        String tok = newId();
        tokens.put(tok, t);
        return "oauth_token=" + tok + "&oauth_token_secret=" + t.secret;
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static List<String[]> parse(String rawQuery) {
        List<String[]> out = new ArrayList<>();
        if (rawQuery == null) return out;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            out.add(new String[]{decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1))});
        }
        return out;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Percent-encoding of RFC 5849 section 3.6: everything but ALPHA, DIGIT, '-', '.', '_', '~'. */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The HMAC-SHA1 signature of RFC 5849 section 3.4 over the request, keyed by both secrets. */
    private String sign(String method, String url, List<String[]> params, String tokenSecret) throws Exception {
        List<String[]> pairs = new ArrayList<>();
        for (String[] p : params)
            if (!p[0].equals("oauth_signature")) pairs.add(new String[]{enc(p[0]), enc(p[1])});
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder norm = new StringBuilder();
        for (String[] p : pairs) norm.append(norm.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        String base = method.toUpperCase() + "&" + enc(url) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }
}
