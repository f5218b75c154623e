/*
 * Callback that receives one POI as a JSON object together with its index.
 */
package gr.quavevan.android.AthensBook.mapping;

import org.json.JSONObject;

public interface PoiDataCallback {
	void onPoiData(JSONObject poiObject, Integer poiIndex);
}
