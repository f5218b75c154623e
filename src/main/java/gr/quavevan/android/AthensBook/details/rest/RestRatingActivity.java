/*
 * Sets up the restaurant rating screen: it shows four criterion labels, the user's earlier scores
 * and the formatted averages, and it packs newly submitted scores into the result. loadRatings
 * parses the inherited ratingsJson string by the qRating, eRating, sRating and vRating fields, and
 * onRatingsSubmitted writes those same fields. The two methods must therefore keep their keys in
 * step. Scores go to initialRating2 to initialRating5 in quality, environment, service and value
 * order. The averages are passed to setScoreTexts in that same order.
 */
package gr.quavevan.android.AthensBook.details.rest;

import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.RatingsActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RestRatingActivity extends RatingsActivity {

    @Override
    protected void initViews() {
        TextView tv;

        tv = (TextView) findViewById(R.id.detailsRatingText1);
        tv.setText(R.string.restRatingsParam1Text);

        tv = (TextView) findViewById(R.id.detailsRatingText2);
        tv.setText(R.string.restRatingsParam2Text);

        tv = (TextView) findViewById(R.id.detailsRatingText3);
        tv.setText(R.string.restRatingsParam3Text);

        tv = (TextView) findViewById(R.id.detailsRatingText4);
        tv.setText(R.string.restRatingsParam4Text);
    }

    @Override
    protected void loadRatings(HashMap<String, Double> ratingsMap) {
        // ratingsJson is a JSON string. When it is null there are no earlier scores, and only the
        // averages below are shown.
        if (ratingsJson != null) {
            try {
                JSONObject ratingsJson2 = new JSONObject(ratingsJson);
                // getInt truncates a stored decimal, so a saved 3.5 becomes 3. A missing key or a
                // parse failure jumps to the empty catch and skips setRatings, even if some fields
                // were already assigned.
                initialRating2 = ratingsJson2.getInt("qRating");
                initialRating3 = ratingsJson2.getInt("eRating");
                initialRating4 = ratingsJson2.getInt("sRating");
                initialRating5 = ratingsJson2.getInt("vRating");

                setRatings(initialRating2, initialRating3, initialRating4, initialRating5);

            } catch (Exception e) {
            }
        }
        if (ratingsMap != null) {

            // Each average is formatted with one decimal using the default locale's separator, so
            // 3.456 shows as 3.5 and 4 shows as 4.0. An absent key passes null. totalRatingCount
            // is a Double in the map and is printed as a whole number in US format, so 12.0 shows
            // as 12.
            setScoreTexts(
                ratingsMap.get("qualityRatingAvg") != null ? new DecimalFormat("0.0").format((ratingsMap.get("qualityRatingAvg"))).toString()
                        : null,
                ratingsMap.get("envRatingAvg") != null ? new DecimalFormat("0.0").format((ratingsMap.get("envRatingAvg"))).toString()
                        : null,
                ratingsMap.get("serviceRatingAvg") != null ? new DecimalFormat("0.0").format((ratingsMap.get("serviceRatingAvg"))).toString()
                        : null,
                ratingsMap.get("valueRatingAvg") != null ? new DecimalFormat("0.0").format((ratingsMap.get("valueRatingAvg"))).toString()
                        : null,
                ratingsMap.get("totalRatingCount") != null ? String.format(Locale.US, "%d",
                    ratingsMap.get("totalRatingCount").intValue()) : null);
        }

    }

    @Override
    protected void onRatingsSubmitted(Float qualityRating, Float environmentRating, Float serviceRating, Float valueRating) {
        JSONObject ratingsJson2 = new JSONObject();

        try {
            ratingsJson2.put("qRating", qualityRating);
            ratingsJson2.put("eRating", environmentRating);
            ratingsJson2.put("sRating", serviceRating);
            ratingsJson2.put("vRating", valueRating);
            // The submitted scores go back through resultIntent as a JSON string under
            // newRatingsJson, using the same keys loadRatings reads.
            resultIntent.putExtra("newRatingsJson", ratingsJson2.toString());

            // The initial scores are replaced only when the screen opened with earlier ratings.
            // intValue drops the fraction, so 4.5 is kept as 4.
            if (ratingsJson != null) {
                initialRating2 = qualityRating.intValue();
                initialRating3 = environmentRating.intValue();
                initialRating4 = serviceRating.intValue();
                initialRating5 = valueRating.intValue();
            }
        } catch (JSONException e) {
        }

    }
}
