/*
 * Supplies the restaurant version of the amenities screen: the eight amenity keys and the eight
 * icons and labels that initViews puts into the views named by the inherited imageIds and textIds.
 * The three arrays are matched by position, so changing the order of one without the others pairs
 * a flag with the wrong icon and label.
 */
package gr.quavevan.android.AthensBook.details.rest;

import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.AmenitiesActivity;

public class RestAmenitiesActivity extends AmenitiesActivity {

    @Override
    protected String[] getAmenityKeys() {
        // These must match the amenitiesMap keys that RestDetailsMainActivity writes. Index 4,
        // delivery, goes with yes_delivery and amenities_delivery, and index 6, takeOut, goes with
        // yes_takeaway.
        String[] detailsKeys = { "hasParking", "isAccessible", "hasWifi", "hasOutside", "delivery", "takesCreditCard", "takeOut", "hasVegetarian" };

        return detailsKeys;
    }

    @Override
    protected void initViews() {
        int[] imageResources = { R.drawable.yes_parking, R.drawable.yes_special, R.drawable.yes_wifi, R.drawable.yes_outdoors,
                R.drawable.yes_delivery, R.drawable.yes_credit, R.drawable.yes_takeaway, R.drawable.yes_veg };
        int[] textResources = { R.string.amenities_parking, R.string.amenities_special, R.string.amenities_wifi, R.string.amenities_outdoors,
                R.string.amenities_delivery, R.string.amenities_credit, R.string.amenities_takeaway, R.string.amenities_veg };

        // The count of 8 is fixed, so both resource arrays and imageIds/textIds need at
        // least 8 entries.
        for (int i = 0; i < 8; i++) {
            ImageView iv = (ImageView) findViewById(imageIds[i]);
            iv.setImageResource(imageResources[i]);

            TextView tv = (TextView) findViewById(textIds[i]);
            tv.setText(textResources[i]);
        }

    }
}
