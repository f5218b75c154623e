/*
 * Robolectric tests that drive the category lists from the main menu down to their rows, maps,
 * calls and bookmarks. mainMenu brings the app from SplashActivity to a ready MainMenuActivity and
 * keeps its controller in menu, which tap, open, back and choose then use, so a test must call
 * mainMenu before any of them. Tests that only need a list use listOf instead: it signs in, plants
 * the rows as the last list reply in NetworkManager and builds ListPOIActivity straight from an
 * intent. optionsOf, markers and press reach the options menu, the map's markers and the latest
 * dialog's buttons, so the tests can check sorting, filtering and what each screen starts.
 */
package gr.quavevan.android.AthensBook.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.MainMenuActivity;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.Screens;
import gr.quavevan.android.AthensBook.SplashActivity;
import gr.quavevan.android.AthensBook.TestApp;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.smarket.SmarketDetailsMainActivity;
import gr.quavevan.android.AthensBook.lists.ListsDatabase;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The category lists as a user reaches them: the main menu's pager icons, the request through
 * NetworkManager to the server stand-in, ListPOIActivity with its handler, and the row taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiListsTest {

	/**
	 * JUnit builds a new test instance for each test method, so these fields are never shared
	 * between tests.
	 */
	private final AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Null until mainMenu runs; tap, open, back and choose dereference it without a check.
	 */
	private ActivityController<MainMenuActivity> menu;

	/** A later start on Wi-Fi (so the branding images load) with location permitted, up to a ready main menu. */
	private MainMenuActivity mainMenu() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments give a network that is connected, of type Wi-Fi, with subtype 0 and marked
		// available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Both location permissions are granted up front, so starting the menu raises no
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both start markers are set before the splash is built, so that they are already in place
		// when it starts.
		app.setFirstStart(false);
		app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit().putInt("introLastShownInVersionCode", 1).commit();
		// The splash starts the next screen on its own; the wait below polls until that intent is
		// queued.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The menu is built from the very intent the splash queued, so it gets whatever extras the
		// splash put on it.
		menu = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Waits until NetworkManager is ready and the second branded section's reserved assets are
		// loaded, so the later taps and branding checks do not race the start-up requests.
		Screens.waitFor(() -> NetworkManager.getInstance(app).isReady() && NetworkManager.getInstance(app).getBrandedSections().get(1).areReservedAssetsReady());
		return menu.get();
	}

	/** A live fix from the GPS. */
	private void fixAt(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// The time is set to now, so the fix is as fresh as the method's comment says.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		// Idling the main looper delivers the simulated fix to the registered listeners before
		// this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the menu icon titled so (on whichever pager page holds it) and waits for the screen or toast it leads to. */
	private void tap(int title) {
		MainMenuActivity m = menu.get();
		// The whole window is searched, so an icon on the current pager page is found without
		// paging.
		View icon = find(m.getWindow().getDecorView(), m.getString(title));
		if (icon == null) {
			((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			icon = find(m.getWindow().getDecorView(), m.getString(title));
		}
		// Clearing toasts first means the wait below stops only on a toast raised by this tap.
		ShadowToast.reset();
		icon.performClick();
		// The list opens after the reply, and not before the sponsor's interstitial has been up 2 s.
		Screens.waitFor(() -> {
			// Each round moves the main looper clock 250 ms on, so the 2 s interstitial is past
			// after eight rounds. peekNextStartedActivity leaves the intent queued for open to
			// pick up.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
		});
	}

	/** Taps the icon, brings up the list it opens, and leaves the menu paused behind it. */
	private ListPOIActivity open(int title) {
		tap(title);
		ListPOIActivity list = Screens.next(ListPOIActivity.class);
		// The menu is paused once the list is up, as it would be when a screen comes over it.
		menu.pause();
		return list;
	}

	/** Back from a list to the main menu. */
	private void back(ListPOIActivity list) {
		// The menu is resumed after the list finishes, so the next tap works on a resumed menu, as
		// the category loop needs.
		list.finish();
		menu.resume();
	}

	/** The first view under root whose text or content description is the given one. */
	private static View find(View root, CharSequence text) {
		// String.valueOf turns a missing content description into the text "null". A TextView
		// matches on its text, so buttons and labels are found by their visible words.
		if (text.toString().equals(String.valueOf(root.getContentDescription()))
				|| (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())))
			return root;
		// The search goes depth-first, in child order, and returns the first match, so a view is
		// checked before any of its children.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(View cell, int id) {
		// The id must name a TextView under the cell; any other view type fails the cast.
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void everyCategoryOfTheMenuOpensItsListAndItsRowsOpenTheirScreen() throws Exception {
		mainMenu();
		fixAt(37.9755, 23.7348);
		// Each row holds the icon title, the list type it should request, the handler class the
		// list should use and the screen a row tap should start.
		Object[][] categories = {
				{R.string.pharmtitle, 1, PharmacyPoiList.class, POIMapActivity.class},
				{R.string.gastitle, 2, GasPoiList.class, POIMapActivity.class},
				{R.string.hosptitle, 3, HospitalPoiList.class, POIMapActivity.class},
				{R.string.doctorstitle, 30, DoctorPoiList.class, POIMapActivity.class},
				{R.string.atmtitle, 4, BankPoiHandler.class, POIMapActivity.class},
				{R.string.supermarketstitle, 16, SupermarketPoiList.class, SmarketDetailsMainActivity.class},
				{R.string.pubservtitle, 12, PubServPoi.class, POIMapActivity.class},
				{R.string.resttitle, 14, RestaurantPoi.class, RestDetailsMainActivity.class},
				{R.string.pattitle, 10, PatWinePoiList.class, POIMapActivity.class},
				{R.string.barstitle, 17, PoiListSection.class, BarDetailsMainActivity.class},
				{R.string.winecellarstitle, 11, WineCellarPoiList.class, POIMapActivity.class},
				{R.string.museumstitle, 13, MuseumPoiList.class, POIMapActivity.class}};
		for (Object[] c : categories) {
			int title = (Integer) c[0], type = (Integer) c[1];
			ListPOIActivity list = open(title);
			// Screens.show gets a name such as "list-30" for the doctors, so every category has
			// its own name.
			Screens.show(list, "list-" + type);

			// The activity's type, the handler's class, the handler's listType and PoiSorter's
			// title for the type must all agree with the table row.
			assertEquals(type, list.getPoiType());
			assertEquals(c[2], list.getPoiHandler().getClass());
			assertEquals(type, list.getPoiHandler().listType);
			assertEquals(title, PoiSorter.getTitleResource(type));
			if (type == 14)		// the restaurants' own branding, its badge fetched apart from the pharmacies' one
				assertEquals(0xFFC62828, list.getWindow().getStatusBarColor());
			// The first cell shows the first row the handler holds.
			JSONObject row = list.getPoiHandler().getData().getJSONObject(0);
			View cell = list.getPoiList().getChildAt(0);
			// The address label is built by joinStreetArea from the row's street and area, and the
			// distance label by the handler's own formatDistance, so the check follows the app's
			// formatting.
			assertEquals(PoiListBase.joinStreetArea(row.optString("street"), row.optString("area")), text(cell, R.id.AddressLbl));
			assertEquals(list.getPoiHandler().formatDistance(row.getDouble("distance")), text(cell, R.id.DistanceLbl));

			cell.performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) c[3]).getName(), next.getComponent().getClassName());
			// Map screens get the type offset by 98000, e.g. doctors at 30 give 98030, with the
			// row under "poi". Detail screens get the plain type with the row under "row". Only
			// the id of the row passed on is compared.
			if (c[3] == POIMapActivity.class) {
				assertEquals(98000 + type, next.getIntExtra("poiType", 0));
				assertEquals(row.getInt("id"), new JSONObject(next.getStringExtra("poi")).getInt("id"));
			} else {
				assertEquals(type, next.getIntExtra("poiType", 0));
				assertEquals(row.getInt("id"), new JSONObject(next.getStringExtra("row")).getInt("id"));
			}
			// Returning to the menu before the next row lets each category start from the menu.
			back(list);
		}
	}

	@Test
	public void repliesWithoutAListShowTheirToastAndAnExpiredSessionIsRenewed() {
		// Both providers are turned off before the menu starts, so the first request has no
		// location at all.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		MainMenuActivity m = mainMenu();

		tap(R.string.doctorstitle);		// "-1": no provider, no fix
		assertEquals(m.getString(R.string.nolocationatthistime), ShadowToast.getTextOfLatestToast());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Pausing and resuming the menu runs its resume steps again, now with GPS enabled.
		menu.pause().resume();
		fixAt(37.9755, 23.7348);
		// Nothing answers on loopback port 1, so this request fails. The base URL is put back
		// right after, so later requests reach TestApp.server() again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiBaseUrl", "http://127.0.0.1:1").commit();
		tap(R.string.doctorstitle);		// "error": no answer
		assertEquals(m.getString(R.string.problemdata), ShadowToast.getTextOfLatestToast());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiBaseUrl", TestApp.server().baseUrl()).commit();

		// After the server drops its sessions, open must still end on a doctors list, and the
		// session id must differ from the one kept here.
		String oldSession = NetworkManager.getInstance(app).getSessionId();
		TestApp.server().dropSessions();
		ListPOIActivity list = open(R.string.doctorstitle);		// "-42": a new session, and the request again
		assertNotEquals(oldSession, NetworkManager.getInstance(app).getSessionId());
		assertEquals(30, list.getPoiHandler().listType);
	}

	/** Picks an entry of the main menu's location sub-menu. */
	private void choose(String place) {
		// A fresh menu is built and its item at index 1 is used as the location sub-menu. Every
		// item whose title matches is selected, not just the first.
		SubMenu areas = optionsOf(menu.get()).getItem(1).getSubMenu();
		for (int i = 0; i < areas.size(); i++)
			if (areas.getItem(i).getTitle().toString().equals(place))
				menu.get().onOptionsItemSelected(areas.getItem(i));
	}

	@Test
	public void aPresetAreaStandsInForTheLocationUntilCurrentLocationIsChosenAgain() throws Exception {
		MainMenuActivity m = mainMenu();
		fixAt(37.9755, 23.7348);

		// With a preset area chosen, the list rows come without a distance label, while current
		// location brings the label back.
		choose("Kolonaki");
		ListPOIActivity list = open(R.string.doctorstitle);
		Screens.show(list, "preset-kolonaki");
		View cell = list.getPoiList().getChildAt(0);
		assertEquals("Αναγνωστοπούλου 5, Κολωνάκι", text(cell, R.id.AddressLbl));
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.DistanceLbl).getVisibility());
		back(list);

		choose("Kifisia");
		// For Kifisia the hospitals tap ends in a toast and no list opens, so the test does not
		// call back here.
		tap(R.string.hosptitle);		// "false": nothing within reach
		assertEquals(m.getString(R.string.nothingnearby), ShadowToast.getTextOfLatestToast());

		choose(m.getString(R.string.currentLocation));
		list = open(R.string.doctorstitle);
		cell = list.getPoiList().getChildAt(0);
		assertEquals("Βασιλίσσης Σοφίας 10, Σύνταγμα", text(cell, R.id.AddressLbl));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.DistanceLbl).getVisibility());
	}

	/** A session, the rows as the last list reply, and the list screen of the type over them. */
	private ListPOIActivity listOf(int type, String rows) {
		NetworkManager nm = NetworkManager.getInstance(app);
		// Signing in is asynchronous; the wait holds until a session id exists before the rows are
		// planted.
		nm.signInWithoutAccount(null);
		Screens.waitFor(() -> nm.getSessionId() != null);
		// The rows are set before the activity is built, so its setup reads them as the last list
		// reply. The extra's key is the fully qualified "poiType" name.
		nm.setPoiListJson(rows);
		Intent intent = new Intent(app, ListPOIActivity.class).putExtra("gr.quavevan.android.AthensBook.poiType", type);
		return Robolectric.buildActivity(ListPOIActivity.class, intent).setup().get();
	}

	private static Menu optionsOf(Activity activity) {
		// MenuBuilder gives a real Menu outside any action bar. The same object is kept across
		// selections in a test, so title changes the activity makes to it can be checked.
		Menu options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		return options;
	}

	private static String names(JSONArray rows) throws Exception {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			names.append(rows.getJSONObject(i).optString("name", rows.getJSONObject(i).optString("brand")));
		return names.toString();
	}

	/** Map all from the list's menu, brought up as the app starts it. */
	private POIMapActivity mapAll(ListPOIActivity list, Menu options) {
		// Item id 2 is Map all. The map screen is polled until its markers appear, because they
		// are added asynchronously.
		list.onOptionsItemSelected(options.findItem(2));
		POIMapActivity map = Screens.next(POIMapActivity.class);
		Screens.waitFor(() -> !markers(map).isEmpty());
		return map;
	}

	private static List<Marker> markers(POIMapActivity activity) {
		final List<Marker> markers = new ArrayList<>();
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.theMap)).getMapAsync(map -> markers.addAll(map.getMarkers()));
		shadowOf(Looper.getMainLooper()).idle();
		return markers;
	}

	private static String titles(List<Marker> markers) {
		StringBuilder titles = new StringBuilder();
		for (Marker marker : markers)
			titles.append(marker.getTitle());
		return titles.toString();
	}

	@Test
	public void restaurantSortsAndFiltersFollowTheirRulesAndMapAllShowsWhatTheListShows() throws Exception {
		ListPOIActivity list = listOf(14, "["
				+ "{'id':1,'name':'A','type':'Greek','distance':100,'pricerange':2,'overallRating':4.5,'totalRatingCount':3,'delivery':0,'lat':37.97,'long':23.73},"
				+ "{'id':2,'name':'B','type':'Greek','distance':200,'overallRating':3.0,'totalRatingCount':10,'delivery':1,'lat':37.98,'long':23.74},"
				+ "{'id':3,'name':'C','type':'Sushi','distance':300,'pricerange':1,'overallRating':4.0,'totalRatingCount':6,'delivery':0,'lat':37.99,'long':23.75},"
				+ "{'id':4,'name':'D','type':'Greek','distance':50,'pricerange':2,'overallRating':2.0,'totalRatingCount':1,'delivery':0,'lat':37.96,'long':23.72}]");
		PoiListBase handler = list.getPoiHandler();
		Menu options = optionsOf(list);
		// By distance first: D(50), A(100), B(200), C(300).
		assertEquals("DABC", names(handler.getData()));

		list.onOptionsItemSelected(options.findItem(5));		// price: cheapest first, ties nearest first, unknown last
		// Price 1 puts C first, D and A share price 2 and go by distance (50 before 100), and B
		// has no price, so it is last.
		assertEquals("CDAB", names(handler.getData()));
		list.onOptionsItemSelected(options.findItem(6));		// rating: more than 4 votes first
		// C (6 votes) and B (10 votes) pass the vote bar and go by rating, 4.0 before 3.0. Then A
		// at 4.5 and D at 2.0 follow.
		assertEquals("CBAD", names(handler.getData()));
		list.onOptionsItemSelected(options.findItem(4));
		list.onOptionsItemSelected(options.findItem(8));		// the cuisine "Greek"
		// After item 4 only the Greek rows remain, in distance order D(50), A(100), B(200), and
		// NetworkManager's stored reply is rewritten to match.
		assertEquals("DAB", names(handler.getData()));
		assertEquals("DAB", names(new JSONArray(NetworkManager.getInstance(app).getPoiListJson())));
		shadowOf(Looper.getMainLooper()).idle();
		Screens.show(list, "restaurants-greek");

		list.onOptionsItemSelected(options.findItem(3));		// delivery only
		// B is the only row with delivery 1, and the delivery item's title switches to the
		// show-all text.
		assertEquals("B", names(handler.getData()));
		assertEquals(list.getString(R.string.delivery_show_all), options.findItem(3).getTitle());
		list.onOptionsItemSelected(options.findItem(7));		// all cuisines, still delivery only
		assertEquals("B", names(handler.getData()));
		list.onOptionsItemSelected(options.findItem(9));		// "Sushi" has no delivery: the cuisine alone
		assertEquals(list.getString(R.string.no_delivery_around), ShadowToast.getTextOfLatestToast());
		// Sushi has no delivery, so after the toast the delivery filter is dropped: only C
		// remains, and the item's title is back to delivery-only.
		assertEquals("C", names(handler.getData()));
		assertEquals(list.getString(R.string.delivery_only), options.findItem(3).getTitle());
		assertEquals("Sushi", options.findItem(9).getTitle());

		// Map all shows just C, so the map follows the filtered list, not the full reply.
		assertEquals("C", titles(markers(mapAll(list, options))));

		list = listOf(14, "[{'id':5,'name':'E','distance':10,'lat':37.97,'long':23.73},{'id':6,'name':'F','type':'Greek','distance':20,'lat':37.98,'long':23.74}]");
		// Item 8 is "Greek" in this list too; E has no type and is dropped, leaving F.
		list.onOptionsItemSelected(optionsOf(list).findItem(8));		// "Greek", beside a place of no cuisine
		assertEquals("F", names(list.getPoiHandler().getData()));
	}

	@Test
	public void gasFollowsTheFuelTypeOfSettingsAndMenuAndMapAllColoursItsPinsByPrice() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectedFuelType", "plpg").commit();
		ListPOIActivity list = listOf(2, "["
				+ "{'id':1,'brand':'X','brandId':0,'distance':100,'punl95':1.9,'plpg':0,'isOpen':1,'lat':37.97,'long':23.73},"
				+ "{'id':2,'brand':'Y','brandId':1,'distance':200,'punl95':1.8,'plpg':0.95,'isOpen':1,'lat':37.98,'long':23.74},"
				+ "{'id':3,'brand':'Z','brandId':2,'distance':300,'punl95':1.7,'plpg':0.85,'isOpen':1,'lat':37.99,'long':23.75}]");
		Menu options = optionsOf(list);
		// X is nearest and its LPG price is 0, which shows as "?".
		assertEquals("?", text(list.getPoiList().getChildAt(0), R.id.PriceLbl));

		list.onOptionsItemSelected(options.findItem(5));		// Unleaded 95
		list.onOptionsItemSelected(options.findItem(4));		// by price
		// On Unleaded 95 by price: Z 1.7, Y 1.8, X 1.9.
		assertEquals("ZYX", names(new JSONArray(NetworkManager.getInstance(app).getPoiListJson())));
		list.onOptionsItemSelected(options.findItem(8));		// LPG, still by price: the unknown price last
		assertEquals("plpg", PreferenceManager.getDefaultSharedPreferences(app).getString("selectedFuelType", null));
		// On LPG: Z 0.85, Y 0.95, and X with 0 last. The choice is written back to the fuel
		// preference.
		assertEquals("ZYX", names(new JSONArray(NetworkManager.getInstance(app).getPoiListJson())));
		shadowOf(Looper.getMainLooper()).idle();
		Screens.show(list, "gas-lpg");

		List<Marker> pins = markers(mapAll(list, options));
		// Priced pins carry their price to three decimals; X has no known LPG price and keeps its
		// bare brand.
		assertEquals(String.format("Z (\u20AC%1.3f)Y (\u20AC%1.3f)X", 0.85, 0.95), titles(pins));
		// The cheapest pin has hue 120 (green), the next hue 0 (red), and the unpriced one uses
		// the gray pin drawable.
		assertEquals(120f, pins.get(0).getIcon().getHue(), 0);
		assertEquals(0f, pins.get(1).getIcon().getHue(), 0);
		assertEquals(R.drawable.pingray, pins.get(2).getIcon().getResourceId());
	}

	@Test
	public void openOnlyShowsTheOpenPlacesAndAllOfThemWhenNoneIsOpen() throws Exception {
		ListPOIActivity list = listOf(13, "[{'id':1,'name':'Open','opennow':1,'fee':'5','distance':100,'lat':37.97,'long':23.73},"
				+ "{'id':2,'name':'Closed','opennow':0,'fee':'0','distance':50,'lat':37.98,'long':23.74}]");
		Menu options = optionsOf(list);
		TextView message = (TextView) list.findViewById(R.id.ServerMessageTxt);
		// By default only places open now are listed, with the open-only message above them.
		assertEquals("Open", names(list.getPoiHandler().getData()));
		assertEquals(list.getString(R.string.openmuseumonly), message.getText().toString());

		list.onOptionsItemSelected(options.findItem(5));		// show all
		// Show all lists both by distance, Closed (50) before Open (100), updates the stored reply
		// and flips the item's title.
		assertEquals("ClosedOpen", names(list.getPoiHandler().getData()));
		assertEquals("ClosedOpen", names(new JSONArray(NetworkManager.getInstance(app).getPoiListJson())));
		assertEquals(list.getString(R.string.allmuseumwarning), message.getText().toString());
		assertEquals(list.getString(R.string.open_only), options.findItem(5).getTitle());

		list = listOf(13, "[{'id':2,'name':'Closed','opennow':0,'fee':'0','distance':50,'lat':37.98,'long':23.74}]");
		// With no place open, every place is shown with the warning, and asking for open-only
		// raises a toast instead.
		assertEquals("Closed", names(list.getPoiHandler().getData()));
		assertEquals(list.getString(R.string.allmuseumwarning), ((TextView) list.findViewById(R.id.ServerMessageTxt)).getText().toString());
		list.onOptionsItemSelected(optionsOf(list).findItem(5));
		assertEquals(list.getString(R.string.noopenmuseums), ShadowToast.getTextOfLatestToast());

		list = listOf(13, "[{'id':3,'name':'Unsure','opennow':'','fee':'0','distance':70,'lat':37.98,'long':23.74}]");
		assertEquals("Unsure", names(list.getPoiHandler().getData()));		// an opennow that is no number counts as closed
		list = listOf(13, "[]");
		// Sorting an empty list must leave it empty without failing.
		list.onOptionsItemSelected(optionsOf(list).findItem(3));		// by distance, with no museum
		assertEquals(0, list.getPoiHandler().getData().length());
	}

	private POIMapActivity mapWith(Intent intent) {
		// The map is polled until markers appear, since they are added asynchronously.
		POIMapActivity map = Robolectric.buildActivity(POIMapActivity.class, intent).setup().get();
		Screens.waitFor(() -> !markers(map).isEmpty());
		return map;
	}

	@Test
	public void theMapShowsOnePlaceWithDirectionsOrTheBookmarksOfASavedList() throws Exception {
		ListPOIActivity list = listOf(30, "[{'id':7,'name':'Dr. A','type':'GP','street':'Ermou 1','area':'Syntagma','distance':100,'lat':37.975,'long':23.735}]");
		list.getPoiList().getChildAt(0).performClick();
		// Only create runs here, so the options menu below is built before the map exists. It must
		// already offer directions.
		ActivityController<POIMapActivity> opening = Robolectric.buildActivity(POIMapActivity.class, shadowOf(app).getNextStartedActivity()).create();
		Menu options = optionsOf(opening.get());		// built before the map is ready
		assertEquals(opening.get().getString(R.string.getdirs), options.getItem(0).getTitle());
		POIMapActivity map = opening.start().resume().visible().get();
		Screens.waitFor(() -> !markers(map).isEmpty());
		Marker marker = markers(map).get(0);
		assertEquals("Dr. A", marker.getTitle());
		assertEquals("Ermou 1, Syntagma", marker.getSnippet());
		assertTrue(marker.isInfoWindowShown());
		Screens.show(map, "map-one-place");

		// With no fix yet, asking for directions opens a dialog saying the app is still looking
		// for a location.
		map.onOptionsItemSelected(options.getItem(0));		// no fix yet
		assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(map.getString(R.string.noLocationTryingToGetDirections)));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.98);
		here.setLongitude(23.73);
		// The fix goes to the application's listener directly. The directions URL then holds it as
		// the start and the place as the end, six decimals each.
		app.onLocationChanged(here);
		map.onOptionsItemSelected(options.getItem(0));
		assertEquals("http://maps.google.com/maps?saddr=37.980000,23.730000&daddr=37.975000,23.735000", shadowOf(app).getNextStartedActivity().getDataString());

		// A search row carries "itemId".
		POIMapActivity searched = mapWith(new Intent(app, POIMapActivity.class).putExtra("poiType", 98017)
				.putExtra("poi", "{'itemId':5,'name':'Bar B','lat':37.97,'long':23.72}"));
		assertEquals("Bar B", markers(searched).get(0).getTitle());

		ListsDatabase lists = ListsDatabase.getInstance(app);
		lists.open();
		lists.insertList(new gr.quavevan.android.AthensBook.lists.List("list-1", "Weekend", 1, 0, null, 0));
		lists.insertBookmark(new PoiRecord("list-1", 14, 1, "Taverna", "Plaka", "Kydathineon 1", null, null, null, null, 37.97, 23.73, null));
		lists.insertBookmark(new PoiRecord("list-1", 17, 2, "Bar", "Psyrri", "Karaiskaki 2", null, null, null, null, 37.98, 23.72, null));
		POIMapActivity saved = mapWith(new Intent(app, POIMapActivity.class).putExtra("listId", "list-1"));
		// The Bar bookmark (category 17) comes before the Taverna (category 14), and the snippet
		// is the street, then the area.
		assertEquals("BarTaverna", titles(markers(saved)));		// category descending
		assertEquals("Kydathineon 1, Plaka", markers(saved).get(1).getSnippet());

		// Map all over a list with no places: an empty map.
		NetworkManager.getInstance(app).setPoiListJson("[]");
		// An intent without extras uses the last list reply, here empty, so there is no wait: the
		// marker list is expected to stay empty.
		assertTrue(markers(Robolectric.buildActivity(POIMapActivity.class, new Intent(app, POIMapActivity.class)).setup().get()).isEmpty());
	}

	/** Clicks the button of the latest dialog that says so. */
	private static void press(String label) {
		// A missing label makes find return null and the click fail.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
	}

	@Test
	public void aRowReportsToTheServerCallsAfterAskingAndIsBookmarkedIntoAList() throws Exception {
		ListPOIActivity museums = listOf(13, "[{'id':601,'name':'Benaki','opennow':1,'fee':'12','distance':500,'lat':37.976,'long':23.740}]");
		// A long click opens a dialog whose Send button reports the row. The last report kept by
		// the server must carry the museum's type and id.
		museums.getPoiList().getChildAt(0).performLongClick();
		press(museums.getString(R.string.dialog_Send));
		Screens.waitFor(() -> !TestApp.server().reports().isEmpty());
		JSONObject report = TestApp.server().reports().get(TestApp.server().reports().size() - 1);
		assertEquals(13, report.getInt("poiType"));
		assertEquals(601, report.getInt("poiId"));

		ListPOIActivity list = listOf(17, "[{'id':502,'name':'Oinopnevma','type':'Wine bar','telephone':'2103210000','outdoor_area':1,'hasfood':0,"
				+ "'street':'Adrianou 40','area':'Plaka','distance':600,'lat':37.974,'long':23.728,'slug':'oinopnevma'}]");
		View cell = list.getPoiList().getChildAt(0);
		cell.findViewById(R.id.telbutton).performClick();
		// The phone button asks for CALL_PHONE first. A denial shows the refusal text, and only a
		// granted result leads to the call dialog.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		list.onRequestPermissionsResult(0, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains(list.getString(R.string.cannotPlaceCallUnlessPermitted)));
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		list.onRequestPermissionsResult(0, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		press(list.getString(R.string.call));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call starts with ACTION_CALL and the row's number as a tel: URI.
		assertEquals("tel:2103210000", call.getDataString());

		ListsDatabase lists = ListsDatabase.getInstance(app);
		lists.open();
		lists.insertList(new gr.quavevan.android.AthensBook.lists.List("list-1", "Weekend", 1, 0, null, 0));
		cell.findViewById(R.id.AddToListBtn).performClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListsToAddLbl);
		// The dialog fills its list of lists asynchronously, so the first entry is clicked only
		// once an adapter is set.
		Screens.waitFor(() -> choices.getAdapter() != null);
		choices.getAdapter().getView(0, null, choices).performClick();
		PoiRecord saved = lists.getBookmarks("list-1").get(0);
		assertEquals(502, saved.getPoiId());
		JSONObject row = UiUtils.toJson(saved);
		// Integer flags of the row come back from the saved bookmark as the strings "1" and "0",
		// and the row in the list is marked as a favourite.
		assertEquals("1", row.getString("outdoor_area"));
		assertEquals("0", row.getString("hasfood"));
		assertTrue(list.getPoiHandler().getData().getJSONObject(0).getBoolean("isFav"));
	}
}
