package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the aggregator server (the REST back end behind UserManager and ConditionManager),
 * which cannot be had here. It serves the API of CONTRACTS.md on 127.0.0.1: it loads its accounts and
 * educational resources from a JSON data file, keeps what the app sends in memory and computes every
 * answer from what it holds.
 */
public class AggregatorStandIn {

	private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private final HttpServer server;
	private final JSONArray users;
	private final JSONArray educationals;
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final Map<String, JSONArray> store = new HashMap<>();
	private long nextId = 1;

	private AggregatorStandIn(int port, String dataFile) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		users = data.getJSONArray("users");
		educationals = data.getJSONArray("educationals");
		for (int i = 0; i < educationals.length(); i++)
			educationals.getJSONObject(i).put("id", nextId++);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static AggregatorStandIn start(int port, String dataFile) throws Exception {
		AggregatorStandIn s = new AggregatorStandIn(port, dataFile);
		s.server.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = new HashMap<>();
			for (String[] kv : WithingsStandIn.parse(ex.getRequestURI().getRawQuery()))
				q.put(kv[0], kv[1]);
			if (path.equals("/login") && method.equals("POST")) {
				login(ex, new JSONObject(body));
				return;
			}
			JSONObject user = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				reply(ex, 401, "unknown or missing token");
				return;
			}
			if (path.equals("/educationals") && method.equals("GET")) {
				JSONArray found = new JSONArray();
				for (int i = 0; i < educationals.length(); i++)
					if (educationals.getJSONObject(i).optString("condition").equals(q.get("condition")))
						found.put(educationals.getJSONObject(i));
				reply(ex, 200, new JSONObject().put("educationals", found).toString());
				return;
			}
			String[] p = path.split("/");
			if (p.length < 4 || !p[1].equals("users") || !p[3].matches("events|goals|reminders|conditions")) {
				reply(ex, 404, "no resource " + path);
				return;
			}
			String kind = p[3];
			JSONArray list = store.computeIfAbsent(p[2] + "/" + kind, k -> new JSONArray());
			if (kind.equals("conditions") && p.length == 4 && method.equals("POST")) {
				JSONObject cc = new JSONObject(body).put("id", nextId++);
				user.put("condition", cc.getString("value"));
				reply(ex, 200, cc.toString());
			} else if (kind.equals("conditions")) {
				reply(ex, 405, method + " not allowed on " + path);
			} else if (p.length == 4 && method.equals("GET")) {
				reply(ex, 200, new JSONObject().put(kind, select(list, q)).toString());
			} else if (p.length == 4 && method.equals("POST")) {
				JSONArray added = new JSONObject(body).getJSONArray(kind);
				for (int i = 0; i < added.length(); i++)
					list.put(added.getJSONObject(i).put("id", nextId++));
				reply(ex, 200, new JSONObject().put(kind, added).toString());
			} else if (p.length == 5 && !kind.equals("events") && method.matches("PUT|DELETE")) {
				int i = 0;
				while (i < list.length() && !String.valueOf(list.getJSONObject(i).optLong("id")).equals(p[4]))
					i++;
				if (i == list.length())
					reply(ex, 404, "no " + kind + " with id " + p[4]);
				else if (method.equals("PUT")) {
					list.put(i, new JSONObject(body).put("id", Long.parseLong(p[4])));
					reply(ex, 200, list.getJSONObject(i).toString());
				} else {
					list.remove(i);
					reply(ex, 200, "{}");
				}
			} else {
				reply(ex, 405, method + " not allowed on " + path);
			}
		} catch (Exception e) {
			reply(ex, 400, "bad request: " + e);
		}
	}

	private void login(HttpExchange ex, JSONObject cred) throws Exception {
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("email").equals(cred.optString("email")) && u.getString("password").equals(cred.optString("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, u);
				JSONObject answer = new JSONObject(u.toString());
				answer.remove("password");
				answer.put("token", token)
						.put("expire", new SimpleDateFormat(ISO_8601).format(new Date(System.currentTimeMillis() + 86400000L)))
						.put("selfURI", baseUrl() + "/users/" + u.get("id"));
				reply(ex, 200, answer.toString());
				return;
			}
		}
		reply(ex, 401, "wrong email or password");
	}

	/** The items matching label and type, with a start time in [startTime, endTime). */
	private static JSONArray select(JSONArray list, Map<String, String> q) throws Exception {
		Long from = millis(q.get("startTime")), to = millis(q.get("endTime"));
		JSONArray found = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject e = list.getJSONObject(i);
			Long t = millis(e.optString("startTime", null));
			if ((q.containsKey("label") && !q.get("label").equals(e.optString("label")))
					|| (q.containsKey("type") && !q.get("type").equals(e.optString("type")))
					|| ((from != null || to != null) && t == null)
					|| (from != null && t < from) || (to != null && t >= to))
				continue;
			found.put(e);
		}
		return found;
	}

	private static Long millis(String s) throws Exception {
		return s == null ? null : new SimpleDateFormat(ISO_8601).parse(s).getTime();
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		AggregatorStandIn s = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Aggregator stand-in listening on " + s.baseUrl());
	}
}
