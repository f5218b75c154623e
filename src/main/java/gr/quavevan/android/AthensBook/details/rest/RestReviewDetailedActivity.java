/*
 * Gives the restaurant review detail screen its four criterion labels and the short rating keys q,
 * e, s and v, listed in the same order, so the fourth label goes with v.
 */
package gr.quavevan.android.AthensBook.details.rest;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.details.ReviewDetailActivity;

public class RestReviewDetailedActivity extends ReviewDetailActivity {

    @Override
    protected int[] getRatingLabelIds() {
        return new int[] { R.string.restRatingsParam1Text, R.string.restRatingsParam2Text, R.string.restRatingsParam3Text, R.string.restRatingsParam4Text };
    }

    @Override
    protected String[] getRatingKeys() {
        return new String[] {"q", "e", "s", "v"};
    }

}
