/*
 * Gives the bar review detail screen its four criterion labels and the short rating keys q, e, s
 * and c, listed in the same order, so the first label goes with q.
 */
package gr.quavevan.android.AthensBook.details.bar;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.ReviewDetailActivity;

public class BarReviewDetailedActivity extends ReviewDetailActivity {

    @Override
    protected int[] getRatingLabelIds() {
        return new int[] { R.string.barRatingsParam1Text, R.string.barRatingsParam2Text, R.string.barRatingsParam3Text, R.string.barRatingsParam4Text };
    }

    @Override
    protected String[] getRatingKeys() {
        return new String[] {"q", "e", "s", "c"};
    }

}
