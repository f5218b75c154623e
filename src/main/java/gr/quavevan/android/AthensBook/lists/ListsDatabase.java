/*
 * Keeps lists of places and their bookmarks in a local SQLite database, and logs each successful
 * list creation, deletion and rename and each bookmark add or removal as a row in a changes table,
 * with action ids 4, 5, 6, 1 and 2 and state 0. resolveChanges later walks a list's pending rows
 * from newest to oldest and marks each row 1, or 5 when another row undoes it. getPublishChanges
 * and getBookmarkChanges return only rows at state 1, and deleteFinishedChanges drops rows at 2 or
 * above. One shared instance wraps a helper, and open or reload must run before any other call
 * because every method uses the handle they set.
 */
package gr.quavevan.android.AthensBook.lists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class ListsDatabase {

    /**
     * The single shared instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static ListsDatabase instance;
	
	private ListDatabaseHelper helper;
	/**
	 * Null until open or reload runs; close keeps the closed handle here, which is why isOpen
	 * checks both null and the open state.
	 */
	private SQLiteDatabase database;

	private ListsDatabase(Context context) {
		helper = new ListDatabaseHelper(context, "ListsAndBookmarks.db");
	}

	/**
	 * Synchronized so that two threads can't each create an instance; the helper keeps the context
	 * from the first call, and later contexts are ignored.
	 */
	public static synchronized ListsDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ListsDatabase(context);
		}

		return instance;
	}
	
	public boolean isOpen() {		
		return (database != null) && (database.isOpen());
	}

	/**
	 * Clears any data set by an earlier reload before opening, and keeps the existing handle when
	 * it is still open, so repeated calls do no work.
	 */
	public synchronized void open() {
				
		helper.setPendingData(null);
		
		if (!isOpen()) {
			database = helper.getWritableDatabase();
		}
	}
	
	/**
	 * Unlike open, this always closes and reopens, so the helper already holds the given JSON data
	 * when getWritableDatabase runs; passing null behaves like open but forces the reopen.
	 */
	public synchronized void reload(JSONObject data) {
		
		this.close();
		helper.setPendingData(data);
		database = helper.getWritableDatabase();
	}
	
	/**
	 * Passes the current handle to the helper, so open or reload must have run first or the helper
	 * receives null.
	 */
	public synchronized boolean applyBookmarkUpdates(JSONObject data) {
		
		return helper.applyBookmarkUpdates(database, data);
	}
	
	public synchronized void close() {
		
		if (isOpen()) {
			database.close();
		}
	}
	
	/**
	 * Each beginTransaction needs a matching endTransaction, and the work is committed only if
	 * setTransactionSuccessful ran in between; otherwise the platform rolls it back.
	 */
	public synchronized void beginTransaction() {
		database.beginTransaction();
	}
	
	public synchronized void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
	
	public synchronized void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Returns the new row id, or -1 for a null list or id, an aborted constraint conflict (the
	 * exception is caught) or any other failure. The change row (action 4, with -1 for place type
	 * and id) is written only after a successful insert.
	 */
	public synchronized long insertList(List newlist) {
		
		long status = -1;
		
		if ((newlist == null) || (newlist.getListId() == null)) {
			return status;
		}

		// The editable flag goes into canDelete and the timestamp into dateCreated. readList reads
		// the columns back by position, so this mapping and the column order must stay in step.
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("listUUId", newlist.getListId());      
		initialValues.put("name", newlist.getName());
		initialValues.put("canDelete", newlist.getEditableFlag());
		initialValues.put("isPublic", newlist.getPublicFlag());
		initialValues.put("publishedUrl", newlist.getPublishedUrl());
		initialValues.put("dateCreated", newlist.getTimestamp());
	
		try {
		    status = database.insertWithOnConflict("lists", null, initialValues, SQLiteDatabase.CONFLICT_ABORT);
		    if (status > -1) {
		    	this.insertChange(System.currentTimeMillis(), newlist.getListId(), 4, -1, -1, null);
		    }
		} catch (Exception e) {
			status = -1;
		}
		
		return status;
	}
	
	/**
	 * Returns the number of rows removed: 0 for an unknown id and -1 for null. Only when a list
	 * row was actually deleted does it log action 5 and remove the list's bookmarks and publish
	 * rows; the list's earlier change rows stay in the changes table.
	 */
	public synchronized int deleteList(String listId) {
		int count = -1;
		
		if (listId != null) {
			count = database.delete("lists", ListDatabaseHelper.listColumns[0] + " = ?", new String[]{listId});
			if (count > 0) {
				this.insertChange(System.currentTimeMillis(), listId, 5, -1, -1, null);
				database.delete("bookmarks", ListDatabaseHelper.bookmarkColumns[0] + " = ?", new String[]{listId});
				database.delete("publishes", ListDatabaseHelper.publishColumns[0] + " = ?", new String[]{listId});
			}
		}
		
		return count;
	}
	
	/**
	 * Not synchronized, unlike the write methods. Returns null when no row matches the id.
	 */
	public List findList(String listId) {
		List list = null;
		Cursor cursor = database.query("lists", null, "listUUId=?", new String[] {listId}, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				list = readList(cursor);
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns null rather than an empty list when there are no lists. Rows are sorted by the
	 * helper's third list column ascending, then its sixth descending, and readList reads them in
	 * table order.
	 */
	public java.util.List<List> getAllLists() {
		java.util.List<List> lists = null;
		java.util.List<List> xlists = new ArrayList<List>();

		Cursor cursor = database.query("lists", null, null, null, null, null, ListDatabaseHelper.listColumns[2] + " ASC" +
									   ", " + ListDatabaseHelper.listColumns[5] + " DESC");
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xlists.add(readList(cursor));
					cursor.moveToNext();
				}
				cursor.close();
				lists = xlists;
			}
		}

		return lists;
	}
	
	/**
	 * Accepts only status 0 or 1. Returns the number of rows updated, or -1 for bad input or a
	 * failed update (the exception is swallowed). No change row is written, so publish state never
	 * enters the changes log.
	 */
	public synchronized long updatePublished(String listId, int status, String publishedUrl) {
		
		if ((listId == null) || (status < 0) || (status > 1)) {
			return -1;
		}
		
		ContentValues cvs = new ContentValues();
		
		cvs.put("isPublic", status);
		cvs.put("publishedUrl", publishedUrl);
		
		long rows = -1;
		
		try {
			rows = database.updateWithOnConflict("lists", cvs, ListDatabaseHelper.listColumns[0] + "=?", new String[]{listId}, SQLiteDatabase.CONFLICT_ABORT);
		} catch (Exception e) {
		}
		
		return rows;
		
	}
	
	/**
	 * Rejects a null id or a null or empty name with -1. On success it logs action 6 and stores
	 * the new name in the change row's rename column.
	 */
	public synchronized int renameList(String listId, String newName) {
		
		int rows = -1;
		
		if ((listId == null) || (newName == null) || (newName.equals(""))) {
			return rows;
		}
		
		ContentValues cvs = new ContentValues();
		
		cvs.put("name", newName);
		
		try {
			rows = database.updateWithOnConflict("lists", cvs, ListDatabaseHelper.listColumns[0] + "=?", new String[]{listId}, SQLiteDatabase.CONFLICT_ABORT);
			if (rows > 0) {
				this.insertChange(System.currentTimeMillis(), listId, 6, -1, -1, newName);
			}
		} catch (Exception e) {
			rows = -1;
		}
		
		return rows;
		
	}
	
	/**
	 * Maps the current cursor row by position (0 id, 1 name, 2 editable, 3 public, 4 url, 5
	 * timestamp), so the query must select every column in table order.
	 */
	private List readList(Cursor cursor) {
		List list = new List();
		list.setListId(cursor.getString(0));
		list.setName(cursor.getString(1));
		list.setEditableFlag(cursor.getInt(2));
		list.setPublicFlag(cursor.getInt(3));
		list.setPublishedUrl(cursor.getString(4));
		list.setTimestamp(cursor.getLong(5));		
		return list;
	}
		
	/**
	 * Returns the row id, or -1 on null input or failure. The change row carries the place's type
	 * and id as poiCat and poiId, which is how resolveChanges and hasCancellingChange pair an add
	 * with a removal of the same place.
	 */
	public synchronized long insertBookmark(PoiRecord poirecord) {
		
		long status = -1;
				
		if ((poirecord == null) || (poirecord.getListId() == null)) {
			return status;
		}

		ContentValues initialValues = new ContentValues();
		
		// The category goes into the metadata column. readBookmark relies on the same column
		// order.
		initialValues.put("listUUId", poirecord.getListId());	        
		initialValues.put("poiCat", poirecord.getType());
		initialValues.put("poiId", poirecord.getPoiId());
		initialValues.put("name", poirecord.getName());
		initialValues.put("area", poirecord.getArea());
		initialValues.put("street", poirecord.getStreet());
		initialValues.put("telephone", poirecord.getTelephone());
		initialValues.put("metadata", poirecord.getCategory());
		initialValues.put("metadata2", poirecord.getMetadata2());
		initialValues.put("metadata3", poirecord.getMetadata3());
		initialValues.put("lat", poirecord.getLatitude());
		initialValues.put("lon", poirecord.getLongitude());
		initialValues.put("slug", poirecord.getSlug());
	
		try {
		    status = database.insertWithOnConflict("bookmarks", null, initialValues, SQLiteDatabase.CONFLICT_ABORT);
		    if (status > -1) { 
		    	this.insertChange(System.currentTimeMillis(), poirecord.getListId(), 1, poirecord.getType(), poirecord.getPoiId(), null);
		    }
		} catch (Exception e) {
			status = -1;
		}
		
		return status;
	}
	
	/**
	 * Matches on list id, type and place id, the same key the change row carries. Returns the
	 * number of rows removed, or -1 for a null record or list id, and logs action 2 only when a
	 * row was actually removed.
	 */
	public synchronized int deleteBookmark(PoiRecord poirecord) {
		
		int count = -1;
		
		if ((poirecord == null) || (poirecord.getListId() == null)) {
			return count;
		}
			
		count = database.delete("bookmarks", ListDatabaseHelper.bookmarkColumns[0] + " = ?" + " AND " + ListDatabaseHelper.bookmarkColumns[1] + " = ?" +
							    " AND " + ListDatabaseHelper.bookmarkColumns[2] + " = ?",
							    new String[]{poirecord.getListId(), String.valueOf(poirecord.getType()), String.valueOf(poirecord.getPoiId())});
		
		if (count > 0) {
			this.insertChange(System.currentTimeMillis(), poirecord.getListId(), 2, poirecord.getType(), poirecord.getPoiId(), null);
		}
		
		return count;
	}
	
	/**
	 * A null id returns 0 without running a query; count(*) always yields exactly one row, so the
	 * empty-cursor branch only guards against that.
	 */
	public int countBookmarks(String listId) {
		
		int count = 0;
		
		if (listId == null) {
			return count;
		}
				
		Cursor cursor = database.rawQuery("select count(*) from bookmarks where listUUId=?", new String[]{listId});
		
		if (cursor != null) {		
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns null for a null id or an empty list. Sorted by the second bookmark column (the one
	 * deleteBookmark matches against the type) descending, then the fourth ascending.
	 */
	public java.util.List<PoiRecord> getBookmarks(String listId) {
		
		java.util.List<PoiRecord> bookmarks = null;
		java.util.List<PoiRecord> xbookmarks = new ArrayList<PoiRecord>();
		
		if (listId == null) {
			return bookmarks;
		}
		
		Cursor cursor = database.query("bookmarks", null, "listUUId=?", new String[]{listId}, null, null, 
				   					    ListDatabaseHelper.bookmarkColumns[1] + " DESC, " + ListDatabaseHelper.bookmarkColumns[3] + " ASC");
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xbookmarks.add(readBookmark(cursor));
					cursor.moveToNext();
				}
				cursor.close();
				bookmarks = xbookmarks;
			}
		}
		
		return bookmarks;
	}
	
	/**
	 * Collects the distinct place ids bookmarked under one type across all lists, or null when
	 * there are none.
	 */
	public java.util.List<Integer> getPoiIdsByCategory(int type) {
	
		java.util.List<Integer> ids = null;
		java.util.List<Integer> xids = new ArrayList<Integer>();
		
		Cursor cursor = database.query(true, "bookmarks", new String[]{ListDatabaseHelper.bookmarkColumns[2]}, "poiCat=?", 
									   new String[]{String.valueOf(type)}, null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xids.add(cursor.getInt(0));
					cursor.moveToNext();
				}
				cursor.close();
				ids = xids;
			}
		}
		
		return ids;
	}
	
	/**
	 * Collects the distinct ids of the lists that hold the given place, or null when no list holds
	 * it.
	 */
	public java.util.List<String> getListUUIdsForPoi(int type, int id) {
		
		java.util.List<String> listids = null;
		java.util.List<String> xlistids = new ArrayList<String>();
		
		Cursor cursor = database.query(true, "bookmarks", new String[]{ListDatabaseHelper.bookmarkColumns[0]}, "poiCat=? AND poiId=?", 
									   new String[]{String.valueOf(type), String.valueOf(id)}, null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xlistids.add(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();
				listids = xlistids;
			}
		}
		
		return listids;
	}

	/**
	 * Positional mapping that matches insertBookmark's column order; latitude and longitude are
	 * read as doubles.
	 */
	private PoiRecord readBookmark(Cursor cursor) {
		PoiRecord bookmark = new PoiRecord();
		bookmark.setListId(cursor.getString(0));
		bookmark.setType(cursor.getInt(1));
		bookmark.setPoiId(cursor.getInt(2));
		bookmark.setName(cursor.getString(3));
		bookmark.setArea(cursor.getString(4));
		bookmark.setStreet(cursor.getString(5));
		bookmark.setTelephone(cursor.getString(6));
		bookmark.setCategory(cursor.getString(7));
		bookmark.setMetadata2(cursor.getString(8));
		bookmark.setMetadata3(cursor.getString(9));
		bookmark.setLatitude(cursor.getDouble(10));
		bookmark.setLongitude(cursor.getDouble(11));
		bookmark.setSlug(cursor.getString(12));
		
		return bookmark;
	}
	
	/**
	 * Not synchronized itself, but the write methods call it while holding the lock. New rows
	 * start at state 0. A failed insert is not reported, because SQLiteDatabase.insert returns -1
	 * rather than throwing and that result is not returned here.
	 */
	public void insertChange(Long timestamp, String listUUId, Integer actionId, Integer poiCat, Integer poiId, String rename) {
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("timestamp", timestamp);
		initialValues.put("listUUId", listUUId);
		initialValues.put("actionId", actionId);
		initialValues.put("poiCat", poiCat);
		initialValues.put("poiId", poiId);
		initialValues.put("rename", rename);
		initialValues.put("processedState", 0);
		
		database.insert("changes", null, initialValues);
	}
	
	/**
	 * Collects the distinct list ids that have change rows in any state, or null when the table is
	 * empty.
	 */
	public java.util.List<String> getChangedListUUIds() {
		
		java.util.List<String> listids = null;
		java.util.List<String> xlistids = new ArrayList<String>();
		
		Cursor cursor = database.query(true, "changes", new String[]{ListDatabaseHelper.changeColumns[1]}, null, null, null, null, null, null);
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xlistids.add(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();
				listids = xlistids;
			}
		}

		return listids;
	}
	
	/**
	 * States 0 and 1 count as unprocessed. Rows come newest first, ordered by changeColumns[0],
	 * the column that updateChangeState matches against the timestamp; resolveChanges depends on
	 * this order.
	 */
	public java.util.List<ListSnapshot> getUnprocessedChanges(String listUUId) {
			
		java.util.List<ListSnapshot> changes = null;
		java.util.List<ListSnapshot> xchanges = new ArrayList<ListSnapshot>();
		
		if (listUUId == null) {
			return changes;
		}
		
		Cursor cursor = database.query("changes", null, "listUUId=? AND processedState<=?", new String[]{listUUId, String.valueOf(1)}, null, null, ListDatabaseHelper.changeColumns[0] + " DESC");
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xchanges.add(readChange(cursor));
					cursor.moveToNext();
				}
				cursor.close();
				changes = xchanges;
			}
		}
		
		return changes;
	}
	
	/**
	 * Counts the rows at state 0 or 1 across every list.
	 */
	public int countUnprocessedChanges() {
		
		int count = 0;
				
		Cursor cursor = database.rawQuery("select count(*) from changes where processedState<=?", new String[]{String.valueOf(1)});
		
		if (cursor != null) {		
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				cursor.close();
			}
		}
		
		return count;
	}
	
	public java.util.List<ListSnapshot> getAllPublishChanges() {
		
		return this.getPublishChanges(null);
		
	}
	
	/**
	 * Returns only list-level actions 4, 5 and 6 at exactly state 1, meaning resolved and not
	 * cancelled; rows still at 0 stay out until resolveChanges runs. A null id covers every list,
	 * and the result is unordered and null when nothing matches.
	 */
	public java.util.List<ListSnapshot> getPublishChanges(String listUUId) {
		
		Cursor cursor;
		java.util.List<ListSnapshot> changes = null;
		java.util.List<ListSnapshot> xchanges = new ArrayList<ListSnapshot>();
		
		if (listUUId == null) {
			cursor = database.query("changes", null,
	    							"(actionId=? OR actionId=? OR actionId=?) AND processedState=?", new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(6), String.valueOf(1)},
	    							null, null, null);
		}
		else {
			cursor = database.query("changes", null,
	    							"listUUId=? AND (actionId=? OR actionId=? OR actionId=?) AND processedState=?", new String[]{listUUId, String.valueOf(4), String.valueOf(5), String.valueOf(6), String.valueOf(1)},
	    							null, null, null);
		}

		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {	
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xchanges.add(readChange(cursor));
					cursor.moveToNext();
				}
				cursor.close();
				changes = xchanges;
			}
		}
		
		return changes;
	}

	public java.util.List<ListSnapshot> getAllBookmarkChanges() {
		
		return this.getBookmarkChanges(null);
		
	}

	/**
	 * Same selection as getPublishChanges, but for bookmark actions 1 and 2.
	 */
	public java.util.List<ListSnapshot> getBookmarkChanges(String listUUId) {
		
		Cursor cursor;
		java.util.List<ListSnapshot> changes = null;
		java.util.List<ListSnapshot> xchanges = new ArrayList<ListSnapshot>();
		
		if (listUUId == null) {
			cursor = database.query("changes", null,
	    							"(actionId=? OR actionId=?) AND processedState=?", new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(1)},
	    							null, null, null);
		}
		else {
			cursor = database.query("changes", null,
	    							"listUUId=? AND (actionId=? OR actionId=?) AND processedState=?", new String[]{listUUId, String.valueOf(1), String.valueOf(2), String.valueOf(1)},
	    							null, null, null);
		}
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {	
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					xchanges.add(readChange(cursor));
					cursor.moveToNext();
				}
				cursor.close();
				changes = xchanges;
			}
		}
		
		return changes;
	}
			
	public void resolveChanges(String listUUId) {
		
		java.util.List<ListSnapshot> changes = getUnprocessedChanges(listUUId);
		
		if ((changes == null) || (changes.size() == 0)) { 
			return;
		}
		
		// A single pending row has nothing to pair with, so it is only promoted from 0 to 1. When
		// it is already at 1 nothing happens, because the loop below doesn't run for one row.
		if ((changes.size() == 1) && (changes.get(0).getProcessedState() < 1)) {
			markChange(changes.get(0), 1);
			return;
		}
				
		int action;
		boolean cancelled;
		ListSnapshot currentChange;
		
		// Stops before the last, oldest row; that row never becomes currentChange and only gets
		// marked by the inner loops of newer rows.
		for (int i = 0; i < changes.size() - 1; i++) {
			currentChange = changes.get(i);
			action = currentChange.getActionId();
			
			// Rows that a newer row already marked 5 are skipped, so they neither cancel nor
			// promote any other row.
			if (currentChange.getProcessedState() > 1) {
				continue;
			}
			
			// Computed before this row or any older row is marked, against database rows still at
			// state 0 or 1.
			cancelled = this.hasCancellingChange(currentChange);
			
			switch (action) {
				case 1:
				// For a bookmark change, older adds or removals of the same place are superseded
				// and marked 5; every other older row is promoted to 1.
				case 2: for (int j = i + 1; j < changes.size(); j++) {
							if (changes.get(j).getProcessedState() > 1) {
								continue; 
							}
							if (((changes.get(j).getActionId() == 1) || (changes.get(j).getActionId() == 2)) &&
					 			(currentChange.getPoiCat() == changes.get(j).getPoiCat()) &&		 			
					 			(currentChange.getPoiId() == changes.get(j).getPoiId())) {
								markChange(changes.get(j), 5);
							}
							else {
								markChange(changes.get(j), 1); 
							}
						}
						break;
				// A list creation comes after another change of the list only within the same
				// millisecond (a list created with a place in it); that change is kept.
				case 4: for (int j = i + 1; j < changes.size(); j++) {
							if (changes.get(j).getProcessedState() > 1) {
								continue; 
							}
							markChange(changes.get(j), 1);
						}
						break;
				// A list deletion supersedes every older row of the list, so each one is marked 5.
				case 5: for (int j = i + 1; j < changes.size(); j++) {
							if (changes.get(j).getProcessedState() > 1) {
								continue; 
							}
							markChange(changes.get(j), 5);
						}
						break;
				// A rename supersedes older renames (marked 5) and promotes all other older rows
				// to 1.
				case 6: for (int j = i + 1; j < changes.size(); j++) {
							if (changes.get(j).getProcessedState() > 1) {
								continue; 
							}
							if (changes.get(j).getActionId() == 6) {
								markChange(changes.get(j), 5);
							}
							else {
								markChange(changes.get(j), 1);
							}
						}
			}
			
			// A cancelled row is itself marked 5, so an add and a later removal of the same place
			// leave neither row at state 1.
			if (cancelled) {
				markChange(currentChange, 5);
			}
			else {
				markChange(currentChange, 1);
			}
			
		} //end-for
	}
	
	/**
	 * Finds the oldest earlier row of the same list, still at state 0 or 1, that could pair with
	 * this change, and reports whether it is the opposite action: an add against a removal of the
	 * same place or the reverse, or a list deletion or rename against the list's creation.
	 * Creations (4) are never cancelled. Any other action id leaves the where clause null, and the
	 * result is still false.
	 */
	public boolean hasCancellingChange(ListSnapshot change) {
		
		Cursor cursor = null;
		boolean cancelled = false;
		
		if (change == null) {
			return false;
		}
		
		String whereClause = null;
		String[] whereValues = null;
		ListSnapshot earlier;
		
		switch (change.getActionId()) {
				case 1: 
				case 2: whereClause = "timestamp<? AND listUUId=? AND (actionId=? OR actionId=?) AND poiCat=? AND poiId=? AND processedState<=?";
						whereValues = new String[] {String.valueOf(change.getTimestamp()), change.getListId(), String.valueOf(1), String.valueOf(2), 
													String.valueOf(change.getPoiCat()), String.valueOf(change.getPoiId()), String.valueOf(1)};
						break;
				case 4: return cancelled;
				case 5: whereClause = "timestamp<? AND listUUId=? AND (actionId=? OR actionId=?) AND processedState<=?";
						whereValues = new String[] {String.valueOf(change.getTimestamp()), change.getListId(), String.valueOf(4), String.valueOf(5), String.valueOf(1)};
						break;
				case 6: whereClause = "timestamp<? AND listUUId=? AND actionId=? AND processedState<=?";
						whereValues = new String[] {String.valueOf(change.getTimestamp()), change.getListId(), String.valueOf(4), String.valueOf(1)};
						break;
		}
		
		// Timestamp ascending with the limit "0,1" (offset 0, one row), so only the oldest earlier
		// match is checked.
		cursor = database.query("changes", null, whereClause, whereValues, null, null, ListDatabaseHelper.changeColumns[0] + " ASC", "0,1");
		
		if (cursor != null) {
			if (cursor.getCount() <= 0) {
				cursor.close();
			}
			else {	
				cursor.moveToFirst();
				earlier = readChange(cursor);
				
				switch (change.getActionId()) {
					case 1: if (earlier.getActionId() == 2) {
								cancelled = true;
							}
							else {
								cancelled = false;
							}
							break;
					case 2: if (earlier.getActionId() == 1) {
								cancelled = true;
							}
							else {
								cancelled = false;
							}
							break;
					case 5: if (earlier.getActionId() == 4) {
								cancelled = true;
							}
							else {
								cancelled = false;
							}
							break;
					// The where clause for a rename admits only action 4, so any row found here
					// cancels the rename.
					case 6: if (earlier.getActionId() == 4) {
								cancelled = true;
							}
							else {
								cancelled = false;
							}
				}
				
				cursor.close();
			}
		}
		
		return cancelled;
	}
	
	/**
	 * Matches on timestamp, list id and action id instead of a row id, so rows that share all
	 * three values are updated together. The caller's object is not changed; markChange updates
	 * both.
	 */
	public synchronized void updateChangeState(ListSnapshot change, int state) {
		
		ContentValues cvs = new ContentValues();
		
		cvs.put("processedState", state);
		
		database.update("changes", cvs, ListDatabaseHelper.changeColumns[0] + "=? AND " +
				        ListDatabaseHelper.changeColumns[1] + "=? AND " + ListDatabaseHelper.changeColumns[2] + "=?",
				        new String[]{String.valueOf(change.getTimestamp()), change.getListId(), String.valueOf(change.getActionId())});
	}
	
	/**
	 * Passes the raw condition and arguments to SQLite; a null condition deletes every change row.
	 */
	public synchronized int deleteChanges(String condition, String[] values) {
		return database.delete("changes", condition, values);
	}
	
	/**
	 * Removes rows at state 2 or higher, including the 5s that resolveChanges writes; rows at 0 or
	 * 1 stay.
	 */
	public synchronized int deleteFinishedChanges() {
		return database.delete("changes", ListDatabaseHelper.changeColumns[6] + " >= 2", null);
	}
	
	/**
	 * With CONFLICT_REPLACE, a constraint clash replaces the existing row instead of failing the
	 * insert. No change row is written.
	 */
	public void insertPublish(String listId, Long timestamp) {
		
		ContentValues cvs = new ContentValues();
		
		cvs.put("listUUId", listId);
		cvs.put("timestamp", timestamp);
		
		database.insertWithOnConflict("publishes", null, cvs, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Gives the list a new random id in all four tables and returns it. The four updates are atomic
	 * only when the caller wraps them in beginTransaction and endTransaction.
	 */
	public synchronized String changeListUUId(String oldListId) {
		
		String newListId = UUID.randomUUID().toString();
		ContentValues cvs = new ContentValues();
		
		cvs.put("listUUId", newListId);
		
		database.update("lists", cvs, ListDatabaseHelper.listColumns[0] + "=?", new String[]{oldListId});
		database.update("bookmarks", cvs, ListDatabaseHelper.bookmarkColumns[0] + "=?", new String[]{oldListId});
		database.update("changes", cvs, ListDatabaseHelper.changeColumns[1] + "=?", new String[]{oldListId});
		database.update("publishes", cvs, ListDatabaseHelper.publishColumns[0] + "=?", new String[]{oldListId});
		return newListId;
	}
	
	/**
	 * Change columns are read by position into the ListSnapshot fields of the same names.
	 */
	private ListSnapshot readChange(Cursor cursor) {
		ListSnapshot change = new ListSnapshot();
		change.setTimestamp(cursor.getLong(0));
		change.setListId(cursor.getString(1));
		change.setActionId(cursor.getInt(2));
		change.setPoiCat(cursor.getInt(3));
		change.setPoiId(cursor.getInt(4));
		change.setRename(cursor.getString(5));
		change.setProcessedState(cursor.getInt(6));
		return change;
	}

	/**
	 * Writes the state to both the database and the in-memory object, so later steps of
	 * resolveChanges see it in their skip checks and in hasCancellingChange's queries.
	 */
	private void markChange(ListSnapshot change, int state) {
		this.updateChangeState(change, state);
		change.setProcessedState(state);
	}
	
	/**
	 * Not synchronized. Empties all four tables, the change log included, and writes no change
	 * rows.
	 */
	public void clearAll() {
		database.delete("lists", null, null);
		database.delete("bookmarks", null, null);
		database.delete("changes", null, null);
		database.delete("publishes", null, null);
	}
	
}
