/*
 * Opens the details screens of restaurants (type 14), bars (17) and supermarkets (16) directly,
 * with the extras the place lists give. Before each test the app signs in without an account on
 * Wi-Fi. Checks cover what the screens show and what reaches ApiServer: reports, ratings, likes,
 * display names and review pages. listRow fetches a place's row as its list received it. open
 * builds the screen via attached and waits for its flipper to leave child 0. back passes results
 * between activities, and rate fills the four bars. Child 1 holds the loaded page and child 2 the
 * error page, as the tests assert.
 */
package gr.quavevan.android.AthensBook.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.Screens;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.TestApp;
import gr.quavevan.android.AthensBook.details.bar.BarAmenitiesActivity;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.bar.BarReviewsListActivity;
import gr.quavevan.android.AthensBook.details.rest.RestAmenitiesActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestRatingActivity;
import gr.quavevan.android.AthensBook.details.rest.RestReviewDetailedActivity;
import gr.quavevan.android.AthensBook.details.rest.RestReviewsListActivity;
import gr.quavevan.android.AthensBook.details.smarket.SmarketDetailsMainActivity;
import gr.quavevan.android.AthensBook.lists.ListsDatabase;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The details screens of restaurants, bars and supermarkets, their amenities, ratings, tips,
 * display names and reviews, opened with the extras the place lists give, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {

	NetworkManager nm;

	@Before
	public void signIn() {
		// on Wi-Fi, where the branding sync fetches the badges
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		nm = NetworkManager.getInstance(RuntimeEnvironment.getApplication());
		// The manager is passed as its own startup listener. Readiness is then polled through
		// isReady.
		nm.signInWithoutAccount(nm);
		Screens.waitFor(() -> nm.isReady());
	}

	/** The row of the place as its category list got it from the server. */
	JSONObject listRow(int poiType, int id) throws Exception {
		// Fixes the device position before the list is loaded.
		Location syntagma = new Location("test");
		syntagma.setLatitude(37.9755);
		syntagma.setLongitude(23.7348);
		nm.updateLocation(syntagma);
		// A one-element array, so the listener lambda can store the reply that the wait then
		// polls.
		final String[] rows = new String[1];
		// The reply is the list's JSON array as text.
		nm.loadPois(poiType, (StartupListener) (event, param) -> rows[0] = (String) param);
		Screens.waitFor(() -> rows[0] != null);
		JSONArray array = new JSONArray(rows[0]);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getInt("id") == id) {
				return array.getJSONObject(i);
			}
		}
		// The id is not in the server's list for that type.
		throw new AssertionError("no place " + id);
	}

	/** Opens the details screen with the extras ListPOIActivity.onItemClick gives, and waits for its load. */
	<T extends PoiDetailsActivity> T open(Class<T> screen, int poiType, JSONObject row) throws Exception {
		// The same extras as a tap in the place list. showBadge is true, so the branded badge may
		// be shown.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("row", row.toString())
				.putExtra("poiType", poiType).putExtra("showBadge", true);
		T details = attached(() -> Robolectric.buildActivity(screen, intent).setup().get());
		ViewFlipper flipper = (ViewFlipper) details.findViewById(R.id.detailsMainFlipper);
		// Leaving child 0 means the details reply has been handled, whether it was data or error.
		Screens.waitFor(() -> flipper.getDisplayedChild() != 0);
		return details;
	}

	/**
	 * Brings a screen up as a device does: replies that come while it starts wait, as they wait
	 * behind the first frame's barrier on a device, until its views are attached.
	 */
	static <T> T attached(java.util.function.Supplier<T> start) throws Exception {
		// postSyncBarrier and removeSyncBarrier are hidden MessageQueue methods, so they are
		// called by reflection. Synchronous messages posted during setup wait behind the barrier
		// and run only after it is removed, when the views are attached.
		MessageQueue queue = Looper.getMainLooper().getQueue();
		int barrier = (Integer) MessageQueue.class.getMethod("postSyncBarrier").invoke(queue);
		T screen = start.get();
		MessageQueue.class.getMethod("removeSyncBarrier", int.class).invoke(queue, barrier);
		return screen;
	}

	static boolean dimmed(View screen, int imageId) {
		// Tests for an image alpha of exactly 55. Any other value counts as not dimmed.
		return ((ImageView) screen.findViewById(imageId)).getImageAlpha() == 55;
	}

	@Test
	public void aRestaurantShowsItsDetailsFromTheServer() throws Exception {
		// the branded badge of restaurants, once the branding sync has it
		Screens.waitFor(() -> nm.getBrandedSections().get(14).assets.get("inDetailsBadge") != null
				&& nm.getBrandingAssets().getBitmap(nm.getBrandedSections().get(14).assets.get("inDetailsBadge").url) != null);
		RestDetailsMainActivity details = open(RestDetailsMainActivity.class, 14, listRow(14, 1401));
		String texts = Screens.show(details, "details-restaurant");

		// Child 1, the loaded page.
		assertEquals(1, ((ViewFlipper) details.findViewById(R.id.detailsMainFlipper)).getDisplayedChild());
		// The two opening periods appear on separate lines.
		assertTrue(texts, texts.contains("12:00 - 16:00\n19:00 - 01:00"));
		assertTrue(texts, texts.contains("€15-25"));
		assertTrue(texts, texts.contains("3 reviews"));
		assertTrue(texts, texts.contains("13 ratings"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.awards2014).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.awards2013).getVisibility());
		assertFalse(details.findViewById(R.id.detailsMainClaimBusinessButton).isEnabled());
		assertTrue(dimmed(details.getWindow().getDecorView(), R.id.detailsMainHasDelivery));
		assertFalse(dimmed(details.getWindow().getDecorView(), R.id.detailsMainTakesCreditCard));
		Screens.waitFor(() -> details.findViewById(R.id.detailsMainTopBarImage).getVisibility() == View.VISIBLE);

		details.findViewById(R.id.detailsMainAmenitiesLinkRL).performClick();
		RestAmenitiesActivity amenities = Screens.next(RestAmenitiesActivity.class);
		Screens.show(amenities, "details-restaurant-amenities");
		assertTrue(dimmed(amenities.getWindow().getDecorView(), R.id.detailsAmenitiesImage1));
		assertFalse(dimmed(amenities.getWindow().getDecorView(), R.id.detailsAmenitiesImage4));
		assertEquals(View.GONE, amenities.findViewById(R.id.detailsAmenitiesNoAdditionalInfo).getVisibility());

		details.findViewById(R.id.detailsMainMapLinkRL).performClick();
		// The map link starts an activity, and its poiType extra is asserted.
		assertEquals(98014, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("poiType", 0));
		details.findViewById(R.id.detailsMainReportBadPoiButton).performClick();
		ArrayList<View> send = new ArrayList<View>();
		// Finds the dialog's Send button by its text and taps the first match.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(send, "Send", View.FIND_VIEWS_WITH_TEXT);
		send.get(0).performClick();
		// The report reaches the server with this place's type and id.
		Screens.waitFor(() -> TestApp.server().reports().toString().contains("\"poiType\":14,\"poiId\":1401"));
	}

	@Test
	public void aBarShowsItsDetailsAndAnUnknownPlaceTheErrorPage() throws Exception {
		BarDetailsMainActivity details = open(BarDetailsMainActivity.class, 17, listRow(17, 1701));
		String texts = Screens.show(details, "details-bar");

		assertTrue(texts, texts.contains("19:00 - 03:00"));
		assertTrue(dimmed(details.getWindow().getDecorView(), R.id.detailsMainHasFood));
		assertFalse(dimmed(details.getWindow().getDecorView(), R.id.detailsMainHasOutdoors));
		details.findViewById(R.id.detailsMainAmenitiesLinkRL).performClick();
		Screens.show(Screens.next(BarAmenitiesActivity.class), "details-bar-amenities");

		// The same row with an id the server doesn't know must lead to the error page.
		BarDetailsMainActivity unknown = open(BarDetailsMainActivity.class, 17, listRow(17, 1701).put("id", 9999));
		assertEquals(2, ((ViewFlipper) unknown.findViewById(R.id.detailsMainFlipper)).getDisplayedChild());
		Screens.show(unknown, "details-error");
	}

	@Test
	public void aRestaurantAddedToAListFromItsDetailsKeepsItsPriceRange() throws Exception {
		// The list exists only locally, so the add-to-list dialog has a row to offer.
		ListsDatabase db = ListsDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		db.insertList(new gr.quavevan.android.AthensBook.lists.List("list-1", "Dinners", 1, 0, null, System.currentTimeMillis()));
		RestDetailsMainActivity details = open(RestDetailsMainActivity.class, 14, listRow(14, 1401));

		details.findViewById(R.id.OptionsButton).performClick();
		ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		options.performItemClick(null, 1, 0);		// share, add to list
		Dialog addToList = ShadowDialog.getLatestDialog();
		ListView lists = (ListView) addToList.findViewById(R.id.ListsToAddLbl);
		Screens.waitFor(() -> lists.getAdapter() != null);
		// getView builds the first list's row from the adapter and taps it.
		lists.getAdapter().getView(0, null, lists).performClick();

		// The bookmark's third metadata field keeps the row's price range, here 2.
		assertEquals("2", db.getBookmarks("list-1").get(0).getMetadata3());
		db.close();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity caller, Activity screen) {
		// Robolectric does not return results by itself, so the result code and intent are handed
		// to the caller by hand.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Sets the four bars and presses OK. */
	static void rate(RatingsActivity screen, int... stars) {
		// Expects at least four star values, one per bar, in this order.
		int[] bars = {R.id.detailsRatingbar1, R.id.detailsRatingbar2, R.id.detailsRatingbar3, R.id.detailsRatingbar4};
		for (int i = 0; i < 4; i++) {
			((RatingBar) screen.findViewById(bars[i])).setRating(stars[i]);
		}
		screen.findViewById(R.id.detailsRatingOKButton).performClick();
	}

	@Test
	public void aFirstRatingNeedsAllFourBarsAndOnlyAChangedOneIsSentAgain() throws Exception {
		RestDetailsMainActivity details = open(RestDetailsMainActivity.class, 14, listRow(14, 1402));
		// The place starts with 7 ratings on the server.
		assertTrue(Screens.texts(details.getWindow().getDecorView()).contains("7 ratings"));

		details.findViewById(R.id.detailsMainRatingLinkRL).performClick();
		RestRatingActivity first = Screens.next(RestRatingActivity.class);
		// The first rating also opens the tip terms on top.
		Screens.show(Screens.next(TipTermsActivity.class), "details-tipterms");
		// A zero on the fourth bar is refused with a prompt, and the screen stays open.
		rate(first, 4, 4, 4, 0);
		assertTrue(Screens.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Tap the stars"));
		assertFalse(first.isFinishing());
		Screens.show(first, "details-rating");
		rate(first, 4, 4, 4, 3);
		Screens.waitFor(() -> ratingsOf(14, 1402).contains("[4,4,4,3]"));
		// The details screen receives the result of the first rating.
		back(details, first);

		details.findViewById(R.id.detailsMainRatingLinkRL).performClick();
		RestRatingActivity unchanged = Screens.next(RestRatingActivity.class);
		// The next opening is pre-filled with the ratings already sent.
		assertEquals(3f, ((RatingBar) unchanged.findViewById(R.id.detailsRatingbar4)).getRating(), 0);
		unchanged.findViewById(R.id.detailsRatingOKButton).performClick();
		assertTrue(unchanged.isFinishing());
		// OK with nothing changed finishes the screen without newRatingsJson in the result.
		assertFalse(shadowOf(unchanged).getResultIntent().hasExtra("newRatingsJson"));

		details.findViewById(R.id.detailsMainRatingLinkRL).performClick();
		rate(Screens.next(RestRatingActivity.class), 4, 4, 4, 5);
		// Only the changed fourth bar differs from the earlier ratings.
		Screens.waitFor(() -> ratingsOf(14, 1402).contains("[4,4,4,5]"));
		// The count is 8: this account's rating is counted once, though it was sent twice.
		assertTrue(Screens.texts(open(RestDetailsMainActivity.class, 14, listRow(14, 1402)).getWindow().getDecorView()).contains("8 ratings"));
	}

	/**
	 * Turns checked exceptions into AssertionError, so it can be used inside wait lambdas.
	 */
	static String ratingsOf(int poiType, int poiId) {
		try {
			return TestApp.server().ratings(poiType, poiId).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aTipAsksForADisplayNameOnlyWhenThereIsNone() throws Exception {
		RestDetailsMainActivity details = open(RestDetailsMainActivity.class, 14, listRow(14, 1403));
		details.findViewById(R.id.detailsMainRatingLinkRL).performClick();
		RestRatingActivity first = Screens.next(RestRatingActivity.class);
		Screens.next(TipTermsActivity.class);
		((EditText) first.findViewById(R.id.detailsTipActualMessage)).setText("Ask for extra tzatziki.");
		rate(first, 5, 4, 4, 5);

		// A first tip without a display name leads to the name screen.
		DisplayNameActivity name = Screens.next(DisplayNameActivity.class);
		((EditText) name.findViewById(R.id.detailsTipDisplayNameEditText)).setText("Γιώργος");
		Screens.show(name, "details-displayname");
		name.findViewById(R.id.detailsTipDisplayNameSetButton).performClick();
		Screens.waitFor(name::isFinishing);
		// The name's result goes back to the rating screen, which then finishes and passes its own
		// result back.
		back(first, name);
		assertTrue(first.isFinishing());
		back(details, first);

		details.findViewById(R.id.detailsMainRatingLinkRL).performClick();
		RestRatingActivity second = Screens.next(RestRatingActivity.class);
		((EditText) second.findViewById(R.id.detailsTipActualMessage)).setText("Cash only.");
		second.findViewById(R.id.detailsRatingOKButton).performClick();
		Screens.waitFor(second::isFinishing);
		// The second tip needs no name screen, since a name is now set.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Opened again, so the reviews list includes both tips just posted.
		open(RestDetailsMainActivity.class, 14, listRow(14, 1403)).findViewById(R.id.detailsMainReviewsLinkRL).performClick();
		ReviewsListActivity reviews = Screens.next(RestReviewsListActivity.class);
		Screens.waitFor(() -> reviews.getListAdapter() != null);
		String texts = Screens.show(reviews, "details-reviews-own");
		assertTrue(texts, texts.contains("Cash only.") && texts.contains("Ask for extra tzatziki.") && texts.contains("Γιώργος, just now"));
		assertFalse(row(reviews, 0).findViewById(R.id.detailsReviewsListCellLikeLL).hasOnClickListeners());		// no likes of one's own
	}

	@Test
	public void aDisplayNameMustBeFreeAndOfLettersDigitsAndSpaces() {
		DisplayNameActivity screen = Robolectric.buildActivity(DisplayNameActivity.class).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.detailsTipDisplayNameEditText);
		name.setText("A23456789 123456789 123456789 123456789 1");
		// The text set above has 41 characters; only 40 are kept.
		assertEquals(40, name.length());		// the field takes no more
		// Each pair is an input and a fragment of the error it must produce.
		String[][] refused = {{"", "enter"}, {"Nick", "at least 5"}, {"Nick~name", "not allowed"}, {"Νίκος!", "not allowed"}, {"mariak", "taken"}};
		for (String[] name_error : refused) {
			name.setText(name_error[0]);
			// The previous error is cleared, so the wait sees the new one.
			name.setError(null);
			screen.findViewById(R.id.detailsTipDisplayNameSetButton).performClick();
			Screens.waitFor(() -> name.getError() != null);
			assertTrue(name_error[0], name.getError().toString().contains(name_error[1]));
		}
		// Greek letters and a space are accepted.
		name.setText("Άννα Καλλιόπη");
		screen.findViewById(R.id.detailsTipDisplayNameSetButton).performClick();
		Screens.waitFor(screen::isFinishing);
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("displayNameStatus", false));
	}

	/** The reviews list as the details screen opens it, once its first page is in. */
	static ReviewsListActivity reviewsOf(PoiDetailsActivity details, Class<? extends ReviewsListActivity> screen) {
		details.findViewById(R.id.detailsMainReviewsLinkRL).performClick();
		ReviewsListActivity reviews = Screens.next(screen);
		Screens.waitFor(() -> reviews.getListAdapter() != null);
		return reviews;
	}

	static View row(ReviewsListActivity reviews, int position) {
		ListView list = reviews.getListView();
		// Converts an adapter position to a child index. For example, with one header and the
		// first visible position at 0, position 1 is child 2.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void reviewsAndTipsComeInPagesOfTwenty() throws Exception {
		ReviewsListActivity reviews = reviewsOf(open(BarDetailsMainActivity.class, 17, listRow(17, 1704)), BarReviewsListActivity.class);
		// The place has 21 reviews and tips. The first page holds 20, and the footer offers the
		// one left.
		assertEquals(20, reviews.getListAdapter().getCount());
		Screens.show(reviews, "details-reviews");
		assertEquals("Load 1 more", Screens.texts(reviews.footerFlipper).trim());

		reviews.footerFlipper.performClick();
		Screens.waitFor(() -> reviews.getListAdapter().getCount() == 21);
		// Once everything is loaded the footer is removed.
		assertEquals(0, reviews.getListView().getFooterViewsCount());
	}

	@Test
	public void aReviewsReplyThatIsNotJsonOffersTheRetry() {
		ReviewsListActivity reviews = Robolectric.buildActivity(RestReviewsListActivity.class,
				new Intent().putExtra("poiType", 14).putExtra("poiId", 1401)).setup().get();
		// The handler is called directly with an HTML body, as if the server had answered that
		// way.
		reviews.onStartupEvent("jsonpoidata", "<html>Server error</html>");
		assertEquals(2, ((ViewFlipper) reviews.findViewById(R.id.detailsReviewsListFlipper)).getDisplayedChild());
	}

	@Test
	public void aLikeChangesTheCountOnTheServerAndAReviewOpensInFull() throws Exception {
		RestDetailsMainActivity details = open(RestDetailsMainActivity.class, 14, listRow(14, 1401));
		ReviewsListActivity reviews = reviewsOf(details, RestReviewsListActivity.class);
		// Per the ordering in the trailing comment, row 1 is tip 2.
		View tip = row(reviews, 1);		// newest first: review 3, tip 2, review 1
		tip.findViewById(R.id.detailsReviewsListCellLikeLL).performClick();
		// The count changes in the view before the server confirms it.
		assertEquals("6", ((TextView) tip.findViewById(R.id.detailsReviewsListCellLikeTxt)).getText().toString());
		String liked = TestApp.server().baseUrl() + "/poi/likedTips/" + nm.getSessionId() + "/14";
		// The server's list of this session's liked tips for type 14.
		Screens.waitFor(() -> read(liked).equals("[2]"));
		reviews.onBackPressed();
		back(details, reviews);
		// The details screen gets the liked ids back through the result.
		assertEquals("[2]", ((PoiDetailsActivity) details).favouriteIds.toString());
		ReviewsListActivity again = reviewsOf(details, RestReviewsListActivity.class);
		// Reopened, the list shows the count from the server.
		assertEquals(6, ((JSONObject) again.getListAdapter().getItem(1)).getInt("likescount"));

		row(again, 0).performClick();
		ReviewDetailActivity review = Screens.next(RestReviewDetailedActivity.class);
		Screens.waitFor(() -> ((ViewFlipper) review.findViewById(R.id.detailsReviewDetailedFlipper)).getDisplayedChild() == 1);
		String texts = Screens.show(review, "details-review");
		assertTrue(texts, texts.contains("Traveller77") && texts.contains("Lovely terrace"));
		assertEquals(3f, ((RatingBar) review.findViewById(R.id.detailsReviewDetailedRating3)).getRating(), 0);
	}

	static String read(String url) {
		// A plain GET, with the body read whole as UTF-8.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aSupermarketShowsItsDetailsAndLoadsAgainAfterAnError() throws Exception {
		// The row is fetched while the API URL is still the real one.
		JSONObject row = listRow(16, 1601);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String api = settings.getString("apiBaseUrl", null);
		settings.edit().putString("apiBaseUrl", "http://127.0.0.1:1").commit();		// nothing answers there
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmarketDetailsMainActivity.class).putExtra("row", row.toString()).putExtra("poiType", 16);
		SmarketDetailsMainActivity market = attached(() -> Robolectric.buildActivity(SmarketDetailsMainActivity.class, intent).setup().get());
		ViewFlipper flipper = (ViewFlipper) market.findViewById(R.id.smarketDetailsFlipper);
		// Child 2, the error page, once the failed request has been handled.
		Screens.waitFor(() -> flippedTo(flipper, 2));

		// The right URL is restored before the retry, so the second load succeeds.
		settings.edit().putString("apiBaseUrl", api).commit();
		market.findViewById(R.id.connectionFailedRetryButton).performClick();
		Screens.waitFor(() -> flippedTo(flipper, 1));
		String texts = Screens.show(market, "details-smarket");
		for (String shown : new String[] {"Agora Market", "08:00 - 21:00", "Recycling\nTake-away\nDelivery\nFood", "Mobile coupons",
				"ATM: Olympia Bank", "Recycling: packaging, batteries", "Bill payments"}) {
			assertTrue(texts, texts.contains(shown));
		}
		// Cell 1 of the first amenities row is shown normally, while cell 2 is dimmed.
		assertFalse(dimmed(market.findViewById(R.id.smarketDetailsAmenitiesRow1), R.id.amenitiesImageCell1));
		assertTrue(dimmed(market.findViewById(R.id.smarketDetailsAmenitiesRow1), R.id.amenitiesImageCell2));
	}

	/** The supermarket's page flips 800 ms after the reply. */
	static boolean flippedTo(ViewFlipper flipper, int child) {
		// Each poll moves the main looper's clock 100 ms, so the flip delayed after the reply
		// comes due while the wait repeats.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return flipper.getDisplayedChild() == child;
	}
}
