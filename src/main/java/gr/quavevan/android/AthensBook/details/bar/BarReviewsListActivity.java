/*
 * Configures the bar reviews list with BarRatingActivity as the review editor. It also supplies
 * four criterion labels in the same order as the average keys, which match the ratingsMap keys
 * that BarDetailsMainActivity.bindRatings writes.
 */
package gr.quavevan.android.AthensBook.details.bar;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.ReviewsListActivity;

public class BarReviewsListActivity extends ReviewsListActivity {

    @Override
    protected Class<?> getReviewEditorClass() {
        return BarRatingActivity.class;
    }

    @Override
    protected int[] getRatingLabelIds() {
        return new int[] { R.string.barRatingsParam1Text, R.string.barRatingsParam2Text, R.string.barRatingsParam3Text, R.string.barRatingsParam4Text };
    }

    @Override
    protected String[] getRatingKeys() {
        return new String[] {"qualityRatingAvg", "envRatingAvg", "serviceRatingAvg", "crowdRatingAvg"};
    }

}
