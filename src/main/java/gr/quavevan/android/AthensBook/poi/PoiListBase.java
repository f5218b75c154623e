/*
 * Holds the state and helpers shared by POI list screens: the full and currently visible JSON
 * arrays, a lazily created sorter, spoken cell descriptions, address joining, distinct field
 * values and favourite flags. refresh() starts a FavoritesLoadTask, which reads favourite ids for
 * listType from ListsDatabase on a worker thread and writes an "isFav" boolean into each visible
 * item. It then notifies the activity's list adapter on the UI thread. A subclass must set
 * activity, listType, allPois and visiblePois before refresh or the describe helpers run.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.os.AsyncTask;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.lists.ListsDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PoiListBase implements PoiListCallbacks {

    /**
     * Category id passed to ListsDatabase, the report dialog and, in subclasses, analytics and
     * list records.
     */
    protected int listType;
    protected ListPOIActivity activity;
    /**
     * allPois is the unfiltered data, which distinctValues reads. visiblePois is the list
     * currently shown, returned by getData and updated by the favourite helpers.
     */
    protected JSONArray allPois= null;
    protected JSONArray visiblePois = null;
    protected boolean showBadgeBranding = false;
    /**
     * Created on first use by the sortBy methods; formatDistance builds its own separate sorter
     * instead.
     */
    protected PoiSorter sorter;
    protected boolean darkTheme = false;
    protected Boolean screenLaunched = false;

    public void setScreenLaunched(boolean launched) { screenLaunched = launched; }

    protected class FavoritesLoadTask extends AsyncTask<Void, Void, Boolean> {
        Context context = null;

        public FavoritesLoadTask(Context ctx) {
            this.context = ctx;
        }

        /**
         * Runs inside doInBackground. It returns false only when the database yields no id list.
         * Any other exception is swallowed and still returns true, so the adapter is refreshed
         * anyway.
         */
        protected Boolean loadFavoriteState(Void... params) {
            ListsDatabase listsDb = ListsDatabase.getInstance(context);
            List<Integer> favoriteIds;

            try {
                // The database is opened before it is queried.
                listsDb.open();
                favoriteIds = listsDb.getPoiIdsByCategory(listType);
                if (favoriteIds == null) {
                    return false;
                }
                // Example: favourite ids [4, 9] and visible ids 4 and 5 set isFav true on item 4
                // and false on item 5. Items without a numeric "id" throw inside the loop and keep
                // whatever flag they had.
                for (int i = 0; i < visiblePois.length(); i++) {
                    try {
                        JSONObject item = visiblePois.getJSONObject(i);
                        if (favoriteIds.contains(item.getInt("id"))) {
                            item.put("isFav", true);
                        } else {
                            item.put("isFav", false);
                        }
                    } catch (JSONException ex) {
                    }
                }
            } catch (Exception ex) {

            }

            return true;
        }

        /**
         * Runs on the UI thread through onPostExecute; the list is redrawn only when the load
         * returned true.
         */
        protected void onFavoritesLoaded(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                activity.getListAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadFavoriteState(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFavoritesLoaded(result);
        }
    }

    /**
     * Builds spoken text for a cell. A null or empty label, address or distance is replaced by its
     * "unknown" string; the others are wrapped in their templates. For example, ("Cafe", "", "200
     * m") yields the label, the unknown-address text and the distance template filled with "200
     * m", joined by commas and ended with a period.
     */
    public String describeCell(String label, String address, String distance) {
        String labelDesc = (label==null || label.equals(""))? activity.getString(R.string.acc_unknownCellName) : label;
        String addressDesc = (address==null || address.equals(""))?  activity.getString(R.string.acc_unknownCellAddress) :
                String.format(activity.getString(R.string.acc_locatedAtCellAddress), address);
        String distanceDesc = (distance==null || distance.equals(""))? activity.getString(R.string.acc_unknownCellDistance) :
                String.format(activity.getString(R.string.acc_distanceAwayCellAddress), distance);

        return String.format(Locale.US, "%s, %s, %s.", labelDesc, addressDesc, distanceDesc);
    }

    /**
     * Same as describeCell, except that a missing label falls back to the unknown-brand string.
     */
    public String describeBrandCell(String label, String address, String distance) {
        String labelDesc = (label==null || label.equals(""))? activity.getString(R.string.acc_unknownCellBrand) : label;
        String addressDesc = (address==null || address.equals(""))?  activity.getString(R.string.acc_unknownCellAddress) :
                String.format(activity.getString(R.string.acc_locatedAtCellAddress), address);
        String distanceDesc = (distance==null || distance.equals(""))? activity.getString(R.string.acc_unknownCellDistance) :
                String.format(activity.getString(R.string.acc_distanceAwayCellAddress), distance);

        return String.format(Locale.US, "%s, %s, %s.", labelDesc, addressDesc, distanceDesc);
    }

    public String describeVenueCell(String label, String type, String address, String distance) {
        String labelDesc = (label==null || label.equals(""))? activity.getString(R.string.acc_unknownCellName) : label;
        // An empty or null type becomes "", so the result then starts with ", " before the label.
        String typeDesc = (type==null || type.equals(""))? "" : type;
        String addressDesc = (address==null || address.equals(""))?  activity.getString(R.string.acc_unknownCellAddress) :
                String.format(activity.getString(R.string.acc_locatedAtCellAddress), address);
        String distanceDesc = (distance==null || distance.equals(""))? activity.getString(R.string.acc_unknownCellDistance) :
                String.format(activity.getString(R.string.acc_distanceAwayCellAddress), distance);

        return String.format(Locale.US, "%s, %s, %s, %s.", typeDesc, labelDesc, addressDesc, distanceDesc);
    }

    /**
     * Each sortBy method lazily creates the shared no-argument PoiSorter and returns whatever
     * array it produces.
     */
    public JSONArray sortByFeatured(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByFeatured(items);
    }

    public JSONArray sortByDate(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByDate(items);
    }

    public JSONArray sortByName(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByName(items);
    }

    public JSONArray sortByPopularity(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByPopularity(items);
    }

    public JSONArray sortByPrice(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByPrice(items);
    }

    public JSONArray sortByRating(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByRating(items);
    }

    public JSONArray sortByDistance(JSONArray items) {
        if (sorter == null)
            sorter = new PoiSorter();
        return sorter.sortByDistance(items);
    }

    @Override
    public JSONArray getData() { return visiblePois; }

    @Override
    public boolean offersMapAll() { return false; }

    // emptiness is judged on the trimmed values, the untrimmed ones are returned
    public static String joinStreetArea(String street, String area) {
        String streetTrim = (street != null) ? street.trim() : null;
        String areaTrim = (area != null) ? area.trim() : null;

        // With street " Main St " and area "  ", the trimmed area is empty, so the untrimmed "
        // Main St " is returned. If both are null or blank, the result is "".
        String addressStr = "";
        if (streetTrim != null && !streetTrim.equals("") && areaTrim != null && !areaTrim.equals("")) {
            addressStr = String.format("%s, %s", street, area);
        } else if (streetTrim != null && !streetTrim.equals("") && (areaTrim == null || areaTrim.equals("")) ) {
            addressStr = street;
        } else if ((streetTrim == null || streetTrim.equals("")) && areaTrim != null && !areaTrim.equals("")){
            addressStr = area;
        }

        return addressStr;
    }

    public void reportPoi(int poiId) {
        AthensBookDialogs.showReportDialog(activity, listType, poiId);
    }

    protected String formatDistance(double dist) {
        // Builds a PoiSorter bound to the activity on every call; it is not cached in the sorter
        // field.
        PoiSorter sorter = new PoiSorter(activity);
        return sorter.formatDistance(dist);
    }

    /**
     * Reads allPois rather than the visible list, so every value in the data is offered no matter
     * which filter is active. Items lacking the field are skipped with a stack trace. Duplicates
     * are dropped and the result is sorted in natural String order; for example, types "Pub",
     * "Bar", "Pub" give ["Bar", "Pub"].
     */
    protected ArrayList<String> distinctValues(String fieldName) {
        ArrayList<String> values = new ArrayList<String>();
        List<JSONObject> origData = new ArrayList<JSONObject>();

        for(int i=0; i<allPois.length(); i++) {
            try {
                origData.add(allPois.getJSONObject(i));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        for (JSONObject item : origData) {
            try {
                String val = item.getString(fieldName);
                if (!values.contains(val)) {
                    values.add(val);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        Collections.sort(values);

        return values;
    }

    /**
     * index refers to visiblePois. An out-of-range index or a non-object entry throws a
     * JSONException that is swallowed, and the adapter is then not notified.
     */
    public void setFavorite(int index, boolean isFav) {
        try {
            JSONObject item = visiblePois.getJSONObject(index);
            // set the flag on the item and notify the list
            if (isFav) {
                item.put("isFav", true);
            } else {
                item.put("isFav", false);
            }
            activity.getListAdapter().notifyDataSetChanged();
        } catch (JSONException ex) {}
    }

    @Override
    public void refresh() {
        // A new task is created on each call because an AsyncTask instance can execute only once.
        FavoritesLoadTask loadTask = new FavoritesLoadTask(activity);
        loadTask.execute();
    }


}
