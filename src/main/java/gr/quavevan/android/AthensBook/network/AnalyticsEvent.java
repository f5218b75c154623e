/*
 * Holds one analytics event as public fields and turns it into a JSONObject whose keys match the
 * field names. AnalyticsManager fills the fields and serializes lists of these for upload.
 */
package gr.quavevan.android.AthensBook.network;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for analytics event object.
 * 
 */
public class AnalyticsEvent implements Serializable {
	public String sessionId;
	public String devName;
	public Integer type;
	public String subtype;
	public Integer poiCat;
	public Integer poiId;
	public Integer wifi;
	public Integer seq;
	public double lat;
	public double lon;
	public String timestamp;
	
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("sessionId", sessionId);
			obj.put("devName", devName);
			obj.put("type", type);
			obj.put("subtype", subtype);
			obj.put("poiCat", poiCat);
			obj.put("poiId", poiId);
			obj.put("wifi", wifi);
			obj.put("seq", seq);
			// put with a double throws JSONException for a NaN or infinite coordinate; the catch
			// then returns the object holding only the keys put before it.
			obj.put("lat", lat);
			obj.put("lon", lon);
			obj.put("timestamp", timestamp);
		} catch (JSONException e) {
			Log.e("AthensBook", "Error transforming AnalyticsEvent to JSONObject.");
			e.printStackTrace();
		}
		return obj;
	}
}
