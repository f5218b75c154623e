package gr.quavevan.android.AthensBook.poi;

import android.view.View;

import org.json.JSONObject;

import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;

/**
 * Forwards a tap to a PoiDataCallback with the captured poi and position. A null listener makes it
 * do nothing.
 */
public class MapPoiClickListener implements View.OnClickListener {
    private PoiDataCallback listener;
    
    private JSONObject poi = null;
    private int position = 0;
    
    public MapPoiClickListener(JSONObject poi, PoiDataCallback listener, int pos) {
        this.poi = poi;
        position = pos;
        this.listener = listener;
    }
    
    @Override
    public void onClick(View v) {
        if (this.listener != null)
            this.listener.onPoiData(this.poi, position);
    }
}
