/*
 * Turns pending change rows from ListsDatabase into the JSON the server expects. addChanges first
 * resolves the changes of every changed list, or of one given list, inside a transaction, then
 * reads list-level and bookmark-level changes and writes them under "lists" and "bookmarks" in the
 * caller's object. It returns the number of entries written, and callers use that number to decide
 * whether to send anything. The database is kept in a static field that each addChanges call
 * overwrites and the private helpers read.
 */
package gr.quavevan.android.AthensBook.lists;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPayloadBuilder {
	
	/**
	 * Overwritten on every addChanges call; addListChanges reads it through findList.
	 */
	private static ListsDatabase database;

	public static int addChanges(ListsDatabase database, String listUUId, JSONObject content) {
		// A null listUUId means every changed list; otherwise only that one list is handled.
		boolean addAllLists = listUUId == null;
		SyncPayloadBuilder.database = database;
		SyncPayloadBuilder.database.open();
		SyncPayloadBuilder.database.beginTransaction();
		// Runs here and again after resolving, so rows that resolveChanges finishes are also
		// dropped before the payload is read.
		SyncPayloadBuilder.database.deleteFinishedChanges();
		java.util.List<String> changedListUUIds;
		
		if (addAllLists) {
			changedListUUIds = SyncPayloadBuilder.database.getChangedListUUIds();
			
			// No changed lists: ends the transaction without marking it successful and returns 0.
			if (changedListUUIds == null) {
				SyncPayloadBuilder.database.endTransaction();
				return 0;
			}
			
		} else {
			changedListUUIds = new ArrayList<String>();
			changedListUUIds.add(listUUId);
		}
		
		try {
			for (String uuid: changedListUUIds) {
				SyncPayloadBuilder.database.resolveChanges(uuid);	
			}
			
			SyncPayloadBuilder.database.deleteFinishedChanges();
			SyncPayloadBuilder.database.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
			
		} finally {
			SyncPayloadBuilder.database.endTransaction();
		}
		
		java.util.List<ListSnapshot> allListChanges;
		java.util.List<ListSnapshot> allBookmarkChanges;
		
		if (addAllLists) {
			// These reads happen after the transaction has ended.
			allListChanges = SyncPayloadBuilder.database.getAllPublishChanges();
			allBookmarkChanges = SyncPayloadBuilder.database.getAllBookmarkChanges();

		} else {
			allListChanges = SyncPayloadBuilder.database.getPublishChanges(listUUId);
			allBookmarkChanges = SyncPayloadBuilder.database.getBookmarkChanges(listUUId);
		}

		// If only one list is null, its helper returns 0 and adds no key.
		if (allListChanges == null && allBookmarkChanges == null)
			return 0;
		
		return addAllChanges(content, allListChanges, allBookmarkChanges);
	}
	
	/**
	 * Sums the two helpers' counts; for example, 2 list entries plus 3 bookmark entries returns 5.
	 */
	private static int addAllChanges(JSONObject content, java.util.List<ListSnapshot> allListChanges, java.util.List<ListSnapshot> allBookmarkChanges) {
		int changesAdded = 0;
		changesAdded += addListChanges(content, allListChanges);
		changesAdded += addBookmarkChanges(content, allBookmarkChanges);
		
		return changesAdded;
	}
	
	/**
	 * Additions and renames look up the list as it is now and send its id and current name.
	 * Deletions send only the change's id. An action's key is created before any entry is added,
	 * so an empty array can appear while the count stays 0.
	 */
	private static int addListChanges(JSONObject content, java.util.List<ListSnapshot> allListChanges) {
		int changesAdded = 0;
		
		if (allListChanges == null)
			return changesAdded;
		
		try {
			JSONObject listChanges = new JSONObject();
			for (ListSnapshot listChange: allListChanges) {
				// The action id gives the change kind here: 4 addition, 5 deletion, 6 rename. Any
				// other value is skipped.
				if (listChange.getActionId() == 4) { //addition
					if (!listChanges.has("additions"))
						listChanges.put("additions", new JSONArray());
					
					List list = database.findList(listChange.getListId());
					if (list != null && list.getListId() != null) {
						JSONObject listInfo = listInfoToJson(list, listChange.getTimestamp());
						if (listInfo != null) {
							listChanges.getJSONArray("additions").put(listInfo);
							changesAdded++;
						}
					}
					
				} else if (listChange.getActionId() == 5) { //deletion
					if (!listChanges.has("deletions"))
						listChanges.put("deletions", new JSONArray());

					if (listChange.getListId() != null) {
						try {
							JSONObject deletion = new JSONObject();
							deletion.put("id", listChange.getListId());
							// Converts milliseconds to whole seconds by truncating; for example,
							// 1500 ms becomes 1.
							deletion.put("timestamp", TimeUnit.MILLISECONDS.toSeconds(listChange.getTimestamp()));
							
							listChanges.getJSONArray("deletions").put(deletion);						
							changesAdded++;
							
						} catch (JSONException e) {}
					}
					
					
				} else if (listChange.getActionId() == 6) { //name change
					if (!listChanges.has("renames"))
						listChanges.put("renames", new JSONArray());
					
					List list = database.findList(listChange.getListId());
					if (list != null && list.getListId() != null) {
						JSONObject listInfo = listInfoToJson(list, listChange.getTimestamp());
						if (listInfo != null) {
							listChanges.getJSONArray("renames").put(listInfo);
							changesAdded++;
						}
					}
				}
			}
			
			// Written even when empty. A JSONException anywhere in the loop drops the whole
			// "lists" key, but the count reached so far is still returned.
			content.put("lists", listChanges);
		} catch (JSONException e) {}
		
		return changesAdded;
	}
	
	
	/**
	 * Groups bookmark changes by list id. Action 1 goes under "additions" and action 2 under
	 * "deletions", and other actions are skipped. For example, two additions to L1 and one
	 * deletion from L2 give additions.L1 with 2 items and deletions.L2 with 1, for a count of 3.
	 */
	private static int addBookmarkChanges(JSONObject content, java.util.List<ListSnapshot> allBookmarkChanges) {
		int changesAdded = 0;

		if (allBookmarkChanges == null)
			return changesAdded;
		
		try {
			JSONObject bookmarkChanges = new JSONObject();
			for (ListSnapshot bookmarkChange: allBookmarkChanges) {
				if (bookmarkChange.getActionId() == 1) { //addition
					if (!bookmarkChanges.has("additions"))
						bookmarkChanges.put("additions", new JSONObject());
					
					if (bookmarkChange.getListId() != null) {
						JSONObject changeInfo = bookmarkChangeToJson(bookmarkChange);
						
						if (changeInfo != null) {
							JSONObject changesToList = bookmarkChanges.getJSONObject("additions");
							if (!changesToList.has(bookmarkChange.getListId())) {
								changesToList.put(bookmarkChange.getListId(), new JSONArray());
							}
							
							// Entries without a list id are skipped and not counted.
							changesToList.getJSONArray(bookmarkChange.getListId()).put(changeInfo);
							changesAdded++;
						}
					}
					
				} else if (bookmarkChange.getActionId() == 2) { //deletion
					if (!bookmarkChanges.has("deletions"))
						bookmarkChanges.put("deletions", new JSONObject());

					if (bookmarkChange.getListId() != null) {
						JSONObject changeInfo = bookmarkChangeToJson(bookmarkChange);
						
						if (changeInfo != null) {
							JSONObject changesToList = bookmarkChanges.getJSONObject("deletions");
							if (!changesToList.has(bookmarkChange.getListId())) {
								changesToList.put(bookmarkChange.getListId(), new JSONArray());
							}
							
							changesToList.getJSONArray(bookmarkChange.getListId()).put(changeInfo);
							changesAdded++;
						}
					}
				}
			}
			
			content.put("bookmarks", bookmarkChanges);
		} catch (JSONException e) {}
		
		return changesAdded;

	}
	
	/**
	 * Returns null on a JSONException; callers then skip the entry and do not count it.
	 */
	private static JSONObject listInfoToJson(List list, long timestamp) {
		JSONObject listInfo = new JSONObject();
		try {
			listInfo.put("timestamp", TimeUnit.MILLISECONDS.toSeconds(timestamp));
			listInfo.put("id", list.getListId());
			listInfo.put("name", list.getName());
			
			return listInfo;
			
		} catch (JSONException e) {}
		
		return null;
	}
	
	/**
	 * Sends the timestamp in seconds with the point's category and id; like listInfoToJson, it
	 * returns null on failure so the change is skipped.
	 */
	private static JSONObject bookmarkChangeToJson(ListSnapshot change) {
		JSONObject changeInfo = new JSONObject();
		try {
			changeInfo.put("timestamp", TimeUnit.MILLISECONDS.toSeconds(change.getTimestamp()));
			changeInfo.put("poiCat", change.getPoiCat());
			changeInfo.put("poiId", change.getPoiId());
			
			return changeInfo;
			
		} catch (JSONException e) {}
		
		return null;
	}

}
