/*
 * Robolectric tests of the sync payload and of the reload from server data, run against the
 * ListsDatabase singleton directly. Inserting a list or a bookmark records a change row.
 * SyncPayloadBuilder.addChanges reads those rows into a JSON body and returns how many it added,
 * and reload parses a server batch into lists and bookmarks.
 */
package gr.quavevan.android.AthensBook.lists;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncPayloadTest {

	@Test
	public void newListAndBookmarkGoIntoThePushPayload() throws Exception {
		ListsDatabase database = ListsDatabase.getInstance(RuntimeEnvironment.getApplication());
		database.open();
		database.insertList(new List("list-1", "Dinner", 1, 0, null, 1000L));
		database.insertBookmark(new PoiRecord("list-1", 14, 7, "Taverna", "Plaka", "Adrianou 1", null,
				"Greek", "2100000000", null, 37.97, 23.73, "taverna"));

		JSONObject content = new JSONObject();
		// A null list id takes every pending change: one list addition plus one bookmark addition
		// gives 2.
		int added = SyncPayloadBuilder.addChanges(database, null, content);

		assertEquals(2, added);
		JSONArray lists = content.getJSONObject("lists").getJSONArray("additions");
		assertEquals("list-1", lists.getJSONObject(0).getString("id"));
		assertEquals("Dinner", lists.getJSONObject(0).getString("name"));
		JSONArray bookmarks = content.getJSONObject("bookmarks").getJSONObject("additions").getJSONArray("list-1");
		assertEquals(1, bookmarks.length());
	}

	@Test
	public void aListCreatedWithAPlaceInTheSameMillisecondSendsBoth() throws Exception {
		ListsDatabase database = ListsDatabase.getInstance(RuntimeEnvironment.getApplication());
		database.open();
		database.insertList(new List("list-2", "Brunch", 1, 0, null, 1000L));
		// Clearing all change rows leaves only the two inserted next, both stamped 5000, and both
		// are counted for list-2.
		database.deleteChanges(null, null);
		database.insertChange(5000L, "list-2", 4, -1, -1, null);
		database.insertChange(5000L, "list-2", 1, 14, 7, null);

		assertEquals(2, SyncPayloadBuilder.addChanges(database, "list-2", new JSONObject()));
	}

	@Test
	public void aServerBatchWithAnUnreadableBookmarkEntryStillAddsItsList() throws Exception {
		ListsDatabase database = ListsDatabase.getInstance(RuntimeEnvironment.getApplication());
		// The bookmarks part of this batch is malformed, with a number instead of an array and a
		// null deletion, yet the list in its lists part is still stored.
		database.reload(new JSONObject("{\"lists\": {\"additions\": [{\"id\": \"list-3\", \"name\": \"Coffee\", \"canDelete\": 1,"
				+ " \"isPublic\": 0, \"timestamp\": 1500000000}]},"
				+ " \"bookmarks\": {\"deletions\": {\"list-3\": null}, \"additions\": {\"list-3\": 7}}}"));

		assertEquals("Coffee", database.findList("list-3").getName());
	}
}
