package gr.quavevan.android.AthensBook.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.MainMenuActivity;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.Screens;
import gr.quavevan.android.AthensBook.SplashActivity;
import gr.quavevan.android.AthensBook.TestApp;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.smarket.SmarketDetailsMainActivity;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The category lists as a user reaches them: the main menu's pager icons, the request through
 * NetworkManager to the server stand-in, ListPOIActivity with its handler, and the row taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiListsTest {

	private final AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private ActivityController<MainMenuActivity> menu;

	/** A later start on Wi-Fi (so the branding images load) with location permitted, up to a ready main menu. */
	private MainMenuActivity mainMenu() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app.setNeedsDbCopy(false);
		app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit().putInt("introLastShownInVersionCode", 1).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		menu = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Screens.waitFor(() -> NetworkManager.getInstance(app).isReady() && NetworkManager.getInstance(app).getRequests().get(1).areReservedAssetsReady());
		return menu.get();
	}

	/** A live fix from the GPS. */
	private void fixAt(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the menu icon titled so (on whichever pager page holds it) and waits for the screen or toast it leads to. */
	private void tap(int title) {
		MainMenuActivity m = menu.get();
		View icon = find(m.getWindow().getDecorView(), m.getString(title));
		if (icon == null) {
			((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			icon = find(m.getWindow().getDecorView(), m.getString(title));
		}
		ShadowToast.reset();
		icon.performClick();
		// The list opens after the reply, and not before the sponsor's interstitial has been up 2 s.
		Screens.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
		});
	}

	/** Taps the icon, brings up the list it opens, and leaves the menu paused behind it. */
	private ListPOIActivity open(int title) {
		tap(title);
		ListPOIActivity list = Screens.next(ListPOIActivity.class);
		menu.pause();
		return list;
	}

	/** Back from a list to the main menu. */
	private void back(ListPOIActivity list) {
		list.finish();
		menu.resume();
	}

	/** The first view under root whose text or content description is the given one. */
	static View find(View root, CharSequence text) {
		if (text.toString().equals(String.valueOf(root.getContentDescription()))
				|| (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void everyCategoryOfTheMenuOpensItsListAndItsRowsOpenTheirScreen() throws Exception {
		mainMenu();
		fixAt(37.9755, 23.7348);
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
			Screens.show(list, "list-" + type);

			assertEquals(type, list.getPoiType());
			assertEquals(c[2], list.getPoiHandler().getClass());
			assertEquals(type, list.getPoiHandler().listType);
			assertEquals(title, PoiSorter.getTitleResource(type));
			// The first cell shows the first row the handler holds.
			JSONObject row = list.getPoiHandler().getData().getJSONObject(0);
			View cell = list.getPoiList().getChildAt(0);
			assertEquals(PoiListBase.joinStreetArea(row.optString("street"), row.optString("area")), text(cell, R.id.AddressLbl));
			assertEquals(list.getPoiHandler().formatDistance(row.getDouble("distance")), text(cell, R.id.DistanceLbl));

			cell.performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) c[3]).getName(), next.getComponent().getClassName());
			if (c[3] == POIMapActivity.class) {
				assertEquals(98000 + type, next.getIntExtra("poiType", 0));
				assertEquals(row.getInt("id"), new JSONObject(next.getStringExtra("poi")).getInt("id"));
			} else {
				assertEquals(type, next.getIntExtra("poiType", 0));
				assertEquals(row.getInt("id"), new JSONObject(next.getStringExtra("row")).getInt("id"));
			}
			back(list);
		}
	}
}
