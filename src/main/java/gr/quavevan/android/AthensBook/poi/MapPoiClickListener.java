package gr.quavevan.android.AthensBook.poi;

import android.view.View;

import org.json.JSONObject;

import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;

/**
 * Forwards a tap to a PoiDataCallback with the captured poi and poi type. A null listener makes it
 * do nothing.
 */
public class MapPoiClickListener implements View.OnClickListener {
    private PoiDataCallback listener;
    
    private JSONObject poi = null;
    private int poiType = 0;
    
    public MapPoiClickListener(JSONObject poi, PoiDataCallback listener, int poiType) {
        this.poi = poi;
        this.poiType = poiType;
        this.listener = listener;
    }
    
    @Override
    public void onClick(View v) {
        if (this.listener != null)
            this.listener.onPoiData(this.poi, poiType);
    }
}
