/*
 * Exercises jobs the main menu does besides showing its menu. These are sending analytics events,
 * downloading and offering an app update, the treats e-mail prompt and when it returns, and the
 * location permission and the position that follows from it. Tests reach the menu through
 * SplashActivity with launch or start, or build MainMenuActivity directly. They steer behaviour
 * through the app's private preferences and Robolectric shadows of connectivity, storage,
 * permissions and location. The ApiServer from TestApp records what arrives, and
 * restoreLatestVersion sets its latest version back to 1 after each test.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.SubMenu;
import android.widget.EditText;

import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** The main menu's own jobs: analytics, the app update, the treats prompt, the location permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuJobsTest {

	private final ApiServer server = TestApp.server();
	private final AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file holding the start and treats settings, and tests write it
	 * before any screen is started.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);

	@After
	public void restoreLatestVersion() throws Exception {
		// Only the update test raises the latest version, and putting it back keeps later starts
		// from finding an update.
		server.setLatestVersion(1);
	}

	/** A later start from the launcher, to the main menu. */
	private MainMenuActivity start() {
		launch();
		return Screens.next(MainMenuActivity.class);
	}

	private void launch() {
		// A start that is not the first, with a stored intro version of 1, lets the splash go on
		// to the main menu, which start then takes up with Screens.next.
		app.setFirstStart(false);
		prefs.edit().putInt("introLastShownInVersionCode", 1).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	@Test
	public void eventsRecordedOnTheMainMenuArriveAtTheServerTheLastOnesWhenTheAppIsLeft() {
		prefs.edit().putString("treatsPopupStatus", "NeverAsk").commit();
		MainMenuActivity menu = start();
		// A MenuBuilder gives a real menu for onCreateOptionsMenu to fill. Items 1 to 5 of the
		// submenu at index 1 are picked, and their titles are kept for the comparison.
		MenuBuilder options = new MenuBuilder(menu);
		menu.onCreateOptionsMenu(options);
		SubMenu places = options.getItem(1).getSubMenu();
		List<String> picked = new ArrayList<String>();
		for (int i = 1; i <= 5; i++) {
			picked.add(places.getItem(i).getTitle().toString());
			menu.onOptionsItemSelected(places.getItem(i));
		}
		// Events go in fives; the sixth stays on the phone until the app is left.
		menu.onBackPressed();

		// Only events carrying this NetworkManager session id are counted, so events from other
		// sessions on the server are ignored.
		String session = NetworkManager.getInstance(menu).getSessionId();
		List<String> arrived = new ArrayList<String>();
		Screens.waitFor(() -> {
			arrived.clear();
			for (JSONObject event : server.analyticsEvents())
				if (session.equals(event.optString("sessionId")))
					arrived.add(event.optInt("type") + (event.isNull("subtype") ? "" : " " + event.optString("subtype")));
			return arrived.size() >= 7;
		});
		// The seven events arrive in order: 29 before the picks, one 10 per pick in picking order,
		// and 28 after onBackPressed.
		assertEquals(List.of("29", "10 " + picked.get(0), "10 " + picked.get(1), "10 " + picked.get(2), "10 " + picked.get(3),
				"10 " + picked.get(4), "28"), arrived);
	}

	@Test
	public void aNewerReleaseIsDownloadedOnWifiAndItsInstallOffered() throws Exception {
		server.setLatestVersion(2);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is made Wi-Fi and external storage is reported mounted. Location is
		// granted so the menu does not stop to request it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs.edit().putString("treatsPopupStatus", "NeverAsk").commit();

		launch();
		// Waiting on appUpdateAvailable after launch, rather than on the next activity, lets the
		// downloaded file be checked before the menu is built.
		Screens.waitFor(() -> prefs.getBoolean("appUpdateAvailable", false));
		File apk = new File(app.getExternalFilesDir(null), "AthensbookUpdate/AthensBook.apk");
		// The stored APK must match, byte for byte, the file under ApiServer.DEFAULT_DATA.
		assertArrayEquals(Files.readAllBytes(Paths.get(ApiServer.DEFAULT_DATA, "downloads/AthensBook-update.apk")), Files.readAllBytes(apk.toPath()));

		Screens.next(MainMenuActivity.class);
		// Bringing up the menu starts a package-archive view of that same file and clears
		// appUpdateAvailable.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertFalse(prefs.getBoolean("appUpdateAvailable", true));
	}

	@Test
	public void theTreatsPromptSubscribesAValidEmailAndShowsTheErrorForAnInvalidOne() {
		MainMenuActivity menu = start();
		// With null as the earlier dialog, any dialog now showing counts as the prompt.
		AlertDialog prompt = promptShown(null);
		assertNotNull(prompt);
		EditText email = (EditText) prompt.findViewById(R.id.treatsPromptEditText);
		// An address with nothing after a dot past the @ fails the check: the error goes on the
		// field and the prompt stays open.
		email.setText("maria@example");
		prompt.findViewById(R.id.positiveButton).performClick();
		assertEquals(menu.getString(R.string.emailForTreatsNotValid), email.getError());
		assertTrue(prompt.isShowing());

		email.setText("maria@example.org");
		prompt.findViewById(R.id.positiveButton).performClick();
		// The subscription is sent in the background, so waitFor idles until the server holds the
		// address.
		Screens.waitFor(() -> server.treatEmails().contains("maria@example.org"));
		assertFalse(prompt.isShowing());
		assertTrue(NetworkManager.alreadyTreated);
		// Once the address is subscribed, a new main menu shows no prompt.
		assertNull(promptOnStart());

		// Started again, with the ninth start due: the subscribed user is not asked again.
		prefs.edit().putInt("treatsUseCountAfterLaterPressed", 8).commit();
		// Clearing NetworkManager's static instance and alreadyTreated leaves only stored state to
		// keep the prompt from showing again.
		TestApp.reset(NetworkManager.class.getName(), "instance", null);
		NetworkManager.alreadyTreated = false;
		assertNull(promptOnStart());

		// The menu's own subscribe item still opens a dialog when chosen.
		shadowOf(menu).clickMenuItem(R.id.subscribetreats);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theTreatsPromptComesBackAfterNineStartsOrTenDays() {
		prefs.edit().putString("treatsPopupStatus", "NeverAsk").commit();
		assertNull(promptOnStart());

		prefs.edit().putString("treatsPopupStatus", "AskAgain").putInt("treatsUseCountAfterLaterPressed", 7)
				.putLong("treatsDateOnLaterPressed", System.currentTimeMillis()).commit();
		// Starting from a count of 7 with Later just pressed, the first start here shows nothing
		// and the second, the ninth since Later, shows the prompt.
		assertNull(promptOnStart());
		AlertDialog prompt = promptOnStart();
		assertNotNull(prompt);
		prompt.findViewById(R.id.neutralButton).performClick();
		// After the neutral button the next start again shows nothing.
		assertNull(promptOnStart());

		// A Later date 11 days back (950400000 ms) is past the ten days, so the very next start
		// shows the prompt.
		prefs.edit().putLong("treatsDateOnLaterPressed", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit();
		assertNotNull(promptOnStart());
	}

	/** The treats prompt if a main menu now brought up shows one, else null. */
	private AlertDialog promptOnStart() {
		// The newest dialog is noted before the start so an older prompt is not taken for a new
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		return promptShown(before);
	}

	private AlertDialog promptShown(AlertDialog before) {
		// A condition that is already true makes waitFor idle the main looper once, which runs
		// posted work that may show the dialog.
		Screens.waitFor(() -> true);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest != before && latest != null && latest.isShowing() ? latest : null;
	}

	@Test
	public void aDeniedLocationLeadsToTheExplanation() {
		// Without a grant, setting up the menu requests coarse and then fine location. The
		// started-activity queue is cleared so that next finds the explanation screen.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		assertArrayEquals(asked, shadowOf(menu).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).clearNextStartedActivities();

		// One denied entry among the two results is enough to open the explanation and finish the
		// menu.
		menu.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		Screens.show(Screens.next(PermissionsExplanationActivity.class), "permissions-explanation");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aGrantedLocationIsFollowedAndANetworkFixWithoutWifiWarns() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.9755));
		prefs.edit().putString("treatsPopupStatus", "NeverAsk").commit();

		MainMenuActivity menu = start();
		assertEquals(menu.getString(R.string.notaccuratelocationWifi), ShadowToast.getTextOfLatestToast());
		// A later GPS fix replaces the first one, and the location held by NetworkManager moves to
		// 37.9865.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.9865));
		Screens.waitFor(() -> true);
		assertEquals(37.9865, NetworkManager.getInstance(menu).getLocation().getLatitude(), 1e-9);
	}

	/**
	 * Builds a fix at the given latitude with a fixed longitude, 30 m accuracy and the current
	 * time.
	 */
	private static Location fix(String provider, double lat) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(23.7348);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
