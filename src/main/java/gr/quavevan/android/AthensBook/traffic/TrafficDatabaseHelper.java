package gr.quavevan.android.AthensBook.traffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Creates the traffic db, optionally seeded with initial segment data */

public class TrafficDatabaseHelper extends SQLiteOpenHelper {
	private JSONArray initialData = null;
	/**
	 * This class is used to handle db creation / updates for traffic.
	 * 
	 * @param dbName The database name to use.
	 * @param context The current context.
	 */
	public TrafficDatabaseHelper(String dbName, Context context) {
		// Version 1 with an empty onUpgrade, so an existing database file is reused as it is.
		super(context, dbName, null, 1);
	}
	
	/*
	 * initialData is the JSON encoded initial data, may be null.
	 */
	public TrafficDatabaseHelper(String dbName, Context context, JSONArray initialData) {
		super(context, dbName, null, 1);
		this.initialData = initialData;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet, so the seed data is
		// applied once and later helpers' data is ignored.
		db.execSQL("CREATE TABLE segments (condition, tendency, sid TEXT PRIMARY KEY, precedence)");
		db.execSQL("CREATE TABLE segpoints (sid TEXT, seq NUMERIC, lat NUMERIC, lon NUMERIC)");
		db.execSQL("CREATE TABLE events (type TEXT, desc TEXT, imp INTEGER, street TEXT, lat NUMERIC, lon NUMERIC)");
		// With null data the three tables are created empty.
		if(initialData != null) { /* Seed the tables with the initial data, if any. */
			for(int i = 0; i < initialData.length(); i++) {
				// Each entry has its own try: a bad entry is skipped, but a segment inserted
				// before its points fail keeps only the points read so far.
				try {
					JSONObject json = initialData.getJSONObject(i);
					JSONObject segmentInfo = json.getJSONObject("segmentinfo");
					String sid = segmentInfo.getString("sid");
					int condition = segmentInfo.getInt("condition");
					int precedence = segmentInfo.getInt("precedence");
					ContentValues values = new ContentValues();
					values.put("sid", sid);
					values.put("condition", condition);
					values.put("precedence", precedence);
					// sid is the primary key, so a repeated sid is not inserted a second time.
					db.insert("segments", null, values);
					JSONArray points = json.getJSONArray("points");
					for(int j = 0; j < points.length(); j++) {
						JSONObject point = points.getJSONObject(j);
						int seq = point.getInt("seq");
						double lat = point.getDouble("lat");
						double lon = point.getDouble("lon");
						ContentValues pValues = new ContentValues();
						pValues.put("sid", sid);
						pValues.put("seq", seq);
						pValues.put("lat", lat);
						pValues.put("lon", lon);
						db.insert("segpoints", null, pValues);
						Log.d("Athensbook", ".");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		
	}

}
