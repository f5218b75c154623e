// Stand-in for the app's API server, not the real one: the places of every category from data/places.json,
// with distances, opening hours, list rows, search rows, details and bookmark records in the shapes the app reads.
package stubserver;

import java.text.Normalizer;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Places {
	static final ZoneId ATHENS = ZoneId.of("Europe/Athens");
	/** Keys of a place that are not list-row fields. */
	private static final Set<String> HIDDEN = Set.of("hours", "details", "seedRatings", "awards", "awards15", "updated");

	final Map<Integer, List<JSONObject>> byType = new LinkedHashMap<>();
	private final JSONObject messages;
	private final JSONObject el;
	private final Reviews reviews;

	Places(JSONObject data, Reviews reviews) throws JSONException {
		this.reviews = reviews;
		messages = data.optJSONObject("messages") != null ? data.getJSONObject("messages") : new JSONObject();
		el = data.getJSONObject("el");
		JSONObject places = data.getJSONObject("places");
		for (Iterator<String> it = places.keys(); it.hasNext(); ) {
			String type = it.next();
			JSONArray array = places.getJSONArray(type);
			List<JSONObject> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				list.add(array.getJSONObject(i));
			byType.put(Integer.valueOf(type), list);
		}
	}

	JSONObject find(int type, int id) {
		for (JSONObject p : byType.getOrDefault(type, List.of()))
			if (p.optInt("id") == id)
				return p;
		return null;
	}

	/** lang 0 is Greek, 1 English (SBPrefs.getSelectedPoiLang); "Ermou 24" becomes "Ερμού 24". */
	String local(String value, int lang) {
		if (value == null || lang != 0)
			return value;
		if (el.has(value))
			return el.optString(value);
		int space = value.lastIndexOf(' ');
		if (space > 0 && space + 1 < value.length() && Character.isDigit(value.charAt(space + 1)) && el.has(value.substring(0, space)))
			return el.optString(value.substring(0, space)) + value.substring(space);
		return value;
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static int seconds(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
	}

	private static boolean closedOn(JSONObject hours, int day) {
		JSONArray days = hours.optJSONArray("closedOn");
		for (int i = 0; days != null && i < days.length(); i++)
			if (days.optInt(i) == day)
				return true;
		return false;
	}

	/** Open now in Athens, by the place's daily ranges (a close before the open runs past midnight); null without hours. */
	static Boolean openNow(JSONObject place) throws JSONException {
		JSONObject h = place.optJSONObject("hours");
		if (h == null)
			return null;
		ZonedDateTime now = ZonedDateTime.now(ATHENS);
		int day = now.getDayOfWeek().getValue(), yesterday = day == 1 ? 7 : day - 1, t = now.toLocalTime().toSecondOfDay();
		for (int i = 1; i <= 2; i++) {
			if (!h.has("open" + i))
				continue;
			int open = seconds(h.getString("open" + i)), close = seconds(h.getString("close" + i));
			boolean in = close > open ? open <= t && t < close && !closedOn(h, day)
					: (t >= open && !closedOn(h, day)) || (t < close && !closedOn(h, yesterday));
			if (in)
				return true;
		}
		return false;
	}

	/** The row a list cell reads: the place's own fields, localized, with distance and the live fields. */
	JSONObject row(int type, JSONObject p, double lat, double lon, int lang) throws JSONException {
		JSONObject row = new JSONObject();
		for (Iterator<String> it = p.keys(); it.hasNext(); ) {
			String key = it.next();
			if (!HIDDEN.contains(key))
				row.put(key, p.get(key));
		}
		for (String key : new String[] {"name", "street", "area", "type"})
			if (p.has(key))
				row.put(key, local(p.getString(key), lang));
		row.put("distance", Math.round(distance(lat, lon, p.getDouble("lat"), p.getDouble("long"))));
		Boolean open = openNow(p);
		if (type == 2)
			row.put("isOpen", open == null ? 2 : open ? 1 : 0);
		if (type == 12 || type == 13)
			row.put("opennow", Boolean.TRUE.equals(open) ? 1 : 0);
		if (type == 14 || type == 17) {
			double[] s = reviews.summary(type, p.getInt("id"), p.optJSONObject("seedRatings"));
			row.put("overallRating", s[4]);
			row.put("totalRatingCount", (int) s[5]);
		}
		return row;
	}

	/** Reply body of /poi/nearby: rows within 5 km by distance (pharmacies open only, gas not closed), "false" or "error". */
	String nearby(int type, double lat, double lon, int lang) throws JSONException {
		List<JSONObject> places = byType.get(type);
		if (places == null)
			return "error";
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject p : places) {
			JSONObject row = row(type, p, lat, lon, lang);
			if (row.getDouble("distance") > 5000
					|| (type == 1 && !Boolean.TRUE.equals(openNow(p)))
					|| (type == 2 && row.getInt("isOpen") == 0))
				continue;
			rows.add(row);
		}
		if (rows.isEmpty())
			return "false";
		rows.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		JSONArray array = new JSONArray(rows);
		JSONObject message = messages.optJSONObject(String.valueOf(type));
		if (message != null && message.optInt("sev") != 0)
			return new JSONArray().put(message).put(array).toString();
		return array.toString();
	}

	/** metadata, metadata2, metadata3 of a search row or a bookmark, as SearchActivity and UiUtils.toJson pair them. */
	private String[] meta(int type, JSONObject p, int lang) {
		switch (type) {
		case 14: return new String[] {local(p.optString("type"), lang), p.optString("delivery"), p.optString("pricerange")};
		case 17: return new String[] {local(p.optString("type"), lang), p.optString("outdoor_area"), p.optString("hasfood")};
		case 2: case 4: case 16: return new String[] {p.optString("brand"), p.optString("brandId"), null};
		case 30: return new String[] {local(p.optString("type"), lang), null, null};
		default: return new String[3];
		}
	}

	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replace('ς', 'σ').trim();
	}

	/** Places of every type whose name (English or Greek) contains the keyword, case- and accent-insensitive; null for none. */
	JSONArray search(String keyword, double lat, double lon, int lang) throws JSONException {
		String k = fold(keyword);
		if (k.isEmpty())
			return null;
		JSONArray results = new JSONArray();
		for (Map.Entry<Integer, List<JSONObject>> e : byType.entrySet()) {
			int type = e.getKey();
			for (JSONObject p : e.getValue()) {
				String name = p.has("name") ? p.getString("name") : p.getString("brand");
				int weight = 0;
				for (String n : new String[] {fold(name), fold(local(name, 0))})
					weight = Math.max(weight, n.equals(k) ? 3 : n.startsWith(k) ? 2 : n.contains(k) ? 1 : 0);
				if (weight == 0)
					continue;
				JSONObject row = row(type, p, lat, lon, lang);
				String[] meta = meta(type, p, lang);
				JSONObject r = new JSONObject();
				r.put("kind", type);
				r.put("itemId", p.getInt("id"));
				r.put("id", p.getInt("id"));
				r.put("name", local(name, lang));
				r.put("street", row.opt("street"));
				r.put("area", row.opt("area"));
				r.put("tel", p.opt("telephone"));
				r.put("slug", p.opt("slug"));
				r.put("lat", p.getDouble("lat"));
				r.put("long", p.getDouble("long"));
				r.put("distance", row.get("distance"));
				r.put("weight", weight);
				r.put("rating", (int) Math.round(row.optDouble("overallRating", p.optDouble("rating", 0))));
				r.put("metadata", meta[0]);
				r.put("metadata2", meta[1]);
				r.put("metadata3", meta[2]);
				results.put(r);
			}
		}
		return results.length() == 0 ? null : results;
	}

	/** The details JSON the details screens read, or null for an unknown place. */
	JSONObject details(int type, int id, String user, int lang) throws JSONException {
		JSONObject p = find(type, id);
		if (p == null)
			return null;
		JSONObject details = row(type, p, p.getDouble("lat"), p.getDouble("long"), lang);
		details.remove("distance");
		JSONObject own = p.optJSONObject("details");
		for (Iterator<String> it = own != null ? own.keys() : List.<String>of().iterator(); it.hasNext(); ) {
			String key = it.next();
			details.put(key, own.get(key));
		}
		if (type == 14 || type == 17)
			reviews.addSummary(details, type, id, p.optJSONObject("seedRatings"));
		JSONObject reply = new JSONObject().put("details", details);
		reply.put("ratings", reviews.ownRatings(user, type, id));
		JSONObject h = p.optJSONObject("hours");
		if (h != null) {
			JSONObject hours = new JSONObject().put("isOpen", Boolean.TRUE.equals(openNow(p)));
			// a place closed today gives no ranges, and the screens say it is closed
			for (String key : closedOn(h, ZonedDateTime.now(ATHENS).getDayOfWeek().getValue()) ? new String[0] : new String[] {"open1", "close1", "open2", "close2"})
				hours.put(key, "24:00:00".equals(h.opt(key)) ? "23:59:59" : h.opt(key));
			reply.put("hours", hours);
		}
		reply.put("awards", p.opt("awards"));
		reply.put("awards15", p.opt("awards15"));
		return reply;
	}

	/** A bookmark's data as ListDatabaseHelper stores it (getBookmarks additions, getBookmarkDataUpdates). */
	JSONObject record(int type, JSONObject p, int lang) throws JSONException {
		String[] meta = meta(type, p, lang);
		JSONObject r = new JSONObject();
		r.put("poiCat", type);
		r.put("poiId", p.getInt("id"));
		r.put("name", local(p.has("name") ? p.getString("name") : p.getString("brand"), lang));
		r.put("area", local(p.optString("area", null), lang));
		r.put("street", local(p.optString("street", null), lang));
		r.put("telephone", p.opt("telephone"));
		r.put("type", meta[0]);
		r.put("metadata2", meta[1]);
		r.put("metadata3", meta[2]);
		r.put("lat", p.getDouble("lat"));
		r.put("lon", p.getDouble("long"));
		r.put("slug", p.opt("slug"));
		return r;
	}
}
