/*
 * Shows one review in detail. The user and age texts come from the launching intent, and the four
 * ratings and the review text are fetched from the service by review id. The ViewFlipper shows
 * child 0 while loading, child 1 once the response is parsed and child 2 on any error. The
 * response arrives in onStartupEvent, which reads the ratings with keys from the subclass's
 * getRatingKeys; getRatingLabelIds supplies the labels beside the bars.
 */
package gr.quavevan.android.AthensBook.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This provides the View for the detailed view of a review
 */
public abstract class ReviewDetailActivity extends Activity implements StartupListener {

    //Views
    ProgressBar progressBar;
    ViewFlipper flipper;
    RatingBar rating1, rating2, rating3, rating4;
    TextView userText, ageText, reviewText, creditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.details_reviewdetailed);

        progressBar = (ProgressBar) findViewById(R.id.detailsReviewDetailedProgress);
        flipper = (ViewFlipper) findViewById(R.id.detailsReviewDetailedFlipper);
        flipper.setDisplayedChild(0);
        // The labels depend only on the subclass's resource ids, so they are set before any data
        // arrives.
        setRatingTexts();
        rating1 = (RatingBar) findViewById(R.id.detailsReviewDetailedRating1);
        rating2 = (RatingBar) findViewById(R.id.detailsReviewDetailedRating2);
        rating3 = (RatingBar) findViewById(R.id.detailsReviewDetailedRating3);
        rating4 = (RatingBar) findViewById(R.id.detailsReviewDetailedRating4);
        userText = (TextView) findViewById(R.id.detailsReviewDetailedUser);
        ageText = (TextView) findViewById(R.id.detailsReviewDetailedAge);
        reviewText = (TextView) findViewById(R.id.detailsReviewDetailedActualText);
        creditText = (TextView) findViewById(R.id.detailsReviewDetailedA4fCreditText);

        Intent intent = getIntent();
        // -1 when the extra is absent, which shows the error view at once and makes the retry
        // button do nothing.
        final int reviewId = intent.getIntExtra("reviewId", -1);
        String username = intent.getStringExtra("username");
        String timestamp = intent.getStringExtra("timestamp");
        int poiType = intent.getIntExtra("poiType", -1);
        int poiId = intent.getIntExtra("poiId", -1);

        // The review id is recorded as decimal text: 57 becomes "57".
        AnalyticsManager.getInstance().recordEvent(4, String.format("%d", reviewId), poiType, poiId);

        //setup geoads
        GAView geoAdsView = (GAView) findViewById(R.id.geoadsView);
        ArrayList<String> categories = new ArrayList<>();
        // The poi type becomes the single category text, e.g. type 3 gives "3" and a missing type
        // gives "-1".
        categories.add(String.format("%d", poiType));
        geoAdsView.setPoiType(categories);

        // An empty or missing username leaves the layout's default user text.
        if (username != null && !username.equals("")) {
            String format = getString(R.string.detailsReviewDetailedFromUser);
            userText.setText(String.format(Locale.US, format, username));
        }

        if (timestamp != null) {
            ageText.setText(timestamp);
        }

        //Load the data from the server if possible
        if (reviewId >= 0) {
            // The reply is delivered to onStartupEvent.
            NetworkManager.getInstance(this).loadPoiData(this, 2, new Integer[]{reviewId});
        } else {
            showError();
        }

        TextView tryAgainButton = (TextView) findViewById(R.id.connectionFailedRetryButton);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewId >= 0) {
                    // The loading child is shown again before the request is repeated.
                    flipper.setDisplayedChild(0);
                    NetworkManager.getInstance(ReviewDetailActivity.this).loadPoiData(ReviewDetailActivity.this, 2, new Integer[]{reviewId});
                }
            }
        });
    }

    private void setRatingTexts() {
        int[] ratingValues = getRatingLabelIds();
        // Only a four-element array fills the labels; any other length leaves them as in the
        // layout.
        if (ratingValues.length == 4) {
            ((TextView) findViewById(R.id.detailsReviewDetailedRating1Text)).setText(ratingValues[0]);
            ((TextView) findViewById(R.id.detailsReviewDetailedRating2Text)).setText(ratingValues[1]);
            ((TextView) findViewById(R.id.detailsReviewDetailedRating3Text)).setText(ratingValues[2]);
            ((TextView) findViewById(R.id.detailsReviewDetailedRating4Text)).setText(ratingValues[3]);
        }
    }

    private void showError() {
        flipper.setDisplayedChild(2);
    }

    @Override
    public void onStartupEvent(String key, Object object) {
        String json = (String) object;
        // Any other key is treated as a failed load.
        if (key == null || !key.equals("jsonpoidata")) {
            showError();
            return;
        }
        // The literal reply "error" counts as a failed load.
        if (json == null || json.equals("error")) {
            showError();
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            try {
                // A response without a "review" object throws and ends in the error view.
                JSONObject reviewObj = jsonObj.getJSONObject("review");
                // getRatingKeys must return at least four keys, or the indexing throws and the
                // error view is shown. Each key is optional in the response, and a missing one
                // leaves its bar unchanged.
                String[] ratingKeys = getRatingKeys();
                if (reviewObj.has(ratingKeys[0])) {
                    rating1.setRating(reviewObj.getInt(ratingKeys[0]));
                }
                if (reviewObj.has(ratingKeys[1])) {
                    rating2.setRating(reviewObj.getInt(ratingKeys[1]));
                }
                if (reviewObj.has(ratingKeys[2])) {
                    rating3.setRating(reviewObj.getInt(ratingKeys[2]));
                }
                if (reviewObj.has(ratingKeys[3])) {
                    rating4.setRating(reviewObj.getInt(ratingKeys[3]));
                }

                if (reviewObj.has("text")) {
                    // A text that is present but JSON null is skipped, leaving the review text as
                    // it was.
                    if (!reviewObj.isNull("text")) {
                        String review = reviewObj.getString("text");
                        reviewText.setText(review);
                    }
                }
                creditText.setVisibility(View.VISIBLE);
                // The credit text and content view appear only after every field above was read
                // without an exception.
                flipper.setDisplayedChild(1);

            } catch (Exception e) {
                showError();
                return;
            }

        } catch (Exception e) {
            showError();
            return;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
    }

    protected abstract String[] getRatingKeys();

    protected abstract int[] getRatingLabelIds();
}
