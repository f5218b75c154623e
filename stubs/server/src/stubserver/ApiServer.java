// Stand-in for the app's API server, not the real one: a small working replacement on the JDK's HTTP server,
// answering every request the app sends (/clientauth, /poi, /spotlight, /social, /telenavistraffic, /insight, and the
// files under /assets, /downloads, /lists) from the data files in stubs/server/data, and through AdServer the ad
// server's /servepromo and /geoads. Tests start it in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
	public static final String DEFAULT_DATA = "stubs/server/data";
	/** Paths that carry a session id (in the path, or as "sessionId" in a POST body). */
	private static final Set<String> SESSION_PATHS = Set.of("clientauth/subscribeTreats", "spotlight/unviewed", "spotlight/videos",
			"poi/nearby", "poi/search", "poi/report", "poi/details", "poi/likedTips", "poi/reviews", "poi/review", "poi/rate",
			"poi/tip", "poi/like", "social/getDisplayName", "social/setDisplayName", "social/getBookmarks",
			"social/getBookmarkDataUpdates", "social/updateBookmarks", "social/listPrivacy",
			"telenavistraffic/updateTrafficConditions", "insight/spray");
	private static final Set<String> POST_PATHS = Set.of("clientauth/subscribeTreats", "poi/report", "poi/rate", "poi/tip", "poi/like",
			"social/setDisplayName", "social/updateBookmarks", "social/listPrivacy", "insight/spray");

	private record Reply(int status, String type, byte[] body) {}

	private final Path data;
	private final HttpServer http;
	private final ExecutorService executor;
	private final Reviews reviews;
	private final Places places;
	private final ListStore lists;
	private final AdServer ads;
	private final JSONObject release, branding, spotlight, traffic;
	private final List<String> segments = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Set<String>> viewedVideos = new HashMap<>();
	private final List<JSONObject> reports = new ArrayList<>(), analytics = new ArrayList<>();
	private final List<String> treatEmails = new ArrayList<>();

	/** Starts on 127.0.0.1 (port 0 = a free one) with the data of stubs/server/data, relative to the working directory. */
	public static ApiServer start(int port) throws IOException {
		return start(port, Paths.get(DEFAULT_DATA));
	}

	public static ApiServer start(int port, Path dataDir) throws IOException {
		try {
			return new ApiServer(port, dataDir);
		} catch (JSONException e) {
			throw new IOException("bad data file in " + dataDir + ": " + e.getMessage(), e);
		}
	}

	/** java stubserver.ApiServer [port [dataDir]]: starts the server and prints its base URL. */
	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
		System.out.println(server.baseUrl());
	}

	private ApiServer(int port, Path dataDir) throws IOException, JSONException {
		data = dataDir;
		reviews = new Reviews(read("reviews.json"));
		places = new Places(read("places.json"), reviews);
		lists = new ListStore(places);
		ads = new AdServer(data);
		release = read("release.json");
		branding = read("branding.json");
		spotlight = read("spotlight.json");
		traffic = read("traffic_events.json");
		// The app sends congestion by position, in its segment order "precedence asc, sid asc". The
		// segments are the ones the app ships (src/main/assets, beside this server's stubs/ folder).
		JSONArray seed = new JSONArray(Files.readString(data.resolve("../../../src/main/assets/traffic_segments.json").normalize()));
		List<JSONObject> infos = new ArrayList<>();
		for (int i = 0; i < seed.length(); i++)
			infos.add(seed.getJSONObject(i).getJSONObject("segmentinfo"));
		infos.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("precedence")).thenComparing(o -> o.optString("sid")));
		for (JSONObject info : infos)
			segments.add(info.getString("sid"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-api-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.createContext("/servepromo/", ads::handle);
		http.createContext("/geoads/", ads::handle);
		http.start();
	}

	private JSONObject read(String name) throws IOException, JSONException {
		return new JSONObject(Files.readString(data.resolve(name)));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- Read access for tests ----

	public AdServer ads() {
		return ads;
	}

	/** Kept reports: {user, poiType, poiId}. */
	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	public synchronized List<String> treatEmails() {
		return new ArrayList<>(treatEmails);
	}

	/** Every analytics event received, as the app sent it. */
	public synchronized List<JSONObject> analyticsEvents() {
		return new ArrayList<>(analytics);
	}

	/** Every review (four ratings) of a place: [{user, ratings}]. */
	public synchronized JSONArray ratings(int poiType, int poiId) throws JSONException {
		return reviews.ratings(poiType, poiId);
	}

	/** The lists of the session's user with their bookmarks: [{id, name, canDelete, isPublic, publishURL, bookmarks}]. */
	public synchronized JSONArray lists(String sessionId) throws JSONException {
		String user = sessions.get(sessionId);
		return user == null ? null : lists.lists(user);
	}

	/** Changes the latest release version that versionCheck reports. */
	public synchronized void setLatestVersion(int version) throws JSONException {
		release.put("latest_release_version", version);
	}

	/** Forgets every session, so the next request with an old id gets -42. */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			List<String> path = new ArrayList<>();
			for (String part : exchange.getRequestURI().getRawPath().split("/"))
				if (!part.isEmpty())
					path.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String host = exchange.getRequestHeaders().getFirst("Host");
			String origin = "http://" + (host != null ? host : "127.0.0.1:" + port());
			synchronized (this) {
				reply = route(exchange.getRequestMethod(), path, body, origin);
			}
		} catch (NumberFormatException | JSONException e) {
			reply = text("error");
		} catch (Exception e) {
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type());
		exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply status(String status) throws JSONException {
		return json(new JSONObject().put("status", status));
	}

	private static final Reply NOT_FOUND = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));

	/** A POST body: JSON text, or form fields (as the analytics sender posts them). */
	private static JSONObject parseBody(String body) throws JSONException {
		body = body.trim();
		if (body.startsWith("{"))
			return new JSONObject(body);
		JSONObject form = new JSONObject();
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String string(JSONObject o, String key) {
		String s = o.isNull(key) ? null : o.optString(key, null);
		return s == null || s.isEmpty() ? null : s;
	}

	private Reply file(String folder, String name) throws IOException {
		Path file = data.resolve(folder).resolve(name);
		if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(file))
			return NOT_FOUND;
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		return new Reply(200, type, Files.readAllBytes(file));
	}

	private Reply route(String method, List<String> path, String body, String origin) throws IOException, JSONException {
		int n = path.size();
		if (n == 0)
			return NOT_FOUND;
		if (n == 2 && (path.get(0).equals("assets") || path.get(0).equals("downloads")))
			return file(path.get(0), path.get(1));
		if (n == 2 && path.get(0).equals("lists")) {
			JSONObject list = lists.published(path.get(1));
			return list == null ? NOT_FOUND : json(list);
		}
		String key = path.get(0) + "/" + (n > 1 ? path.get(1) : "");
		boolean post = method.equals("POST");
		JSONObject in = post ? parseBody(body) : new JSONObject();
		long now = System.currentTimeMillis() / 1000;

		if (key.equals("clientauth/versionCheck") && n == 4) {
			Integer.parseInt(path.get(3));
			return json(new JSONObject().put("latest_release_version", release.getInt("latest_release_version"))
					.put("error_message_gr", release.getString("error_message_gr")).put("error_message_en", release.getString("error_message_en"))
					.put("autoupdate_url", origin + "/downloads/" + release.getString("file")));
		}
		if (key.equals("clientauth/login") && post)
			return json(login(in, now));
		if (key.equals("clientauth/getBranding") && n == 4)
			return json(branding(Long.parseLong(path.get(2)), origin));
		if (!SESSION_PATHS.contains(key) || post != POST_PATHS.contains(key))
			return NOT_FOUND;
		String user = sessions.get(post ? string(in, "sessionId") : n > 2 ? path.get(2) : "");
		if (user == null)
			return text("-42");

		switch (key + "/" + n) {
		case "clientauth/subscribeTreats/2": {
			String email = string(in, "email");
			if (email == null || !email.contains("@"))
				return status("fail");
			treatEmails.add(email);
			return status("ok");
		}
		case "spotlight/unviewed/3": {
			int count = 0;
			JSONArray videos = spotlight.getJSONArray("videos");
			for (int i = 0; i < videos.length(); i++)
				if (videos.getJSONObject(i).optBoolean("isFeatured")
						&& !viewedVideos.getOrDefault(user, Set.of()).contains(videos.getJSONObject(i).optString("id")))
					count++;
			return json(new JSONObject().put("unviewedCount", count));
		}
		case "spotlight/videos/4":
			return json(new JSONArray().put(new JSONObject().put("videos", videos(Integer.parseInt(path.get(3)), origin))));
		case "poi/nearby/7":
			return text(places.nearby(Integer.parseInt(path.get(3)), Double.parseDouble(path.get(4)), Double.parseDouble(path.get(5)), Integer.parseInt(path.get(6))));
		case "poi/search/7": {
			JSONArray found = places.search(path.get(3), Double.parseDouble(path.get(4)), Double.parseDouble(path.get(5)), Integer.parseInt(path.get(6)));
			return found == null ? text("false") : json(found);
		}
		case "poi/details/6": {
			JSONObject details = places.details(Integer.parseInt(path.get(3)), Integer.parseInt(path.get(4)), user, Integer.parseInt(path.get(5)));
			return details == null ? text("error") : json(details);
		}
		case "poi/likedTips/4":
			return json(reviews.liked(user, Integer.parseInt(path.get(3))));
		case "poi/reviews/6": {
			int type = Integer.parseInt(path.get(3)), id = Integer.parseInt(path.get(4));
			return places.find(type, id) == null ? text("null") : json(reviews.page(user, type, id, Integer.parseInt(path.get(5))));
		}
		case "poi/review/4": {
			JSONObject review = reviews.review(Integer.parseInt(path.get(3)));
			return review == null ? text("error") : json(review);
		}
		case "poi/report/2":
			reports.add(new JSONObject().put("user", user).put("poiType", in.getInt("poiType")).put("poiId", in.getInt("poiId")));
			return status("ok");
		case "poi/rate/2": {
			JSONArray r = in.getJSONArray("ratings");
			if (places.find(in.getInt("poiType"), in.getInt("poiId")) == null || r.length() != 4)
				return status("error");
			reviews.rate(user, in.getInt("poiType"), in.getInt("poiId"), new int[] {r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3)});
			return status("ok");
		}
		case "poi/tip/2":
			if (places.find(in.getInt("poiType"), in.getInt("poiId")) == null)
				return status("error");
			return status(reviews.tip(user, in.getInt("poiType"), in.getInt("poiId"), string(in, "tip")) ? "ok" : "fail");
		case "poi/like/2":
			return status(reviews.like(user, in.getInt("id"), in.getInt("status") == 1));
		case "social/getDisplayName/3":
			return json(new JSONObject().put("displayName", reviews.displayName(user) == null ? JSONObject.NULL : reviews.displayName(user)));
		case "social/setDisplayName/2":
			return status(reviews.setDisplayName(user, string(in, "name")) ? "success" : "fail");
		case "social/getBookmarks/5":
			return json(lists.changes(user, Long.parseLong(path.get(3)), Integer.parseInt(path.get(4))));
		case "social/getBookmarkDataUpdates/5":
			return json(lists.dataUpdates(user, Long.parseLong(path.get(3)), Integer.parseInt(path.get(4))));
		case "social/updateBookmarks/2": {
			JSONArray failing = lists.apply(user, in, now);
			return failing != null ? json(failed(failing)) : status("completed");
		}
		case "social/listPrivacy/2": {
			boolean makePublic = "1".equals(in.optString("setPublic"));
			JSONObject updates = in.optJSONObject("bookmarkUpdates");
			JSONArray failing = makePublic && updates != null ? lists.apply(user, updates, now) : null;
			if (failing != null)
				return json(failed(failing));
			String url = lists.publish(user, string(in, "listId"), makePublic, in.optLong("currentTime", now), now, origin);
			if (url == null)
				return json(new JSONObject().put("status", "failed").put("error", "unknownList"));
			JSONObject done = new JSONObject().put("status", "completed");
			return json(makePublic ? done.put("publishedURL", url) : done);
		}
		case "telenavistraffic/updateTrafficConditions/4":
			Integer.parseInt(path.get(3));
			return json(traffic());
		case "insight/spray/2": {
			JSONArray events = new JSONArray(in.optString("events", "[]"));
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				analytics.add(event);
				if (event.optInt("type") == 31 && !event.isNull("subtype"))
					viewedVideos.computeIfAbsent(user, u -> new HashSet<>()).add(event.optString("subtype"));
			}
			return text("ok");
		}
		default:
			return NOT_FOUND;
		}
	}

	/** The sign-in: idToken, when given, must be "token-" + email; lists and names belong to the e-mail, else the device. */
	private JSONObject login(JSONObject in, long now) throws JSONException {
		String device = string(in, "deviceId"), email = string(in, "email"), token = string(in, "idToken");
		if ((token != null && !token.equals("token-" + email)) || (device == null && email == null))
			return new JSONObject().put("error", "badCredentials");
		String user = email != null ? "email:" + email.toLowerCase() : "device:" + device;
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, user);
		lists.ensureUser(user, now);
		return new JSONObject().put("sessionId", sessionId);
	}

	private static JSONObject failed(JSONArray listIds) throws JSONException {
		return new JSONObject().put("status", "failed").put("error", "failedBookmarkUpdates").put("errorPayloadResponse",
				new JSONObject().put("errorMsg", "attemptToAddExistingListIds").put("failingParameters", listIds));
	}

	/** Every branded section (sections missing here are dropped by the app); assets only of sections changed since. */
	private JSONObject branding(long since, String origin) throws JSONException {
		JSONArray branded = new JSONArray(), badged = new JSONArray();
		JSONObject updated = new JSONObject();
		JSONArray sections = branding.getJSONArray("sections");
		for (int i = 0; i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i), assets = section.getJSONObject("assets"), changed = new JSONObject();
			boolean reserved = false, other = false;
			for (java.util.Iterator<String> it = assets.keys(); it.hasNext(); ) {
				String key = it.next(), value = assets.getString(key);
				boolean asset = !key.equals("tint") && !key.endsWith("JSONField");
				reserved |= asset && (key.equals("interstitial") || key.equals("header"));
				other |= asset && !key.equals("interstitial") && !key.equals("header");
				changed.put(key, asset ? origin + "/assets/" + value : value);
			}
			if (reserved)
				branded.put(section.getInt("id"));
			if (other)
				badged.put(section.getInt("id"));
			if (section.optLong("updated") >= since)
				updated.put(String.valueOf(section.getInt("id")), changed);
		}
		return new JSONObject().put("brandedSections", branded).put("badgedSections", badged).put("updatedAssets", updated);
	}

	/** The spotlight videos, Greek text for lang 0, file names made URLs on this server. */
	private JSONArray videos(int lang, String origin) throws JSONException {
		JSONArray videos = spotlight.getJSONArray("videos"), out = new JSONArray();
		for (int i = 0; i < videos.length(); i++) {
			JSONObject v = new JSONObject(videos.getJSONObject(i).toString());
			for (String key : new String[] {"title", "context", "description"})
				if (v.has(key + "_el")) {
					if (lang == 0)
						v.put(key, v.get(key + "_el"));
					v.remove(key + "_el");
				}
			for (String key : new String[] {"thumb", "streamHLS", "streamMPEG4"})
				v.put(key, origin + "/assets/" + v.getString(key));
			out.put(v);
		}
		return out;
	}

	/**
	 * Congestion 1 (free) to 3 (heavy) for each segment in the app's order: Athens rush hours on working days raise
	 * it, nights lower it, and each segment varies by its id every five minutes. Events and message from the data.
	 */
	private JSONObject traffic() throws JSONException {
		ZonedDateTime now = ZonedDateTime.now(Places.ATHENS);
		int minute = now.getHour() * 60 + now.getMinute();
		boolean workday = now.getDayOfWeek().getValue() <= 5;
		int base = minute < 360 ? 1 : workday && ((minute >= 450 && minute < 600) || (minute >= 840 && minute < 1050)) ? 3 : 2;
		long slot = System.currentTimeMillis() / 300000;
		JSONArray congestion = new JSONArray();
		for (String sid : segments)
			congestion.put(Math.max(1, Math.min(3, base - 1 + (int) Math.floorMod(sid.hashCode() * 31L + slot, 3L))));
		return new JSONObject().put("msg", traffic.isNull("msg") ? JSONObject.NULL : traffic.get("msg"))
				.put("congestion", congestion).put("events", traffic.getJSONArray("events"));
	}
}
