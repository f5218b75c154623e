/*
 * Lets one listener per list row report which entry was tapped, using values fixed when the row
 * was bound. The view passed to onClick is ignored in favour of the stored one.
 */
package gr.quavevan.android.AthensBook.poi;

import android.view.View;

import org.json.JSONObject;

/**
 * Forwards a click with the poi, poi type and view captured at construction.
 */
public class PoiClickListener implements View.OnClickListener {
    private PoiItemClickListener listener;
    
    private JSONObject poi = null;
    private int poiType = 0;
    private View view;
    
    public PoiClickListener(JSONObject poi, PoiItemClickListener listener, int poiType) {
        this.poi = poi;
        this.poiType = poiType;
        this.listener = listener;
        // In this three-argument form, onItemClick receives a null cell.
        this.view = null;
    }
    
    public PoiClickListener(JSONObject poi, PoiItemClickListener listener, int poiType, View view) {
        this.poi = poi;
        this.poiType = poiType;
        this.listener = listener;
        this.view = view;
    }
    
    @Override
    public void onClick(View v) {
        // With a null listener, a click does nothing instead of throwing.
        if (this.listener != null)
            this.listener.onItemClick(this.poi, this.poiType, this.view);
    }
}
