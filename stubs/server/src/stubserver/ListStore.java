// Stand-in for the app's API server, not the real one: each user's lists and bookmarks, changed by the pushes
// ListSync sends (/social/updateBookmarks, /social/listPrivacy) and returned by the date they reached the server.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListStore {
	/** Times: the change's own time as the client stamped it, and "at" = when it reached the server; seconds. */
	private static final class UserList {
		String id, owner, name, url;
		int canDelete = 1;
		boolean isPublic;
		long created, createdAt, renamed, renamedAt, published, publishedAt, deleted = -1, deletedAt;
		/** "poiCat:poiId" -> {poiCat, poiId, time, at}; removed keeps the deletions. */
		final Map<String, long[]> marks = new LinkedHashMap<>(), removed = new LinkedHashMap<>();
	}

	private final Places places;
	private final Map<String, UserList> all = new HashMap<>();
	private final Map<String, List<UserList>> byUser = new HashMap<>();

	ListStore(Places places) {
		this.places = places;
	}

	/** A new user gets the undeletable "My Favourites" list. */
	void ensureUser(String user, long now) {
		if (byUser.containsKey(user))
			return;
		byUser.put(user, new ArrayList<>());
		UserList favourites = add(user, UUID.randomUUID().toString(), "My Favourites", now, now);
		favourites.canDelete = 0;
	}

	private UserList add(String user, String id, String name, long time, long now) {
		UserList l = new UserList();
		l.id = id;
		l.owner = user;
		l.name = name;
		l.created = time;
		l.createdAt = now;
		all.put(id, l);
		byUser.get(user).add(l);
		return l;
	}

	private UserList live(String user, String id) {
		UserList l = id == null ? null : all.get(id);
		return l != null && l.owner.equals(user) && l.deleted < 0 ? l : null;
	}

	/**
	 * Applies a change payload as SyncPayloadBuilder builds it. Returns the list ids that already exist (nothing is
	 * applied then), or null when applied.
	 */
	JSONArray apply(String user, JSONObject changes, long now) throws JSONException {
		JSONObject lists = changes.optJSONObject("lists"), marks = changes.optJSONObject("bookmarks");
		JSONArray additions = lists != null ? lists.optJSONArray("additions") : null;
		JSONArray failing = new JSONArray();
		for (int i = 0; additions != null && i < additions.length(); i++)
			if (all.containsKey(additions.getJSONObject(i).getString("id")))
				failing.put(additions.getJSONObject(i).getString("id"));
		if (failing.length() > 0)
			return failing;
		for (int i = 0; additions != null && i < additions.length(); i++) {
			JSONObject a = additions.getJSONObject(i);
			add(user, a.getString("id"), a.optString("name"), a.optLong("timestamp", now), now);
		}
		for (String kind : new String[] {"additions", "deletions"}) {
			JSONObject byList = marks != null ? marks.optJSONObject(kind) : null;
			for (String listId : keys(byList)) {
				UserList l = live(user, listId);
				JSONArray items = byList.optJSONArray(listId);
				for (int i = 0; l != null && items != null && i < items.length(); i++) {
					JSONObject m = items.getJSONObject(i);
					int cat = m.getInt("poiCat"), poi = m.getInt("poiId");
					long time = m.optLong("timestamp", now);
					String key = cat + ":" + poi;
					long[] current = l.marks.get(key);
					if (kind.equals("additions") && places.find(cat, poi) != null && (current == null || current[2] <= time)) {
						l.marks.put(key, new long[] {cat, poi, time, now});
						l.removed.remove(key);
					} else if (kind.equals("deletions") && current != null && current[2] <= time) {
						l.marks.remove(key);
						l.removed.put(key, new long[] {cat, poi, time, now});
					}
				}
			}
		}
		JSONArray renames = lists != null ? lists.optJSONArray("renames") : null;
		for (int i = 0; renames != null && i < renames.length(); i++) {
			JSONObject r = renames.getJSONObject(i);
			UserList l = live(user, r.optString("id", null));
			long time = r.optLong("timestamp", now);
			if (l != null && l.canDelete == 1 && l.renamed <= time) {
				l.name = r.optString("name", l.name);
				l.renamed = time;
				l.renamedAt = now;
			}
		}
		JSONArray deletions = lists != null ? lists.optJSONArray("deletions") : null;
		for (int i = 0; deletions != null && i < deletions.length(); i++) {
			JSONObject d = deletions.getJSONObject(i);
			UserList l = live(user, d.optString("id", null));
			if (l != null && l.canDelete == 1) {
				l.deleted = d.optLong("timestamp", now);
				l.deletedAt = now;
			}
		}
		return null;
	}

	/** Publishes or hides a list of the user; the URL ("" when made private), or null for an unknown list. */
	String publish(String user, String listId, boolean isPublic, long time, long now, String origin) {
		UserList l = live(user, listId);
		if (l == null)
			return null;
		l.isPublic = isPublic;
		l.url = isPublic ? origin + "/lists/" + l.id : null;
		l.published = time;
		l.publishedAt = now;
		return isPublic ? l.url : "";
	}

	/** The reply of /social/getBookmarks: every change that reached the server at or after since (seconds). */
	JSONObject changes(String user, long since, int lang) throws JSONException {
		JSONArray added = new JSONArray(), deleted = new JSONArray(), renamed = new JSONArray(), published = new JSONArray();
		JSONObject marksAdded = new JSONObject(), marksDeleted = new JSONObject();
		for (UserList l : byUser.getOrDefault(user, List.of())) {
			if (l.deleted >= 0) {
				if (l.deletedAt >= since)
					deleted.put(new JSONObject().put("id", l.id).put("timestamp", l.deleted));
				continue;
			}
			if (l.createdAt >= since)
				added.put(new JSONObject().put("id", l.id).put("name", l.name).put("canDelete", l.canDelete)
						.put("isPublic", l.isPublic ? 1 : 0).put("publishURL", l.url).put("timestamp", l.created));
			if (l.renamed > 0 && l.renamedAt >= since)
				renamed.put(new JSONObject().put("id", l.id).put("name", l.name).put("timestamp", l.renamed));
			if (l.published > 0 && l.publishedAt >= since)
				published.put(new JSONObject().put("id", l.id).put("isPublic", l.isPublic ? 1 : 0).put("publishURL", l.url).put("timestamp", l.published));
			for (long[] m : l.marks.values())
				if (m[3] >= since)
					append(marksAdded, l.id, places.record((int) m[0], places.find((int) m[0], (int) m[1]), lang).put("timestamp", m[2]));
			for (long[] m : l.removed.values())
				if (m[3] >= since)
					append(marksDeleted, l.id, new JSONObject().put("poiCat", m[0]).put("poiId", m[1]).put("timestamp", m[2]));
		}
		JSONObject lists = new JSONObject().put("additions", added).put("deletions", deleted).put("renames", renamed).put("publishes", published);
		return new JSONObject().put("lists", lists).put("bookmarks", new JSONObject().put("additions", marksAdded).put("deletions", marksDeleted));
	}

	/** The reply of /social/getBookmarkDataUpdates: the data of every place the user keeps, changed at or after since. */
	JSONObject dataUpdates(String user, long since, int lang) throws JSONException {
		Map<String, JSONObject> data = new LinkedHashMap<>();
		for (UserList l : byUser.getOrDefault(user, List.of()))
			for (long[] m : l.deleted < 0 ? l.marks.values() : List.<long[]>of()) {
				JSONObject p = places.find((int) m[0], (int) m[1]);
				if (p.optLong("updated", 0) >= since)
					data.put(m[0] + ":" + m[1], places.record((int) m[0], p, lang));
			}
		return new JSONObject().put("data", new JSONArray(data.values()));
	}

	/** A published list, for GET /lists/<id>; null when unknown or private. */
	JSONObject published(String listId) throws JSONException {
		UserList l = all.get(listId);
		return l == null || l.deleted >= 0 || !l.isPublic ? null : describe(l, 1);
	}

	/** The user's lists with their bookmarks (for tests). */
	JSONArray lists(String user) throws JSONException {
		JSONArray a = new JSONArray();
		for (UserList l : byUser.getOrDefault(user, List.of()))
			if (l.deleted < 0)
				a.put(describe(l, 1));
		return a;
	}

	private JSONObject describe(UserList l, int lang) throws JSONException {
		JSONArray marks = new JSONArray();
		for (long[] m : l.marks.values())
			marks.put(places.record((int) m[0], places.find((int) m[0], (int) m[1]), lang));
		return new JSONObject().put("id", l.id).put("name", l.name).put("canDelete", l.canDelete)
				.put("isPublic", l.isPublic ? 1 : 0).put("publishURL", l.url).put("bookmarks", marks);
	}

	private static void append(JSONObject byList, String listId, JSONObject item) throws JSONException {
		if (!byList.has(listId))
			byList.put(listId, new JSONArray());
		byList.getJSONArray(listId).put(item);
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		for (java.util.Iterator<String> it = o != null ? o.keys() : List.<String>of().iterator(); it.hasNext(); )
			keys.add(it.next());
		return keys;
	}
}
