/*
 * Methods a POI list provides to its ListPOIActivity: show a JSON list, build and handle its menu,
 * refresh, report map-all support and expose its data.
 */
package gr.quavevan.android.AthensBook.poi;

import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONArray;

/**
 * PoiList callbacks.
 */

public interface PoiListCallbacks {

    public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding);
    public void addMenu(Menu menu);
    public void onMenuItemSelected(MenuItem item);
    public void refresh();
    public boolean offersMapAll();

    public JSONArray getData();
}
