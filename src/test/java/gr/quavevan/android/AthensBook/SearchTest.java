/*
 * Tests search opened from the main menu: the results, their order and row actions, the state with
 * no matches, and a new request cancelling the one in flight. toMainMenu prepares a later start
 * with location granted and waits until NetworkManager is ready before fixing the position. It is
 * package-visible, so other tests can reach the menu the same way. type sets the query and
 * advances the looper clock so delayed search work runs, and names reads the names of the rows now
 * on screen.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.search.SearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Search from the main menu's menu, through NetworkManager and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	/** A later start of the app, as the launcher runs it, up to the main menu; English names, location allowed and set to Syntagma. */
	static MainMenuActivity toMainMenu() {
		AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
		app.setFirstStart(false);
		app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit()
				.putInt("introLastShownInVersionCode", 1).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectedPoiLang", "1").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(SplashActivity.class).setup();
		MainMenuActivity menu = Screens.next(MainMenuActivity.class);
		// The fixed point set next is what the distances in the result ordering are taken from.
		Screens.waitFor(() -> NetworkManager.getInstance(menu).isReady());
		app.setFixedLocation(37.9755f, 23.7348f);
		return menu;
	}

	private static void type(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.searchText)).setText(text);
		// idleFor moves the looper clock 800 ms forward, so work posted with a delay after typing
		// gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}

	/**
	 * Reads only the rows attached to the RecyclerView, which are the ones laid out, not every
	 * item of the adapter.
	 */
	private static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.NameLbl)).getText().toString());
		}
		return names;
	}

	@Test
	public void aSearchListsTheMatchesByWeightThenDistanceAndItsRowsOpenTheMapDetailsAndOptions() throws Exception {
		toMainMenu().onOptionsItemSelected(new RoboMenuItem(R.id.searchmenu));
		SearchActivity search = Screens.next(SearchActivity.class);
		assertNull(search.getActionBar());		// its own toolbar is the one bar
		TextView status = (TextView) search.findViewById(R.id.searchStatus);
		type(search, "mus");
		// A three-letter query gets the search4chars message instead of results.
		assertEquals(search.getString(R.string.search4chars), status.getText().toString());

		type(search, "museum");
		RecyclerView list = (RecyclerView) search.findViewById(R.id.searchList);
		// The museum query yields five rows, and waitFor idles until the reply has been bound to
		// them.
		Screens.waitFor(() -> list.getChildCount() == 5);
		Screens.show(search, "search-results");
		// The server sends them in its own order; the one whose name starts with the word comes first, then the nearest.
		assertEquals(Arrays.asList("Museum of Cycladic Art", "Benaki Museum", "Byzantine and Christian Museum", "Acropolis Museum",
				"National Archaeological Museum"), names(list));

		// A tap on a museum row's bookmarks cell opens the map with the type 98013 and the row's
		// POI as JSON.
		list.getChildAt(1).findViewById(R.id.UserBookmarksCell).performClick();
		Intent map = shadowOf(search).getNextStartedActivity();
		assertEquals(POIMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(98013, map.getIntExtra("poiType", 0));
		assertEquals("Benaki Museum", new JSONObject(map.getStringExtra("poi")).getString("name"));

		// The options button opens a dialog whose texts include that row's name.
		list.getChildAt(0).findViewById(R.id.OptionsButton).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		assertTrue(Screens.texts(options.getWindow().getDecorView()).contains("Museum of Cycladic Art"));
		options.dismiss();

		type(search, "oinopnevma");
		// A bar result opens its details screen instead of the map, with type 17 and a row JSON
		// carrying id 1702.
		Screens.waitFor(() -> names(list).equals(Arrays.asList("Oinopnevma")));
		list.getChildAt(0).findViewById(R.id.UserBookmarksCell).performClick();
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(BarDetailsMainActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(17, details.getIntExtra("poiType", 0));
		assertEquals(1702, new JSONObject(details.getStringExtra("row")).getInt("id"));
	}

	@Test
	public void aSearchWithoutMatchesSaysSo() {
		toMainMenu().onOptionsItemSelected(new RoboMenuItem(R.id.searchmenu));
		SearchActivity search = Screens.next(SearchActivity.class);
		type(search, "xyzw");
		TextView status = (TextView) search.findViewById(R.id.searchStatus);
		Screens.waitFor(() -> status.getText().toString().equals(search.getString(R.string.searchNoresults)));
		// With no matches the veil view is visible along with the no-results text.
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchVeilView).getVisibility());
		Screens.show(search, "search-none");
	}

	@Test
	public void aNewSearchCancelsTheOldOne() {
		NetworkManager nm = NetworkManager.getInstance(toMainMenu());
		List<Object> replies = new ArrayList<Object>();
		// The listener keeps each reply's data, so the list shows how many replies came back and
		// what they were.
		StartupListener search = (event, data) -> replies.add(data);
		nm.searchPois(search, "museum");
		// cancelRequest is called with 21 before the second search. Only one reply then arrives,
		// the string false from the query with no matches.
		nm.cancelRequest(RuntimeEnvironment.getApplication(), 21);
		nm.searchPois(search, "xyzw");
		Screens.waitFor(() -> replies.contains("false"));

		assertEquals(Arrays.asList("false"), replies);
	}
}
