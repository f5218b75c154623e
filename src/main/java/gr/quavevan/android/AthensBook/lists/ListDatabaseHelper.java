/*
 * Keeps a local SQLite copy of user lists and their bookmarked places, and merges batches of JSON
 * changes into it. A batch passed to setPendingData is applied once, in a single transaction, the
 * next time the helper creates the file or opens it writable. List changes run before bookmark
 * changes. Each change goes through applyChange, which drops it when it is not newer than the
 * list's publish time. For bookmark adds and deletes and for list renames, it also drops the
 * change when the changes table holds a newer entry of the same kind. Separately,
 * applyBookmarkUpdates refreshes stored place details from a "data" array on a database the caller
 * supplies.
 */
package gr.quavevan.android.AthensBook.lists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pending batch state is shared by setPendingData, onCreate, onOpen and syncChanges. A batch
 * set after the helper has already opened the database is applied only when the helper opens it
 * again.
 */
public class ListDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Names follow the column order of the CREATE TABLE statements in onCreate. Queries pick
     * columns by index (for example changeColumns[0] is timestamp and changeColumns[2] is
     * actionId), so reordering an array silently changes which column a query filters on.
     */
    public static final String[] listColumns = {"listUUId", "name", "canDelete", "isPublic", "publishedUrl", "dateCreated"};
    /**
     * Indexes 0 to 2 are the bookmarks primary key (listUUId, poiCat, poiId), which the delete in
     * applyChange matches in full; updateBookmarks uses only indexes 1 and 2.
     */
    public static final String[] bookmarkColumns = {"listUUId", "poiCat", "poiId", "name", "area", "street", "telephone", "metadata", "metadata2", "metadata3", "lat", "lon", "slug"};
    /**
     * The actionId values used here are 1 bookmark add, 2 bookmark delete, 3 list publish, 4 list
     * add, 5 list delete and 6 list rename. Rows in changes are only read and deleted in this
     * class.
     */
    public static final String[] changeColumns = {"timestamp", "listUUId", "actionId", "poiCat", "poiId", "rename", "processedState"};
    /**
     * getPublishTimestamp reads column index 1 of a full-row query, which is timestamp only while
     * this order matches the table.
     */
    public static final String[] publishColumns = {"listUUId", "timestamp"};

    /**
     * Batch waiting to be merged. The reference is kept after it is applied; only
     * pendingDataApplied says whether it still needs work.
     */
    private JSONObject pendingData;
    /**
     * False while a batch is waiting. syncChanges sets it true before doing anything, so a batch
     * is attempted at most once, even if it fails.
     */
    private boolean pendingDataApplied;

    /**
     * Passes version 1 and no cursor factory. SQLiteOpenHelper creates or opens the file only when
     * a database is first requested, which is when the pending batch runs.
     */
    public ListDatabaseHelper(Context context, String database) {
        super(context, database, null, 1);
        pendingData = null;
        pendingDataApplied = false;
    }

    /**
     * A null argument marks the current batch done without clearing the stored reference. A
     * non-null one replaces the batch and arms it for the next onCreate or writable onOpen. A
     * batch still unapplied when a new one is set is replaced and never applied.
     */
    public void setPendingData(JSONObject json) {
        if(json == null) {
            pendingDataApplied = true;
        } else {
            pendingDataApplied = false;
            pendingData = json;
        }
    }

    /**
     * Runs once when the file is new, before onOpen. syncChanges marks the batch applied here even
     * when pendingData is null, so the onOpen that follows on the same open does not apply it
     * again. With empty publishes and changes tables, every change with a non-negative timestamp
     * passes the checks in applyChange.
     */
    @Override
    public void onCreate (SQLiteDatabase db) {
        //Create tables
        db.execSQL("CREATE TABLE lists (listUUId TEXT PRIMARY KEY NOT NULL, name TEXT, canDelete INTEGER, isPublic INTEGER, publishedUrl TEXT, dateCreated INTEGER)");
        // The composite key lets a place appear once per list. A second add for the same list,
        // poiCat and poiId is rejected by the CONFLICT_ABORT insert in applyChange.
        db.execSQL("CREATE TABLE bookmarks (listUUId TEXT, poiCat INTEGER, poiId INTEGER, name TEXT, area TEXT, street TEXT, telephone TEXT, metadata TEXT, metadata2 TEXT, metadata3 TEXT, lat NUMERIC, lon NUMERIC, slug TEXT, PRIMARY KEY (listUUId, poiCat, poiId))");
        db.execSQL("CREATE TABLE changes (timestamp INTEGER, listUUId TEXT, actionId INTEGER, poiCat INTEGER, poiId INTEGER, rename TEXT, processedState INTEGER)");
        db.execSQL("CREATE TABLE publishes (listUUId TEXT PRIMARY KEY NOT NULL, timestamp INTEGER)");
        // The two indexes match the changes lookups in applyChange: by list and action for
        // renames, and by list, action, category and id for bookmark adds and deletes.
        db.execSQL("CREATE INDEX changes_index_listId_actionId ON changes(listUUId, actionId)");
        db.execSQL("CREATE INDEX changes_index_listId_poiCat_poiId ON changes(listUUId, poiCat, poiId)");

        //Process data
        syncChanges(db, pendingData);
    }

    /**
     * Runs on each open the helper performs, after onCreate when the file is new. A batch is
     * applied here only if setPendingData armed it and nothing has applied it yet.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        //Process data
        if(!pendingDataApplied) {
            // A read-only open leaves pendingDataApplied false, so the same batch is applied on the next
            // writable open.
            if (!db.isReadOnly()) {
                syncChanges(db, pendingData);
            }
        }
    }

    /**
     * The version passed to super is always 1, so no stored database is upgraded. Raising the
     * version would route existing files here, where the schema is left as it is.
     */
    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    //Update stored bookmarks from the given data
    public boolean applyBookmarkUpdates(SQLiteDatabase db, JSONObject json) {
        // Returns false only when updateBookmarks throws, for example when json is null or "data"
        // is present but not an array. Failures in single entries are swallowed inside it and
        // still give true. No transaction is opened here, so rows updated before a failure stay
        // updated unless the caller's own transaction rolls back.
        try {
            //Update bookmark list
            updateBookmarks(db, json);
            return true;
        } catch (Exception eJSON) { eJSON.printStackTrace(); }
        return false;
    }

    /**
     * Any exception leaves setTransactionSuccessful uncalled, so endTransaction rolls back every
     * list and bookmark change of the batch. The batch is marked applied whether it committed or
     * not, and nothing retries it. Because lists go first, a list deleted in the batch loses its
     * bookmarks before the batch's bookmark additions run.
     */
    private void syncChanges(SQLiteDatabase db, JSONObject json) {
        pendingDataApplied = true;
        if(db != null && json != null) {
            db.beginTransaction();
            try {
                //Parse lists
                applyListChanges(db, json);

                //Parse bookmarks
                applyBookmarkChanges(db, json);

                //Commit changes
                db.setTransactionSuccessful();
            } catch (Exception eJSON) {
                eJSON.printStackTrace();
            } finally {
                // endTransaction runs even on failure so the transaction is always closed.
                // setPendingData(null) then keeps the applied flag set.
                db.endTransaction();

                //Mark pending data as processed
                setPendingData(null);
            }
        }
    }

    /**
     * Reads up to four arrays under "lists" in a fixed order: deletions, additions, renames and
     * publishes, mapped to action codes 5, 4, 6 and 3. Entries without "id" are skipped silently,
     * and an entry that fails to parse (for example missing "timestamp") is skipped without
     * stopping the rest. If one batch deletes and re-adds list A, the delete runs first, so A ends
     * up present with the added values.
     */
    private void applyListChanges(SQLiteDatabase db, JSONObject json) throws JSONException {
        if(json.has("lists") && !json.isNull("lists")) {
            try {
                //Retrieve list of changes
                JSONObject jLists = json.getJSONObject("lists");

                //Process list deletions
                if(jLists.has("deletions") && !jLists.isNull("deletions")) {
                    JSONArray jListDeletions = jLists.getJSONArray("deletions");
                    for (int i = 0; i < jListDeletions.length(); i++) {
                        try {
                            JSONObject jList = jListDeletions.getJSONObject(i);
                            if (jList != null && jList.has("id") && !jList.isNull("id")) {
                                //Parse list object
                                String listId = jList.getString("id");
                                // Timestamps arrive as whole seconds read with getInt and are
                                // stored and compared in milliseconds; 1700 seconds becomes
                                // 1,700,000.
                                long timestamp = TimeUnit.SECONDS.toMillis(jList.getInt("timestamp"));
                                //Create mock-up list object
                                List list = new List(listId, null, 0, 0, null, 0);
                                applyChange(db, list, timestamp, 5);
                            }
                        } catch (JSONException eJDel) {
                            //JSON parse error - go back to the next element
                        }
                    }
                }

                //Process list additions
                if (jLists.has("additions") && !jLists.isNull("additions")) {
                    JSONArray jListAdditions = jLists.getJSONArray("additions");
                    for (int i = 0; i < jListAdditions.length(); i++) {
                        try {
                            JSONObject jList = jListAdditions.getJSONObject(i);
                            if (jList != null && jList.has("id") && !jList.isNull("id")) {
                                long timestamp = TimeUnit.SECONDS.toMillis(jList.getInt("timestamp"));
                                // dateCreated is the change time in milliseconds, and publishURL
                                // becomes null when absent or JSON null. name, canDelete and
                                // isPublic are required, so an entry missing any of them is
                                // skipped.
                                List list = new List(
                                        jList.getString("id"),
                                        jList.getString("name"),
                                        jList.getInt("canDelete"),
                                        jList.getInt("isPublic"),
                                        jList.has("publishURL") && !jList.isNull("publishURL") ? jList.getString("publishURL") : null,
                                        timestamp
                                );
                                applyChange(db, list, timestamp, 4);
                            }
                        } catch (JSONException eJAdd) {
                            //JSON parse error - go back to the next element
                        }
                    }
                }

                //Process list renames
                if (jLists.has("renames") && !jLists.isNull("renames")) {
                    JSONArray jListRenames = jLists.getJSONArray("renames");
                    for (int i = 0; i < jListRenames.length(); i++) {
                        try {
                            JSONObject jList = jListRenames.getJSONObject(i);
                            if (jList != null && jList.has("id") && !jList.isNull("id")) {
                                long timestamp = TimeUnit.SECONDS.toMillis(jList.getInt("timestamp"));
                                // Only id and name matter for a rename; case 6 writes nothing but
                                // the name.
                                List list = new List(
                                        jList.getString("id"),
                                        jList.getString("name"),
                                        0,
                                        0,
                                        null,
                                        0
                                );
                                applyChange(db, list, timestamp, 6);
                            }
                        } catch (JSONException eJRen) {
                            //JSON parse error - go back to the next element
                        }
                    }
                }

                //Apply list publishes
                if (jLists.has("publishes") && !jLists.isNull("publishes")) {
                    JSONArray jListPublishes = jLists.getJSONArray("publishes");
                    for (int i = 0; i < jListPublishes.length(); i++) {
                        try {
                            JSONObject jList = jListPublishes.getJSONObject(i);
                            if (jList != null && jList.has("id") && !jList.isNull("id")) {
                                long timestamp = TimeUnit.SECONDS.toMillis(jList.getInt("timestamp"));
                                // A publish carries isPublic and an optional URL; when the URL is
                                // absent, case 3 writes null over any stored URL.
                                List list = new List(
                                        jList.getString("id"),
                                        null,
                                        0,
                                        jList.getInt("isPublic"),
                                        jList.has("publishURL") && !jList.isNull("publishURL") ? jList.getString("publishURL") : null,
                                        0
                                );
                                applyChange(db, list, timestamp, 3);
                            }
                        } catch (JSONException eJPub) {
                            //JSON parse error - go back to the next element
                        }
                    }
                }
            } catch (JSONException eJList) {
                throw eJList;
            }
        }
    }

    /**
     * Handles the "bookmarks" section, whose "deletions" and "additions" are objects keyed by list
     * id, each holding an array of place records. Deletions run before additions, so a batch that
     * removes and re-adds the same place in one list ends with it present, subject to the checks
     * in applyChange. Bad records are skipped one by one, and a list id whose value is not an
     * array is skipped whole.
     */
    private void applyBookmarkChanges(SQLiteDatabase db, JSONObject json) throws JSONException {
        try {
            if(json.has("bookmarks") && !json.isNull("bookmarks")) {
                //Retrieve list of changes
                JSONObject jChanges = json.getJSONObject("bookmarks");

                //Apply bookmark deletions
                if(jChanges.has("deletions") && !jChanges.isNull("deletions")) {
                    JSONObject jBookmarksDeleted = jChanges.getJSONObject("deletions");
                    Iterator<String> keysListsDel = jBookmarksDeleted.keys();
                    while (keysListsDel.hasNext()) {
                        String listId = keysListsDel.next();
                        if(listId != null) {
                            //Parse poiRecord objects for deletion
                            JSONArray addresses;
                            try { addresses = jBookmarksDeleted.getJSONArray(listId); } catch (JSONException ex) { addresses = null; }
                            if (addresses != null) {
                                for (int j = 0; j < addresses.length(); j++) {
                                    try {
                                        JSONObject jPoiRecord = addresses.getJSONObject(j);
                                        // A deletion record needs only poiCat, poiId and
                                        // timestamp.
                                        PoiRecord poiRecord = new PoiRecord(listId, jPoiRecord.getInt("poiCat"), jPoiRecord.getInt("poiId"));
                                        applyChange(db, poiRecord, TimeUnit.SECONDS.toMillis(jPoiRecord.getInt("timestamp")), 2);
                                    } catch (JSONException eJAdd) { }
                                }
                            }
                        }
                    }
                }

                //Insert bookmark additions
                if (jChanges.has("additions") && !jChanges.isNull("additions")) {
                    //Add bookmarks by looping for each list ID
                    JSONObject jBookmarksAdded = jChanges.getJSONObject("additions");
                    Iterator<String> keysListsAdd = jBookmarksAdded.keys();
                    while (keysListsAdd.hasNext()) {
                        String listId = keysListsAdd.next();
                        if (listId != null) {
                            JSONArray addresses;
                            try { addresses = jBookmarksAdded.getJSONArray(listId); } catch (JSONException rhs) { addresses = null; }
                            if(addresses != null) {
                                for (int j = 0; j < addresses.length(); j++) {
                                    try {
                                        JSONObject jPoiRecord = addresses.getJSONObject(j);
                                        // Arguments are positional and applyChange reads them back
                                        // through getters, so this order must match the PoiRecord
                                        // constructor. name, lat and lon are required; the other
                                        // text fields become null when missing or JSON null.
                                        PoiRecord poiRecord = new PoiRecord(
                                                listId,
                                                jPoiRecord.getInt("poiCat"),
                                                jPoiRecord.getInt("poiId"),
                                                jPoiRecord.getString("name"),
                                                jPoiRecord.has("area") && !jPoiRecord.isNull("area") ? jPoiRecord.getString("area") : null,
                                                jPoiRecord.has("street") && !jPoiRecord.isNull("street") ? jPoiRecord.getString("street") : null,
                                                jPoiRecord.has("telephone") && !jPoiRecord.isNull("telephone") ? jPoiRecord.getString("telephone") : null,
                                                jPoiRecord.has("type") && !jPoiRecord.isNull("type") ? jPoiRecord.getString("type") : null,
                                                jPoiRecord.has("metadata2") && !jPoiRecord.isNull("metadata2") ? jPoiRecord.getString("metadata2") : null,
                                                jPoiRecord.has("metadata3") && !jPoiRecord.isNull("metadata3") ? jPoiRecord.getString("metadata3") : null,
                                                jPoiRecord.getDouble("lat"),
                                                jPoiRecord.getDouble("lon"),
                                                jPoiRecord.has("slug") && !jPoiRecord.isNull("slug") ? jPoiRecord.getString("slug") : null
                                        );

                                        //Add record to the database
                                        long timestamp = TimeUnit.SECONDS.toMillis(jPoiRecord.getInt("timestamp"));
                                        applyChange(db, poiRecord, timestamp, 1);
                                    } catch (JSONException eJAdd) { }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            throw ex;
        }
    }

    /**
     * A change at or before the list's publish time is ignored. Example: with a publish time of
     * 2,000,000 ms, a change at 1,999,000 is dropped and one at 2,001,000 goes on. With no
     * publishes row the bound is -1, so any non-negative timestamp passes. Codes 3 to 6 expect a
     * List and codes 1 and 2 a PoiRecord. Any other action code falls through the switch and does
     * nothing.
     */
    private void applyChange(SQLiteDatabase db, Object element, long timestamp, int action) {
        //Check if timestamp is after publish time
        String listId;
        if(element instanceof List) listId = ((List) element).getListId(); else listId = ((PoiRecord) element).getListId();
        if(timestamp > getPublishTimestamp(db, listId)) {
            switch (action) {
                //===================================================
                //Add and delete record
                case 1: case 2: {
                    //Check if modify-delete conflicts occurred
                    boolean apply = true;
                    // Looks for a later add or delete of the same place in the same list. The
                    // limit "0,1" stops at the first row because only existence matters. Example:
                    // a delete at 5,000 ms is skipped if changes holds an add for that place at
                    // 6,000 ms.
                    Cursor cursor = db.query(
                            "changes",
                            null,
                            changeColumns[0] + ">? AND " + changeColumns[1] + "=? AND (" + changeColumns[2] + "=? OR " + changeColumns[2] + "=?) AND " + changeColumns[3] + "=? AND " + changeColumns[4] + "=?",
                            new String[] {String.valueOf(timestamp), ((PoiRecord) element).getListId(), String.valueOf(1), String.valueOf(2), String.valueOf(((PoiRecord) element).getType()), String.valueOf(((PoiRecord) element).getPoiId())},
                            null,
                            null,
                            changeColumns[0] + " DESC",
                            "0,1"
                    );
                    if (cursor != null) {
                        //More recent change exists
                        if(cursor.getCount() != 0) apply = false;
                    }
                    if(cursor != null) cursor.close();

                    //Apply change
                    if(apply) {
                        if (action == 1) {
                            ContentValues values = new ContentValues();
                            // The values follow the PoiRecord constructor order used in
                            // applyBookmarkChanges, where getCategory holds the JSON "type". Keep
                            // both places in step.
                            values.put("listUUId", ((PoiRecord) element).getListId());
                            values.put("poiCat", ((PoiRecord) element).getType());
                            values.put("poiId", ((PoiRecord) element).getPoiId());
                            values.put("name", ((PoiRecord) element).getName());
                            values.put("area", ((PoiRecord) element).getArea());
                            values.put("street", ((PoiRecord) element).getStreet());
                            values.put("telephone", ((PoiRecord) element).getTelephone());
                            values.put("metadata", ((PoiRecord) element).getCategory());
                            values.put("metadata2", ((PoiRecord) element).getMetadata2());
                            values.put("metadata3", ((PoiRecord) element).getMetadata3());
                            values.put("lat", ((PoiRecord) element).getLatitude());
                            values.put("lon", ((PoiRecord) element).getLongitude());
                            values.put("slug", ((PoiRecord) element).getSlug());

                            try {
                                // A duplicate key is rejected and any exception is swallowed, so
                                // an add for a bookmark that already exists keeps the stored
                                // details rather than replacing them.
                                db.insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_ABORT);
                            } catch (Exception exIns) { }
                        } else if (action == 2) {
                            // Matches the full primary key, so at most one row is removed;
                            // deleting a bookmark that is not stored changes nothing.
                            db.delete("bookmarks", bookmarkColumns[0] + "=? AND " + bookmarkColumns[1] + "=? AND " + bookmarkColumns[2] + "=?", new String[]{((PoiRecord) element).getListId(), String.valueOf(((PoiRecord) element).getType()), String.valueOf(((PoiRecord) element).getPoiId())});
                        }

                        //Delete change entries - PoI
                        db.delete(
                                "changes",
                                changeColumns[0] + "<=? AND " + changeColumns[1] + "=? AND (" + changeColumns[2] + "=? OR " + changeColumns[2] + "=?) AND " + changeColumns[3] + "=? AND " + changeColumns[4] + "=?",
                                new String[]{String.valueOf(timestamp), ((PoiRecord) element).getListId(), String.valueOf(1), String.valueOf(2), String.valueOf(((PoiRecord) element).getType()), String.valueOf(((PoiRecord) element).getPoiId())}
                        );
                    }
                    break;
                }

                //===================================================
                //List publish
                case 3:
                    {
                        //Apply change
                        ContentValues values = new ContentValues();
                        // Only the public flag and the published URL change; the publishes table
                        // is not written here.
                        values.put("isPublic", ((List) element).getPublicFlag());
                        values.put("publishedUrl", ((List) element).getPublishedUrl());
                        // Updates only an existing list row; a publish for an unknown list id
                        // changes nothing.
                        db.update("lists", values, listColumns[0] + "=?", new String[]{((List) element).getListId()});
                    }
                    break;

                //===================================================
                //List add
                case 4:
                    {
                        //Apply change
                        ContentValues values = new ContentValues();
                        values.put("listUUId", ((List) element).getListId());
                        values.put("name", ((List) element).getName());
                        values.put("canDelete", ((List) element).getEditableFlag());
                        values.put("isPublic", ((List) element).getPublicFlag());
                        values.put("publishedUrl", ((List) element).getPublishedUrl());
                        // dateCreated holds the change time in milliseconds, as built in
                        // applyListChanges.
                        values.put("dateCreated", ((List) element).getTimestamp());

                        try {
                            // An add for an id that already exists is rejected and swallowed, so
                            // the stored name and flags are kept; only a rename or publish changes
                            // them afterwards.
                            db.insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_ABORT);
                        } catch(Exception exIns) { }
                    }
                    break;

                //===================================================
                //List delete
                case 5:
                    //Apply change
                    db.delete("lists", listColumns[0] + " = ?", new String[]{((List) element).getListId()});
                    // The deletion cascades by hand: the list's bookmarks, every change row for it
                    // and its publishes row all go. A later re-add of the same id therefore starts
                    // with a publish bound of -1 and no conflicting changes. Unlike adds and
                    // renames, this case checks for no newer change.
                    db.delete("bookmarks", bookmarkColumns[0] + " = ?", new String[]{((List) element).getListId()});
                    db.delete("changes", changeColumns[1] + " = ?", new String[]{((List) element).getListId()});
                    db.delete("publishes", publishColumns[0] + " = ?", new String[]{((List) element).getListId()});
                    break;

                //===================================================
                //Rename change
                case 6:
                    {
                        //Apply if no later rename exists
                        Cursor cursor = db.query(
                                "changes",
                                null,
                                changeColumns[0] + ">? AND " + changeColumns[1] + "=? AND " + changeColumns[2] + "=?",
                                new String[]{String.valueOf(timestamp), ((List) element).getListId(), String.valueOf(6)},
                                null,
                                null,
                                changeColumns[0] + " DESC",
                                "0,1"
                        );
                        // A null cursor counts as no later rename. Example: with renames at 3,000
                        // and 4,000 ms in changes, a rename at 3,500 ms is dropped. One at 4,500
                        // ms is written and clears both entries.
                        if (cursor == null || cursor.getCount() == 0) {
                            //Apply change
                            ContentValues values = new ContentValues();
                            values.put("name", ((List) element).getName());
                            db.update("lists", values, listColumns[0] + "=?", new String[]{((List) element).getListId()});

                            //Delete change entries - rename
                            db.delete("changes", changeColumns[0] + "<=? AND " + changeColumns[1] + "=? AND " + changeColumns[2] + "=?", new String[]{String.valueOf(timestamp), ((List) element).getListId(), String.valueOf(6)});
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the stored publish time for the list, or -1 when the id is null or no publishes row
     * exists. listUUId is the primary key, so at most one row matches. Because the query selects
     * all columns, index 1 is timestamp by table order.
     */
    private long getPublishTimestamp(SQLiteDatabase db, String listId) {
        //Retrieve publish timestamp
        long timestampPub = -1;
        if(listId != null) {
            Cursor cursor = db.query(
                    "publishes",
                    null,
                    "listUUId=?",
                    new String[]{listId},
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                //Retrieve timestamp
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    timestampPub = cursor.getLong(1);
                }
                cursor.close();
            }
        }
        return timestampPub;
    }

    /**
     * Refreshes place details across all lists at once: the update matches poiCat and poiId only,
     * so a place bookmarked in three lists has all three rows rewritten. listUUId and the key
     * columns are never changed, and a place not bookmarked anywhere matches no rows. Unlike
     * additions, an optional field absent from the entry overwrites the stored value with null. A
     * bad entry is skipped, and only a "data" value that is not an array throws.
     */
    private void updateBookmarks(SQLiteDatabase db, JSONObject json) throws JSONException {
        try {
            if(json.has("data") && !json.isNull("data")) {
                //Update bookmarks for each entry of the data array
                JSONArray addresses = json.getJSONArray("data");
                for (int j = 0; j < addresses.length(); j++) {
                    try {
                        JSONObject jPoiRecord = addresses.getJSONObject(j);
                        int poiCat = jPoiRecord.getInt("poiCat");
                        int poiId = jPoiRecord.getInt("poiId");

                        //Collect the values to be applied to the database
                        ContentValues values = new ContentValues();
                        values.put("name", jPoiRecord.getString("name"));
                        values.put("area", jPoiRecord.has("area") && !jPoiRecord.isNull("area") ? jPoiRecord.getString("area") : null);
                        values.put("street", jPoiRecord.has("street") && !jPoiRecord.isNull("street") ? jPoiRecord.getString("street") : null);
                        values.put("telephone", jPoiRecord.has("telephone") && !jPoiRecord.isNull("telephone") ? jPoiRecord.getString("telephone") : null);
                        values.put("metadata", jPoiRecord.has("type") && !jPoiRecord.isNull("type") ? jPoiRecord.getString("type") : null);
                        values.put("metadata2", jPoiRecord.has("metadata2") && !jPoiRecord.isNull("metadata2") ? jPoiRecord.getString("metadata2") : null);
                        values.put("metadata3", jPoiRecord.has("metadata3") && !jPoiRecord.isNull("metadata3") ? jPoiRecord.getString("metadata3") : null);
                        values.put("lat", jPoiRecord.getDouble("lat"));
                        values.put("lon", jPoiRecord.getDouble("lon"));
                        values.put("slug", jPoiRecord.has("slug") && !jPoiRecord.isNull("slug") ? jPoiRecord.getString("slug") : null);

                        db.updateWithOnConflict(
                            "bookmarks",
                            values,
                            bookmarkColumns[1] + "=? AND " + bookmarkColumns[2] + "=?",
                            new String[]{String.valueOf(poiCat), String.valueOf(poiId)},
                            SQLiteDatabase.CONFLICT_ABORT
                        );
                    } catch (Exception eJAdd) { }
                }
            }
        } catch (JSONException ex) {
            throw ex;
        }
    }

}
