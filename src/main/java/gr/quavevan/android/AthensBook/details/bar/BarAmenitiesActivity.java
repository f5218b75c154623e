/*
 * Supplies the bar version of the amenities screen: the eight amenity keys and the eight icons and
 * labels that initViews puts into the views named by the inherited imageIds and textIds. The keys,
 * drawables and strings are matched by position, so index 0 is parking in all three. Reordering
 * one array without the others pairs a flag with the wrong icon and label.
 */
package gr.quavevan.android.AthensBook.details.bar;

import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.AmenitiesActivity;

public class BarAmenitiesActivity extends AmenitiesActivity {

    @Override
    protected String[] getAmenityKeys() {
        // These keys must match the amenitiesMap keys that BarDetailsMainActivity writes. Their
        // order must follow imageResources and textResources, so index 1, isAccessible, goes with
        // yes_special and amenities_special.
        String[] keys = { "hasParking", "isAccessible", "hasWifi", "hasOutdoor", "hasFood", "takesCreditCard", "hasLive", "nonsmoking" };
        return keys;
    }

    @Override
    protected void initViews() {
        int[] imageResources = { R.drawable.yes_parking, R.drawable.yes_special, R.drawable.yes_wifi, R.drawable.yes_outdoors,
            R.drawable.yes_food, R.drawable.yes_credit, R.drawable.yes_live, R.drawable.yes_nosmokingarea };
        int[] textResources = { R.string.amenities_parking, R.string.amenities_special, R.string.amenities_wifi, R.string.amenities_outdoors,
                R.string.amenities_food, R.string.amenities_credit, R.string.amenities_live, R.string.amenities_nosmokingarea };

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
