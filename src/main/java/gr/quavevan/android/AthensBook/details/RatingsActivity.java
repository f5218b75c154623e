/*
 * Lets the user rate a place on four bars and write an optional tip of up to 200 characters, then
 * sends whatever needs sending to the app service and finishes with RESULT_OK. onCreate reads the
 * place type, id and any existing ratings from the launching intent. It lets the subclass build
 * its views and fill the bars through initViews and loadRatings, then wires the listeners. Tapping
 * OK checks the bars and sends ratings at once. For a tip it first asks the service for a display
 * name; the answer reaches onStartupEvent, which either sends the tip or opens
 * DisplayNameActivity, whose result comes back through onActivityResult.
 */
package gr.quavevan.android.AthensBook.details;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * This provides the View for setting the ratings and writing a tip
 */
public abstract class RatingsActivity extends Activity implements StartupListener {

    //Parameters
    int poiType;
    int poiId;
    protected boolean fromReviewsList;
    /**
     * String resource id of the toast to show once submission is done; 0 means no toast, and
     * showPendingToast resets it to 0 after showing it.
     */
    int pendingMessageId = 0;
    protected Intent resultIntent;
    /**
     * Null when the caller passed no existing ratings string; the OK click then treats this as a
     * first rating, requiring all four bars, and otherwise sends ratings only when they differ
     * from the initial values.
     */
    protected String ratingsJson;
    /**
     * Compared in order against bars 1 to 4 on OK to decide whether the ratings changed; they stay
     * 0 unless a subclass assigns them.
     */
    protected int initialRating2;
    protected int initialRating3;
    protected int initialRating4;
    protected int initialRating5;

    //Views
    TextView tipPrompt;
    TextView policyLink;
    ViewSwitcher submitSwitcher;
    /**
     * Milliseconds of the last onPause; 0 until the first pause, so onResume never re-registers on
     * a fresh start.
     */
    long lastPauseTime;
    /**
     * Captured on OK so onStartupEvent and onActivityResult can still submit it after the
     * asynchronous display-name check.
     */
    String tipMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.details_ratings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Setup the appearance
        int topBarColor = getResources().getColor(R.color.detailsRatingsTopBar);
        View topBar = findViewById(R.id.detailsRatingbarTopBar);
        topBar.setBackgroundColor(topBarColor);
        UiUtils.setStatusBarColor(this.getWindow(), topBarColor, true);

        //Save parameters
        Intent intent = getIntent();
        poiType = intent.getIntExtra("poiType", -1);
        poiId = intent.getIntExtra("poiId", -1);
        fromReviewsList = intent.getBooleanExtra("isFromReviewsList", false);

        ratingsJson = intent.getStringExtra("ratingsJString");
        // May be null if the extra is absent; it is handed unchanged to the subclass's
        // loadRatings.
        HashMap<String, Double> ratingsMap = (HashMap<String, Double>) intent.getSerializableExtra("ratingsMap");

        submitSwitcher = (ViewSwitcher) findViewById(R.id.detailsRatingsSubmitSwitcher);
        // Child 0 is the normal submit button; child 1 is shown while a submission is in progress.
        submitSwitcher.setDisplayedChild(0);

        //Initial tip prompt message - similar to TipTextWatcher
        String fullMessageFormat = getString(R.string.detailsRatingsWriteTipText1);
        int maxCharacters = 200;
        // Gives the same text TipTextWatcher produces for an empty field, so the prompt reports
        // 200 characters left before any typing.
        String fullMessage = String.format(Locale.US, fullMessageFormat, maxCharacters);
        tipPrompt = (TextView) findViewById(R.id.detailsTipPromptMessage);
        tipPrompt.setText(fullMessage);
        // Runs before loadRatings so the subclass's views exist when the bars and scores are
        // filled.
        initViews();

        //Load the existing ratings
        loadRatings(ratingsMap);

