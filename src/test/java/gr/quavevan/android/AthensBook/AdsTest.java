/*
 * Drives the geoads banner and its target page under Robolectric against the ApiServer obtained
 * from TestApp, and checks what the server records. Each test builds its activities or views
 * itself. It then waits with Screens.waitFor, which idles the main looper until background work
 * shows a result, and inspects views or the server's click list. The first test starts from
 * SplashActivity with preferences set so that Screens.next finds the main menu. The others build
 * GATargetActivity or GAView directly, with target and webView opening a page for one URI and
 * reaching the WebView it holds.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import gr.quavevan.android.geoads.Ad;
import gr.quavevan.android.geoads.AdLoader;
import gr.quavevan.android.geoads.GATargetActivity;
import gr.quavevan.android.geoads.GAView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ApiServer;

/** The ad banners and their target page, through the real geoads classes and the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

	/**
	 * Click counts are always read before an action and compared after it, so clicks already in
	 * the server's list do not disturb the checks.
	 */
	private final ApiServer server = TestApp.server();

	@Test
	public void theMainMenuBannerShowsAndATapRecordsTheClickAndOpensItsPage() throws Exception {
		AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
		app.setFirstStart(false);
		// The stored intro version and the NeverAsk treats status let the launch go straight on to
		// the main menu. MainMenuJobsTest shows that NeverAsk keeps the treats prompt from
		// appearing.
		app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit()
				.putInt("introLastShownInVersionCode", 1).putString("treatsPopupStatus", "NeverAsk").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		MainMenuActivity menu = Screens.next(MainMenuActivity.class);
		GAView banner = (GAView) menu.findViewById(R.id.geoadsView);
		// The banner fetches its ad in the background, so the test waits until it shows one before
		// there is anything to click or compare.
		Screens.waitFor(banner::getShowingAd);
		Screens.show(menu, "ads-1-mainmenu");

		// Counting first and then waiting for the count to grow separates the click made here from
		// any recorded earlier.
		int before = server.ads().clicks().size();
		banner.performClick();
		GATargetActivity page = Screens.next(GATargetActivity.class);
		Screens.waitFor(() -> server.ads().clicks().size() > before);
		Screens.show(page, "ads-2-target-web");

		List<JSONObject> clicks = server.ads().clicks();
		// The newest recorded click must carry the id of the ad the banner showed, and the page
		// must have been opened for the server's offer page.
		assertEquals(banner.getAdId(), clicks.get(clicks.size() - 1).getInt("adId"));
		assertEquals(server.baseUrl() + "/geoads/assets/offer.html", page.getIntent().getStringExtra("targetUri"));
		// The header of the page: the logo AdLoader.init loaded from the media host.
		ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
		assertNotNull(((ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getDrawable());
	}

	/**
	 * Each call opens a page for one URI kind: a plain web address, a video: prefix, a maps link
	 * with coordinates and zoom, a maps link without them, and a market link.
	 */
	@Test
	public void theTargetPageShowsAWebPageAVideoAMapOrHandsTheLinkOn() {
		String web = server.baseUrl() + "/geoads/assets/offer.html";
		WebView webView = webView(target(web));
		assertEquals(web, shadowOf(webView).getLastLoadedUrl());
		// An e-mail link in the page goes to a mail app.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:offers@example.com");
		// Robolectric records started activities instead of running them, and
		// getNextStartedActivity takes the oldest one from that queue.
		assertEquals(Intent.ACTION_SENDTO, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		// The video: prefix is dropped and the remaining address goes to the VideoView, and the
		// page asks for landscape.
		GATargetActivity video = target("video:" + server.baseUrl() + "/geoads/assets/traffic.mp4");
		assertEquals(server.baseUrl() + "/geoads/assets/traffic.mp4",
				shadowOf((android.widget.VideoView) video.findViewById(gr.quavevan.android.geoads.R.id.videoView)).getVideoURIString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());

		GATargetActivity maps = target("http://maps.google.com/maps?q=Syntagma+Pharmacy@37.9755,23.7348&z=16");
		Fragment fragment = maps.getFragmentManager().getFragments().get(0);
		// getMapAsync delivers the map later through the looper, so a one-element array carries it
		// out of the lambda and waitFor idles until it is set.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
		Screens.waitFor(() -> map[0] != null);
		Screens.show(maps, "ads-3-target-map");
		// The camera is centred on the latitude after the @ in q and zoomed to the z value,
		// 37.9755 and 16 here.
		assertEquals(37.9755, map[0].getCameraPosition().target.latitude, 1e-9);
		assertEquals(16f, map[0].getCameraPosition().zoom, 0f);
		// A maps link with a place name only (no coordinates, no zoom) opens as a web page.
		String place = "http://maps.google.com/maps?q=Syntagma+Pharmacy";
		assertEquals(place, shadowOf(webView(target(place))).getLastLoadedUrl());

		GATargetActivity market = target("market://details?id=gr.example.shop");
		// A market link is not shown in the page: the activity finishes and passes the same URI on
		// in an ACTION_VIEW intent.
		assertTrue(market.isFinishing());
		Intent handedOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
		assertEquals("market://details?id=gr.example.shop", handedOn.getDataString());
	}

	@Test
	public void aBannerWhoseAdFailedToComeGetsOneOnItsNextRequest() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The configured ad server URL is saved here so it can be put back after the banner has
		// been pointed at an address that does not answer.
		String adServer = prefs.getString("adServerUrl", null);
		GAView banner = new GAView(RuntimeEnvironment.getApplication(), null);
		ArrayList<String> zones = new ArrayList<>(List.of("98"));
		// With tasks run inline, idling the looper after each setPoiType is enough to deliver that
		// request's outcome before the next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each request runs to its end at once
		// First the ad server can't be reached, then the image of zone 98's first ad can't be.
		prefs.edit().putString("adServerUrl", "http://127.0.0.1:1/").commit();
		banner.setPoiType(zones);
		shadowOf(Looper.getMainLooper()).idle();
		prefs.edit().putString("adServerUrl", adServer).commit();
		banner.setPoiType(zones);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(banner.getShowingAd());
		// A third request after the two failures is still made, and this time the banner shows an
		// ad with id 402.
		banner.setPoiType(zones);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(banner.getShowingAd());
		assertEquals(402, banner.getAdId());
	}

	@Test
	public void initTellsDevicesApartAndDoesNotWaitForTheHeaderImages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] devices = new String[2];
		// There are two runs with different ANDROID_ID values. Each run initialises AdLoader again
		// and sends one click, so the device strings reaching the server can be compared.
		for (int i = 0; i < 2; i++) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f600" + i);
			AdLoader.init(app);
			int before = server.ads().clicks().size();
			// registerClick sends in the background. Reading at index before picks this run's
			// click even when the list already held others.
			AdLoader.registerClick(new Ad(101, null, null, null));
			Screens.waitFor(() -> server.ads().clicks().size() > before);
			devices[i] = server.ads().clicks().get(before).getString("device");
		}
		// Different secure ids must give different device strings.
		assertNotEquals(devices[0], devices[1]);

		// A media host that takes the connection and never answers: init (run by the app on the UI thread) returns all the same.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Port 0 lets the system pick a free port. The socket listens but the test never reads
			// from it or answers.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adMediaUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
			app.deleteFile("geoadslogo.png");
			// init runs on its own thread, so a hang shows up as a thread still alive after five
			// seconds instead of blocking the test.
			Thread init = new Thread(() -> AdLoader.init(app));
			init.start();
			init.join(5000);
			assertFalse(init.isAlive());
		}
	}

	/**
	 * The page's content holds one container, and its child at index 1 is the WebView. The index
	 * depends on the layout GATargetActivity builds.
	 */
	private static WebView webView(GATargetActivity page) {
		return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/**
	 * Builds and sets up a GATargetActivity for a single targetUri extra, the same extra a banner
	 * click puts on the page it opens.
	 */
	private static GATargetActivity target(String uri) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GATargetActivity.class).putExtra("targetUri", uri);
		return Robolectric.buildActivity(GATargetActivity.class, intent).setup().get();
	}
}
