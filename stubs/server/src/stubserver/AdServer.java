// Stand-in for the ad server and its media host (gr.quavevan.android.geoads), not the real ones: answers
// /servepromo/getMeta/3/... with an ad of stubs/server/data/geoads/ads.json for the requested zones and location,
// keeps /servepromo/registerClick/3/... clicks, and serves the banners and header images under /geoads/assets/.
// ApiServer mounts it on its own port.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
	private final Path assets;
	private final JSONArray ads;
	private final Map<String, Integer> served = new HashMap<>();
	private final List<JSONObject> clicks = new ArrayList<>();

	AdServer(Path dataDir) throws IOException, JSONException {
		assets = dataDir.resolve("geoads/assets");
		ads = new JSONObject(Files.readString(dataDir.resolve("geoads/ads.json"))).getJSONArray("ads");
	}

	/** Kept clicks: {adId, zone, lat, lon, device}. */
	public synchronized List<JSONObject> clicks() {
		return new ArrayList<>(clicks);
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			// Split the raw path first: "+" joins the zones and must not turn into a space.
			List<String> path = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getRawPath().substring(1).split("/")));
			String host = exchange.getRequestHeaders().getFirst("Host");
			Object reply = reply(path, "http://" + host);
			if (reply instanceof byte[]) {
				type = path.get(path.size() - 1).endsWith(".html") ? "text/html; charset=utf-8" : "image/png";
				body = (byte[]) reply;
			} else {
				body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
			}
			if (reply == null) {
				status = 404;
				type = "text/plain; charset=utf-8";
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException | JSONException e) {
			status = 400;
			type = "text/plain; charset=utf-8";
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized Object reply(List<String> path, String origin) throws IOException, JSONException {
		if (path.size() == 3 && path.get(0).equals("geoads") && path.get(1).equals("assets")) {
			Path file = assets.resolve(path.get(2));
			return path.get(2).startsWith(".") || !Files.isRegularFile(file) ? null : Files.readAllBytes(file);
		}
		if (path.size() < 8 || !path.get(0).equals("servepromo") || !path.get(2).equals("3"))
			return null;
		if (path.get(1).equals("getMeta")) {
			// .../getMeta/3/<zone+zone...>/<lat>/<lon>/<adZone>/...
			JSONObject ad = choose(Arrays.asList(path.get(3).split("\\+")), Double.parseDouble(path.get(4)), Double.parseDouble(path.get(5)));
			return ad == null ? null : new JSONObject().put("adId", ad.getInt("id"))
					.put("linkURL", ad.getString("link").replace("{origin}", origin))
					.put("imgURL", (ad.getString("image").contains("://") ? "" : origin + "/geoads/assets/") + ad.getString("image"));
		}
		if (path.get(1).equals("registerClick")) {
			// .../registerClick/3/<adZone>/<adId>/<lat>/<lon>/<version>/<w>/<h>/Android/<model>/<model>/<conn>/<lat0|1>/<device>/...
			int adId = Integer.parseInt(path.get(4));
			if (find(adId) == null)
				return null;
			clicks.add(new JSONObject().put("adId", adId).put("zone", URLDecoder.decode(path.get(3), StandardCharsets.UTF_8))
					.put("lat", Double.parseDouble(path.get(5))).put("lon", Double.parseDouble(path.get(6))).put("device", path.get(15)));
			return new JSONObject().put("status", "ok");
		}
		return null;
	}

	/**
	 * The ads of the requested zones, else of the default zone "0". Of these, the ones whose area holds the location
	 * (0/0 is none) come before those without an area; the others are out. Each turns in order.
	 */
	private JSONObject choose(List<String> zones, double lat, double lon) throws JSONException {
		List<JSONObject> local = new ArrayList<>(), general = new ArrayList<>();
		for (List<String> wanted : List.of(zones, List.of("0"))) {
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i), area = ad.optJSONObject("area");
				if (!intersects(ad.getJSONArray("zones"), wanted))
					continue;
				if (area == null)
					general.add(ad);
				else if ((lat != 0 || lon != 0) && Places.distance(lat, lon, area.getDouble("lat"), area.getDouble("lon")) <= area.getDouble("radius"))
					local.add(ad);
			}
			if (!local.isEmpty() || !general.isEmpty())
				break;
		}
		List<JSONObject> pick = local.isEmpty() ? general : local;
		if (pick.isEmpty())
			return null;
		String key = String.join("+", zones);
		int turn = served.merge(key, 1, Integer::sum) - 1;
		return pick.get(turn % pick.size());
	}

	private static boolean intersects(JSONArray zones, List<String> wanted) throws JSONException {
		for (int i = 0; i < zones.length(); i++)
			if (wanted.contains(zones.getString(i)))
				return true;
		return false;
	}

	private JSONObject find(int id) throws JSONException {
		for (int i = 0; i < ads.length(); i++)
			if (ads.getJSONObject(i).getInt("id") == id)
				return ads.getJSONObject(i);
		return null;
	}
}