        //Set listeners
        EditText tipActualText = (EditText) findViewById(R.id.detailsTipActualMessage);
        // Listeners are attached after loadRatings, so the values it sets do not pass through
        // RatingChangeListener.
        tipActualText.addTextChangedListener(new TipTextWatcher());
        RatingBar rating1 = (RatingBar) findViewById(R.id.detailsRatingbar1);
        rating1.setOnRatingBarChangeListener(new RatingChangeListener());
        RatingBar rating2 = (RatingBar) findViewById(R.id.detailsRatingbar2);
        rating2.setOnRatingBarChangeListener(new RatingChangeListener());
        RatingBar rating3 = (RatingBar) findViewById(R.id.detailsRatingbar3);
        rating3.setOnRatingBarChangeListener(new RatingChangeListener());
        RatingBar rating4 = (RatingBar) findViewById(R.id.detailsRatingbar4);
        rating4.setOnRatingBarChangeListener(new RatingChangeListener());
        LinearLayout okButton = (LinearLayout) findViewById(R.id.detailsRatingOKButton);
        okButton.setOnClickListener(new OkButtonClickListener());
        policyLink = (TextView) findViewById(R.id.detailsPolicyMessageLink);
        policyLink.setOnClickListener(new PolicyLinkClickListener());

        //Result returned to the caller
        resultIntent = new Intent();


        //In the first run, the user will be prompted to read the terms
        SharedPreferences preferences = getSharedPreferences("gr.quavevan.android.AthensBook", MODE_PRIVATE);
        boolean hasRead = preferences.getBoolean("hasReadRatingTerms", false);

        if (hasRead == false) {
            // The flag is committed before the terms screen opens, so the terms appear by
            // themselves only on the first visit; afterwards they open only through the policy
            // link.
            preferences.edit().putBoolean("hasReadRatingTerms", true).commit();
            showTipTerms();
        }

