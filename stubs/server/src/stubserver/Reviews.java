// Stand-in for the app's API server, not the real one: reviews (a user's four ratings of a place, kind 0) and
// tips (kind 1), likes, rating averages and the unique tip display names; seeded from data/reviews.json.
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Reviews {
	/** Timestamps as ReviewsListActivity parses them, in this JVM's (the device's) time zone. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final class Entry {
		int id, type, poiId, kind, seedLikes;
		String user, username;
		int[] ratings;
		String text;
		LocalDateTime time;
		final Set<String> likers = new HashSet<>();
	}

	private final List<Entry> entries = new ArrayList<>();
	private final Map<String, String> names = new HashMap<>();
	private int nextId;

	Reviews(JSONObject data) throws JSONException {
		JSONArray seeds = data.getJSONArray("entries");
		for (int i = 0; i < seeds.length(); i++) {
			JSONObject s = seeds.getJSONObject(i);
			Entry e = new Entry();
			e.id = s.getInt("id");
			e.type = s.getInt("poiType");
			e.poiId = s.getInt("poiId");
			e.kind = s.getInt("kind");
			e.username = s.getString("username");
			e.user = "seed:" + e.username;
			names.put(e.user, e.username);
			JSONArray r = s.optJSONArray("ratings");
			if (r != null)
				e.ratings = new int[] {r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3)};
			e.text = s.optString("text", null);
			e.time = LocalDateTime.parse(s.getString("timestamp"), TIME);
			e.seedLikes = s.optInt("likes");
			entries.add(e);
			nextId = Math.max(nextId, e.id + 1);
		}
	}

	private static String[] keys(int type) {
		return new String[] {"q", "e", "s", type == 17 ? "c" : "v"};
	}

	private static double round1(double d) {
		return Math.round(d * 10) / 10.0;
	}

	private static double mean(int[] r) {
		return round1((r[0] + r[1] + r[2] + r[3]) / 4.0);
	}

	private Entry review(String user, int type, int poiId) {
		for (Entry e : entries)
			if (e.kind == 0 && e.type == type && e.poiId == poiId && e.user.equals(user))
				return e;
		return null;
	}

	/** {quality, environment, service, value|crowd averages, overall, count}: the data's earlier ratings plus every review. */
	double[] summary(int type, int poiId, JSONObject seed) {
		String[] k = keys(type);
		int count = seed != null ? seed.optInt("count") : 0;
		double[] sum = new double[4];
		for (int i = 0; i < 4; i++)
			sum[i] = seed != null ? seed.optDouble(k[i], 0) * count : 0;
		for (Entry e : entries)
			if (e.kind == 0 && e.type == type && e.poiId == poiId) {
				for (int i = 0; i < 4; i++)
					sum[i] += e.ratings[i];
				count++;
			}
		double[] s = new double[6];
		for (int i = 0; i < 4; i++)
			s[i] = count == 0 ? 0 : round1(sum[i] / count);
		s[4] = round1((s[0] + s[1] + s[2] + s[3]) / 4);
		s[5] = count;
		return s;
	}

	void addSummary(JSONObject details, int type, int poiId, JSONObject seed) throws JSONException {
		double[] s = summary(type, poiId, seed);
		String[] names = {"qualityRatingAvg", "envRatingAvg", "serviceRatingAvg", type == 17 ? "crowdRatingAvg" : "valueRatingAvg"};
		for (int i = 0; i < 4; i++)
			details.put(names[i], s[i]);
		details.put("overallRating", s[4]);
		details.put("totalRatingCount", (int) s[5]);
		int reviews = 0, tips = 0;
		for (Entry e : entries)
			if (e.type == type && e.poiId == poiId) {
				if (e.kind == 0) reviews++; else tips++;
			}
		details.put("reviewCount", reviews);
		details.put("tipCount", tips);
	}

	/** The user's own ratings as {"qRating","eRating","sRating","vRating"|"cRating"}, or null. */
	JSONObject ownRatings(String user, int type, int poiId) throws JSONException {
		Entry e = review(user, type, poiId);
		if (e == null)
			return null;
		String[] k = keys(type);
		JSONObject r = new JSONObject();
		for (int i = 0; i < 4; i++)
			r.put(k[i] + "Rating", e.ratings[i]);
		return r;
	}

	/** Stores or replaces the user's review of the place. */
	void rate(String user, int type, int poiId, int[] ratings) {
		Entry e = review(user, type, poiId);
		if (e == null) {
			e = new Entry();
			e.id = nextId++;
			e.type = type;
			e.poiId = poiId;
			e.user = user;
			entries.add(e);
		}
		for (int i = 0; i < 4; i++)
			ratings[i] = Math.max(0, Math.min(5, ratings[i]));
		e.ratings = ratings;
		e.time = LocalDateTime.now();
	}

	/** Adds a tip; false when the text is empty or the user has no display name yet. */
	boolean tip(String user, int type, int poiId, String text) {
		if (text == null || text.trim().isEmpty() || names.get(user) == null)
			return false;
		Entry e = new Entry();
		e.id = nextId++;
		e.type = type;
		e.poiId = poiId;
		e.kind = 1;
		e.user = user;
		e.text = text.trim();
		e.time = LocalDateTime.now();
		entries.add(e);
		return true;
	}

	/** "ok", "own" (a user can't like their own entry) or "error" (unknown id). */
	String like(String user, int id, boolean like) {
		for (Entry e : entries)
			if (e.id == id) {
				if (e.user.equals(user))
					return "own";
				if (like) e.likers.add(user); else e.likers.remove(user);
				return "ok";
			}
		return "error";
	}

	/** At most 20 reviews and tips of the place from offset, newest first, as ReviewsListActivity reads them. */
	JSONArray page(String user, int type, int poiId, int offset) throws JSONException {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries)
			if (e.type == type && e.poiId == poiId)
				list.add(e);
		list.sort(Comparator.comparing((Entry e) -> e.time).thenComparingInt(e -> e.id).reversed());
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, offset); i < list.size() && i < offset + 20; i++) {
			Entry e = list.get(i);
			Entry rated = e.kind == 0 ? e : review(e.user, type, poiId);
			JSONObject o = new JSONObject();
			o.put("id", e.id);
			o.put("type", e.kind);
			o.put("text", e.text);
			if (rated != null)
				o.put("rating", mean(rated.ratings));
			o.put("username", names.get(e.user));
			o.put("timestamp", TIME.format(e.time));
			o.put("likescount", e.seedLikes + e.likers.size());
			o.put("likestatus", e.likers.contains(user) ? 1 : 0);
			o.put("own", e.user.equals(user) ? 1 : 0);
			page.put(o);
		}
		return page;
	}

	/** {"review":{q,e,s,v|c,text}} for ReviewDetailActivity, or null for an unknown id. */
	JSONObject review(int id) throws JSONException {
		for (Entry e : entries)
			if (e.id == id) {
				JSONObject r = new JSONObject().put("text", e.text);
				Entry rated = e.kind == 0 ? e : review(e.user, e.type, e.poiId);
				String[] k = keys(e.type);
				for (int i = 0; rated != null && i < 4; i++)
					r.put(k[i], rated.ratings[i]);
				return new JSONObject().put("review", r);
			}
		return null;
	}

	/** Ids of the reviews and tips of places of this type that the user likes. */
	JSONArray liked(String user, int type) {
		JSONArray ids = new JSONArray();
		for (Entry e : entries)
			if (e.type == type && e.likers.contains(user))
				ids.put(e.id);
		return ids;
	}

	String displayName(String user) {
		return names.get(user);
	}

	/** Sets the user's display name; false when empty or another user has it (case-insensitive). */
	boolean setDisplayName(String user, String name) {
		name = name == null ? "" : name.trim();
		if (name.isEmpty())
			return false;
		for (Map.Entry<String, String> e : names.entrySet())
			if (!e.getKey().equals(user) && e.getValue().equalsIgnoreCase(name))
				return false;
		names.put(user, name);
		return true;
	}

	/** Every review of the place as {user, ratings:[4]} (for tests). */
	JSONArray ratings(int type, int poiId) throws JSONException {
		JSONArray a = new JSONArray();
		for (Entry e : entries)
			if (e.kind == 0 && e.type == type && e.poiId == poiId)
				a.put(new JSONObject().put("user", e.user).put("ratings", new JSONArray(e.ratings)));
		return a;
	}
}
