/*
 * Fills the shared details screen from a restaurant's JSON and names the restaurant's amenities,
 * reviews and rating screens and its layout for the base details activity. bindRow stores only the
 * delivery flag. bindBasicInfo shows the price range and stores seven more flags in the inherited
 * amenitiesMap, then dims main-screen icons whose flag is absent or 0. bindRatings copies four
 * averages into the inherited ratingsMap under the keys RestRatingActivity and
 * RestReviewsListActivity read. Each field is read in its own try block, so a missing or
 * non-numeric field leaves only that key unset.
 */
package gr.quavevan.android.AthensBook.details.rest;

import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.details.PoiDetailsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RestDetailsMainActivity extends PoiDetailsActivity {

    @Override
    protected Class<?> getAmenitiesActivity() {
        return RestAmenitiesActivity.class;
    }

    @Override
    protected Class<?> getReviewsActivity() {
        return RestReviewsListActivity.class;
    }

    @Override
    protected Class<?> getRatingActivity() {
        return RestRatingActivity.class;
    }

    @Override
    protected int getAmenitiesLayoutId() {
        return R.layout.details_rest_infoll;
    }

    @Override
    protected void bindRow(JSONObject poiJson) {
        try {
            // Only this method stores delivery, and the icon check in bindBasicInfo reads it from
            // here.
            amenitiesMap.put("delivery", poiJson.getInt("delivery"));
        } catch (JSONException e) {}
    }

    /**
     * These are raw JSON field names of the row, as UiUtils.toJson writes them.
     */
    @Override
    protected String[] getBookmarkMetadataKeys() {
        return new String[] { "type", "delivery", "pricerange" };
    }

    @Override
    protected void bindBasicInfo(JSONObject poiJson) {
        try {
            // isNull is true both for an absent field and for JSON null, so either case gives a
            // null priceRangeText without calling getString.
            String priceRangeText = poiJson.isNull("price") ? null : poiJson.getString("price");
            // A missing, null or empty price leaves the layout's own text in place. Otherwise the euro
            // sign is prepended, so "20-30" shows as "€20-30".
            if (priceRangeText != null && !priceRangeText.equals("")) {
                TextView tv = (TextView) findViewById(R.id.detailsMainPricerangeText);
                tv.setText("€" + priceRangeText);
            }
        } catch (JSONException e) {}

        try {
            // Unlike the bar's hasfood and outdoor_area, these restaurant flags use the same name
            // in the JSON and in amenitiesMap.
            amenitiesMap.put("hasOutside", poiJson.getInt("hasOutside"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("hasWifi", poiJson.getInt("hasWifi"));
        } catch (JSONException e) {}

        try {
            amenitiesMap.put("hasVegetarian", poiJson.getInt("hasVegetarian"));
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

        try {
            // hasOutside, hasWifi, hasVegetarian, isAccessible and takeOut get no icon check
            // below; they are only stored.
            amenitiesMap.put("takeOut", poiJson.getInt("takeOut"));
        } catch (JSONException e) {}

        // delivery is stored only by bindRow, so if that has not run this icon is dimmed. An
        // absent key or 0 dims the icon to alpha 55 rather than hiding it.
        if (amenitiesMap.get("delivery") == null || amenitiesMap.get("delivery").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainHasDelivery), 55);
        }

        if (amenitiesMap.get("hasParking") == null || amenitiesMap.get("hasParking").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainHasParking), 55);
        }

        if (amenitiesMap.get("takesCreditCard") == null || amenitiesMap.get("takesCreditCard").equals(0)) {
            UiUtils.setImageAlpha((ImageView) findViewById(R.id.detailsMainTakesCreditCard), 55);
        }
    }

    @Override
    protected void bindRatings(JSONObject ratingsJson) {
        try {
            // valueRatingAvg takes the place of the bar's crowd average. The other three keys are
            // shared with the bar screens.
            ratingsMap.put("valueRatingAvg", ratingsJson.getDouble("valueRatingAvg"));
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
            ratingsMap.put("qualityRatingAvg", ratingsJson.getDouble("qualityRatingAvg"));
        } catch (JSONException e) {
        }

    }

}
