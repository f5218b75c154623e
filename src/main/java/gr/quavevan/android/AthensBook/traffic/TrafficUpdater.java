/*
 * Fetches traffic conditions from the server, writes them into the local traffic database and
 * reports the outcome to a startup listener. updateTraffic queues one GET request carrying two
 * callbacks: doUpdateDB parses the response body, updates segment conditions and replaces events,
 * and stores a numeric result code under "updateTrafficCode"; doNotify then reads that code and
 * turns it into a "trafficReady" or "trafficFailed" event. Codes run from 1000 for success to
 * 1005, and doNotify relies on doUpdateDB having stored one before it runs.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.network.ApiRequest;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.HttpMethod;
import gr.quavevan.android.AthensBook.network.RequestCallback;
import gr.quavevan.android.AthensBook.network.ResponseType;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficUpdater {	
	
	/**
	 * Performs an HTTP request for traffic updates, stores the response
	 * in the database and notifies the host of the result.
	 */
	
	public static void updateTraffic(StartupListener host, final Context context, final AppService appService, final String dbName) {
		final String url = String.format(Locale.US, "/telenavistraffic/updateTrafficConditions/%s/%d", appService.getSessionId(), SBPrefs.getTrafficParameter(context));
		RequestCallback doUpdateDB = new RequestCallback() {
			@Override
			public void run() {
				String responseBody = (String) getValue("responseBody");
				SQLiteDatabase db = null;
				// An empty body and a missing body are told apart so the host gets
				// "emptyjsonerror" (1001) or "nulljsonerror" (1002).
				if(responseBody != null && responseBody.equals("")) { 
					putValue("updateTrafficCode", Integer.valueOf(1001));
					return;
				}
				if(responseBody == null) {
					putValue("updateTrafficCode", Integer.valueOf(1002));
					return;
				}
				try {
					// Opening with null seed data means a database that does not exist yet is
					// created with empty tables, so updateSegments then finds no rows and returns
					// 1004.
					db = (new TrafficDatabaseHelper(dbName, context, null)).getWritableDatabase();
					JSONObject json = new JSONObject(responseBody);
					reportMessage(appService, json);
					int segmentsCode = updateSegments(json, db);
					int eventsCode = updateEvents(json, db);
					// The segment code is checked first, so a segment failure is reported even
					// when events also failed.
					if(segmentsCode != 1000) {
						putValue("updateTrafficCode", Integer.valueOf(segmentsCode));
						return;
					}
					else if(eventsCode != 1000) {
						putValue("updateTrafficCode", Integer.valueOf(eventsCode));
						return;						
					}
					else {
						putValue("updateTrafficCode", Integer.valueOf(1000)); // Return Success
						return;
					}
					
				} catch (Exception e) {
					Log.e("Athensbook", e.getMessage());
					putValue("updateTrafficCode", Integer.valueOf(1003));
				} finally {
					if(db != null) {
						db.close();
					}
				}
			}
		};
		RequestCallback doNotify = new RequestCallback() {
			@Override
			public void run() {
				int code = ((Integer) getValue("updateTrafficCode")).intValue();
				// With no host there is no one to notify; a code not listed in the switch also
				// produces no event.
				if(this.getHost() == null) return;
				switch(code) {
				case 1000: /* Success */
					this.getHost().onStartupEvent("trafficReady", "ok");
					return;
				case 1001: /* Empty json */
					this.getHost().onStartupEvent("trafficFailed", "emptyjsonerror");
					return;
				case 1002: /* null json */
					this.getHost().onStartupEvent("trafficFailed", "nulljsonerror");
					return;
				case 1003: /* Exception while handling the response */
					this.getHost().onStartupEvent("trafficFailed", "jsonexceptionerror");
					return;
				case 1004: /* Empty DB */
					this.getHost().onStartupEvent("trafficFailed", "emptydberror");
					return;
				case 1005: /* Too few congested segments reported */
					this.getHost().onStartupEvent("trafficFailed", "providererror");
					return;
				}
			}
		};
		// onRefresh rebuilds the URL so a retried request uses the current session id and traffic
		// parameter rather than those captured when first queued.
		appService.enqueueRequest(12, new ApiRequest(host, url, false, true, HttpMethod.GET, ResponseType.STRING, null, null, doUpdateDB, doNotify) {
			@Override
			public void onRefresh() {
				setUrl(String.format(Locale.US, "/telenavistraffic/updateTrafficConditions/%s/%d", appService.getSessionId(), SBPrefs.getTrafficParameter(context)));
			}
		});
	}
	

	private static void reportMessage(AppService appService, JSONObject json) {
		try {
			// A missing "msg" key makes this call throw, sending control to the catch, which
			// clears the message.
			json.getString("msg");
			if(json.has("msg") && !json.isNull("msg") && !json.getString("msg").equals("")) {
				appService.setTrafficMessage(json.getString("msg"));
			} else {
				appService.setTrafficMessage(null);
			}
		} catch (JSONException e) {
			appService.setTrafficMessage(null);
		}
		
	}


	private static int updateSegments(JSONObject json, SQLiteDatabase db) {
		// The congestion array carries no ids, so its values are matched by position to segment
		// rows in this fixed order: the i-th value goes to the i-th row sorted by precedence, then
		// sid.
		Cursor cursor = db.query("segments", new String[] { "sid" }, null, null, null, null, "precedence asc, sid asc");
		int congestedCount = 0;
		db.beginTransaction();
		try {
			JSONArray traffic = json.getJSONArray("congestion");
			// At most 714 values are applied; the loop also stops when rows run out, so 30 values
			// against 25 rows update 25 segments.
			int length = traffic.length() > 714 ? 714 : traffic.length();
			if(cursor.getCount() == 0) {
				// Returning here still runs the finally block, closing the cursor and ending the
				// transaction.
				return 1004;
			}
			@SuppressWarnings("unused")
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			for(int i = 0; i < length && cursor.moveToNext(); i++) {
				/* Retrieve values */
				String sid = cursor.getString(0);
				int congestion = traffic.getInt(i);
				if(congestion > 0) congestedCount++;
				/* Update db */
				ContentValues values = new ContentValues();
				values.put("condition", congestion);
				db.update("segments", values, "sid = ?", new String[] { sid });
			}
		} catch (JSONException e) {
			/* Don't care */
		} finally {
			cursor.close();
			// The transaction is marked successful even after a JSONException, so rows updated
			// before a malformed entry are kept.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// Fewer than 20 segments with a positive value counts as a provider failure (1005), even
		// though the updates are committed.
		return congestedCount < 20 ? 1005 : 1000;
	}
	
	private static int updateEvents(JSONObject json, SQLiteDatabase db) {
		/* Update events */
		db.beginTransaction();
		// Clearing inside the transaction means the delete and the new inserts are committed
		// together; a malformed event stops insertion, but events inserted before it are kept.
		db.delete("events", null, null); // Clear table
		try {
			JSONArray events = json.getJSONArray("events");
			for(int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				String type = event.getString("s"), desc = event.getString("d"), street = event.getString("str");
				int imp = event.getInt("imp");
				double lat = event.getDouble("lat"), lon = event.getDouble("long");
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("desc", desc);
				values.put("imp", imp);
				values.put("street", street);
				values.put("lat", lat);
				values.put("lon", lon);
				db.insert("events", null, values);
			}
			
		} catch(JSONException e) {
			/* Still success */ 
		}
		finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		return 1000;
	}
	
}
