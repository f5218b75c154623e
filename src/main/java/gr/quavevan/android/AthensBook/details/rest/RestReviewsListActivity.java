/*
 * Configures the restaurant reviews list with RestRatingActivity as the review editor. It also
 * supplies four criterion labels in the same order as the average keys, which match the ratingsMap
 * keys that RestDetailsMainActivity.bindRatings writes.
 */
package gr.quavevan.android.AthensBook.details.rest;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.ReviewsListActivity;

public class RestReviewsListActivity extends ReviewsListActivity {

    @Override
    protected Class<?> getReviewEditorClass() {
        return RestRatingActivity.class;
    }

    @Override
    protected int[] getRatingLabelIds() {
        return new int[] { R.string.restRatingsParam1Text, R.string.restRatingsParam2Text, R.string.restRatingsParam3Text, R.string.restRatingsParam4Text };
    }

    @Override
    protected String[] getRatingKeys() {
        return new String[] {"qualityRatingAvg", "envRatingAvg", "serviceRatingAvg", "valueRatingAvg"};
    }

}