        lastPauseTime = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (policyLink == null) policyLink = (TextView) findViewById(R.id.detailsPolicyMessageLink);
        // PolicyLinkClickListener disables the link when tapped, so it is re-enabled on returning
        // from the terms screen.
        if (!policyLink.isEnabled()) policyLink.setEnabled(true);
        //Register again with the service after a pause of more than 10 minutes
        if (lastPauseTime > 0 && (System.currentTimeMillis() - lastPauseTime > 600000)) {
            NetworkManager.getInstance(this).registerCallback(this);
        }

    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
        if (!fromReviewsList) {
            overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
        }
    }

    //---- General methods and functions ----

    //Set the ratings of the four bars
    protected void setRatings(int rating1, int rating2, int rating3, int rating4) {
        RatingBar bar = (RatingBar) findViewById(R.id.detailsRatingbar1);
        bar.setRating(rating1);
        bar = (RatingBar) findViewById(R.id.detailsRatingbar2);
        bar.setRating(rating2);
        bar = (RatingBar) findViewById(R.id.detailsRatingbar3);
        bar.setRating(rating3);
        bar = (RatingBar) findViewById(R.id.detailsRatingbar4);
        bar.setRating(rating4);
    }

    /**
     * A null score leaves that text unchanged. A null or "0" reviewCount leaves the count text
     * unchanged, and "1" uses the singular string. Any other value must parse as an integer or
     * Integer.parseInt throws; "12" fills the plural format with 12.
     */
    protected void setScoreTexts(String score1, String score2, String score3, String score4, String reviewCount) {
        if (score1 != null) {
            TextView score = (TextView) findViewById(R.id.detailsRatingScore1);
            score.setText(score1);
        }
        if (score2 != null) {
            TextView score = (TextView) findViewById(R.id.detailsRatingScore2);
            score.setText(score2);
        }
        if (score3 != null) {
            TextView score = (TextView) findViewById(R.id.detailsRatingScore3);
            score.setText(score3);
        }
        if (score4 != null) {
            TextView score = (TextView) findViewById(R.id.detailsRatingScore4);
            score.setText(score4);
        }
        if (reviewCount != null && !reviewCount.equals("0")) {
            String formatted;
            if (reviewCount.equals("1")) {
                formatted = getString(R.string.detailsMainReviewLink3);
            } else {
                String ratingCountFormat = getString(R.string.detailsMainReviewLink2);
                int c = Integer.parseInt(reviewCount);
                formatted = String.format(Locale.US, ratingCountFormat, c);
            }
            TextView count = (TextView) findViewById(R.id.detailsRatingCount);
            count.setText(formatted);
        }
    }

    //Inner class listeners
    private class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The cast truncates, so any value below 1, such as 0.5, is raised to 1, whether the
            // change came from the user or from code. The nested setRating fires this listener
            // again with 1, which changes nothing.
            if ((int) rating == 0) ratingBar.setRating((float) 1);
        }
    }

    //This changes the hint when the number of available characters changes
    private class TipTextWatcher implements TextWatcher {

        String fullHintFormat = getString(R.string.detailsRatingsWriteTipText1);
        String oneLeftHint = getString(R.string.detailsRatingsWriteTipText2);
        int maxCharacters = 200;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts down from 200 by the current length: 195 typed characters give 5. Exactly 1
            // left switches to the singular hint.
            int leftCharacters = maxCharacters - s.length();
            String newHint = null;
            if (leftCharacters == 1) {
                newHint = oneLeftHint;
            } else {
                newHint = String.format(Locale.US, fullHintFormat, leftCharacters);
            }
            tipPrompt.setText(newHint);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class OkButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            tipMessage = ((EditText) findViewById(R.id.detailsTipActualMessage)).getText().toString();
            Float l1 = ((RatingBar) findViewById(R.id.detailsRatingbar1)).getRating();
            Float l2 = ((RatingBar) findViewById(R.id.detailsRatingbar2)).getRating();
            Float l3 = ((RatingBar) findViewById(R.id.detailsRatingbar3)).getRating();
            Float l4 = ((RatingBar) findViewById(R.id.detailsRatingbar4)).getRating();

            boolean noTip = (tipMessage == null || tipMessage.equals(""));
            boolean allRated = (!l1.equals(0f) && !l2.equals(0f) && !l3.equals(0f) && !l4.equals(0f));
            // Bar 1 is compared with initialRating2, bar 2 with initialRating3, and so on; any
            // single difference counts as changed.
            boolean ratingsChanged = (!l1.equals(Float.valueOf(initialRating2)) || !l2.equals(Float.valueOf(initialRating3)) || !l3.equals(Float.valueOf(initialRating4)) || !l4.equals(Float.valueOf(initialRating5)));

            // With no existing ratings, a tip with any bar at 0 shows the tip-needs-rating dialog,
            // and no tip with any bar at 0 shows the rate dialog. With existing ratings both
            // dialogs are skipped.
            if (ratingsJson==null && !noTip && !allRated)
                AthensBookDialogs.showMessageDialog(RatingsActivity.this, getResources().getString(R.string.detailsRatingsFirstTimeTipNeedsRate), getResources().getString(R.string.dialog_GotIt));
            else if (ratingsJson==null && !allRated)
                AthensBookDialogs.showMessageDialog(RatingsActivity.this, getResources().getString(R.string.detailsRatingsFirstTimeRate), getResources().getString(R.string.dialog_GotIt));
            else {

                //Switch the submit button view while submitting
                submitSwitcher.setDisplayedChild(1);

                AppService service = NetworkManager.getInstance(RatingsActivity.this);

                boolean shouldSubmitTip, shouldSubmitRatings;
                shouldSubmitTip = !noTip;
                // First ratings are sent only when all four are set, existing ones only when
                // changed; initial values 4,3,5,2 with bars still at 4,3,5,2 send nothing.
                shouldSubmitRatings = (ratingsJson == null && allRated) || (ratingsJson != null && ratingsChanged);

                // With unchanged ratings and an empty tip, the activity finishes at once without a
                // toast.
                if (!shouldSubmitTip && !shouldSubmitRatings) finishWithResult();
                else {
                    //Set the pending message id
                    pendingMessageId = 0;
                    // The toast text is chosen by what is being sent, but it is shown only when
                    // the flow ends.
                    if (shouldSubmitTip && shouldSubmitRatings) pendingMessageId = R.string.detailsRatingsTipAndRatingSubmitted;
                    else if (shouldSubmitTip) pendingMessageId = R.string.detailsRatingsTipSubmitted;
                    else if (shouldSubmitRatings) pendingMessageId = R.string.detailsRatingsRatingSubmitted;

                    if (shouldSubmitRatings) {
                        // Ratings are sent and the subclass notified right away, before any tip
                        // handling. They therefore go out even if the tip is never submitted. With
                        // a tip, the flow continues in onStartupEvent.
                        service.submitRatings(new Object[]{poiType, poiId, l1.intValue(), l2.intValue(), l3.intValue(), l4.intValue()});
                        AnalyticsManager.getInstance().recordEvent(14, null, poiType, poiId);
                        onRatingsSubmitted(l1, l2, l3, l4);
                    }

                    //If there is a tip, continue through the service callback, else finish immediately
                    if (shouldSubmitTip) service.getTipDisplayedName(RatingsActivity.this);
                    else {
                        // With ratings only, the toast and finish happen without waiting for any
                        // callback.
                        showPendingToast();
                        finishWithResult();
                    }
                }
            }
        }
    }


    private void showTipTerms() {
        Intent intent = new Intent(RatingsActivity.this, TipTermsActivity.class);
        startActivity(intent);
    }

    private class PolicyLinkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            showTipTerms();
        }
    }

    private void showDisplayNameActivity() {
        Intent intent = new Intent(RatingsActivity.this, DisplayNameActivity.class);
        // onActivityResult handles only request code 0.
        startActivityForResult(intent, 0);
    }

    private void showPendingToast() {
        if (pendingMessageId != 0) {
            Toast.makeText(RatingsActivity.this, getString(pendingMessageId), Toast.LENGTH_LONG).show();
            // Reset so the same message is never shown twice.
            pendingMessageId = 0;
        }
    }

    //Set the activity to finish
    private void finishWithResult() {
        // Puts the submit button back before finishing.
        submitSwitcher.setDisplayedChild(0);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        if (!fromReviewsList) {
            overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or false result leaves the activity open with the submit button already
        // restored, so OK can be tapped again; tipMessage and pendingMessageId keep their values.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            boolean status = data.getBooleanExtra("displayNameStatus", false);
            if (status == true) {
                AppService service = NetworkManager.getInstance(this);
                service.submitTipMessage(poiType, poiId, tipMessage);
                AnalyticsManager.getInstance().recordEvent(3, null, poiType, poiId);
                showPendingToast();
                finishWithResult();
            }
        }
    }

    @Override
    public void onStartupEvent(String key, Object value) {
        // Events with other keys are ignored. The value is read as a Boolean saying whether a
        // display name already exists; a null value leaves the submitting view showing.
        if (key == null || !key.equals("getTipDisplayedName")) return;
        if (value != null && (boolean) value == false) {
            // With no display name, the submit button is restored and the user is asked for a
            // name; the tip is sent later in onActivityResult.
            submitSwitcher.setDisplayedChild(0);
            showDisplayNameActivity();
        } else if (value != null && (boolean) value == true) {
            AppService service = NetworkManager.getInstance(this);
            service.submitTipMessage(poiType, poiId, tipMessage);
            AnalyticsManager.getInstance().recordEvent(3, null, poiType, poiId);
            showPendingToast();
            finishWithResult();
        }
    }

    //---- Abstract Methods -----

    protected abstract void loadRatings(HashMap<String,Double> map);

    /**
     * Called right after submitRatings is requested, with the four bar values.
     */
    protected abstract void onRatingsSubmitted(Float l1, Float l2, Float l3, Float l4);

    protected abstract void initViews();
}
