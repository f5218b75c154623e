/*
 * Fills the shared details screen from a bar's JSON and names the bar's amenities, reviews and
 * rating screens and its layout for the base details activity. bindRow and bindBasicInfo copy
 * integer amenity flags into the inherited amenitiesMap, under the keys BarAmenitiesActivity
 * lists. bindBasicInfo then dims main-screen icons whose flag is absent or 0. bindRatings copies
 * four averages into the inherited ratingsMap, under the keys BarRatingActivity and
 * BarReviewsListActivity read. Each field is read in its own try block, so a missing or
 * non-numeric field leaves only that one key unset.
 */
package gr.quavevan.android.AthensBook.details.bar;

import android.widget.ImageView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.details.PoiDetailsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BarDetailsMainActivity extends PoiDetailsActivity {

    @Override
    protected Class<?> getAmenitiesActivity() {
        return BarAmenitiesActivity.class;
    }

    @Override
    protected Class<?> getReviewsActivity() {
        return BarReviewsListActivity.class;
    }

    @Override
    protected Class<?> getRatingActivity() {
        return BarRatingActivity.class;
    }

    @Override
    protected int getAmenitiesLayoutId() {
        return R.layout.details_bar_infoll;
    }

    @Override
    protected void bindRow(JSONObject poiJson) {
        try {
            // The JSON field is lowercase hasfood, but the map key is hasFood, the spelling that
            // BarAmenitiesActivity and the dimming check below look up.
            amenitiesMap.put("hasFood", poiJson.getInt("hasfood"));
        } catch (JSONException e) {}

        try {
            // outdoor_area is stored as hasOutdoor, so the JSON name and the map key differ here
            // too.
            amenitiesMap.put("hasOutdoor", poiJson.getInt("outdoor_area"));
        } catch (JSONException e) {}
    }

    /**
     * These are raw JSON field names, not amenitiesMap keys, as in the lowercase "hasfood" that
     * bindRow reads.
     */
    @Override
    protected String[] getBookmarkMetadataKeys() {
        return new String[] { "type", "outdoor_area", "hasfood" };
    }

    @Override
    protected void bindBasicInfo(JSONObject poiJson) {
        try {
            amenitiesMap.put("nonsmoking", poiJson.getInt("nonsmoking"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("hasWifi", poiJson.getInt("hasWifi"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("hasLive", poiJson.getInt("hasLive"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("hasParking", poiJson.getInt("hasParking"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("takesCreditCard", poiJson.getInt("takesCreditCard"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("isAccessible", poiJson.getInt("isAccessible"));
        } catch (JSONException e) {}

        // An absent flag and a flag of 0 are treated the same: the icon is dimmed to alpha 55 but
        // stays visible. Only four flags are checked. nonsmoking, hasWifi, hasLive and
        // isAccessible are stored but get no icon check here.
        if (amenitiesMap.get("hasParking") == null || amenitiesMap.get("hasParking").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainHasParking), 55);
        }

        // hasFood and hasOutdoor are stored only by bindRow. If it has not run yet, they read
        // as null and these icons are dimmed.
        if (amenitiesMap.get("hasFood") == null || amenitiesMap.get("hasFood").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainHasFood), 55);
        }

        if (amenitiesMap.get("hasOutdoor") == null || amenitiesMap.get("hasOutdoor").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainHasOutdoors), 55);
        }

        if (amenitiesMap.get("takesCreditCard") == null || amenitiesMap.get("takesCreditCard").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainTakesCreditCard), 55);
        }
    }

    @Override
    protected void bindRatings(JSONObject ratingsJson) {
        try {
            // An average missing from the response leaves its key unset rather than stored as 0.
            // These four keys are the ones the bar rating and review screens look up.
            ratingsMap.put("qualityRatingAvg", ratingsJson.getDouble("qualityRatingAvg"));
        } catch (JSONException e) {
        }

        try {
            ratingsMap.put("serviceRatingAvg", ratingsJson.getDouble("serviceRatingAvg"));
        } catch (JSONException e) {
        }

        try {
            ratingsMap.put("envRatingAvg", ratingsJson.getDouble("envRatingAvg"));
        } catch (JSONException e) {
        }

        try {
            ratingsMap.put("crowdRatingAvg", ratingsJson.getDouble("crowdRatingAvg"));
        } catch (JSONException e) {
        }

    }
}
