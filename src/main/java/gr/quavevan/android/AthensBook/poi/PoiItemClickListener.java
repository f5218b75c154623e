package gr.quavevan.android.AthensBook.poi;

import android.view.View;

import org.json.JSONObject;

/**
 * Callback for a tap on a POI row. cell is null when the row was set up without a view.
 */
public interface PoiItemClickListener {
    public void onItemClick(JSONObject poi, Integer poiType, View cell);
}
