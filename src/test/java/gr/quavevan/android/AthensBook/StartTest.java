/*
 * Runs the start paths from SplashActivity: first start through login and the intro, a later start
 * straight to the main menu and a second launch after backing out. It also covers branding shared
 * by two sections, a missing network, and a newer release announced by the server. Screens.next
 * takes the activity that the previous one started. The @After method puts the server's latest
 * version back to 1, because TestApp keeps a single server in a static field for all tests.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.auth.LoginSignupActivity;
import gr.quavevan.android.AthensBook.branding.AssetDownloader;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start job, from the launcher's SplashActivity, through the real classes and the server
 * stand-in. Each screen reached is printed and drawn to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void restoreLatestVersion() throws Exception {
		TestApp.server().setLatestVersion(1);
	}

	@Test
	public void firstStartGoesThroughTheLoginScreenToTheMainMenu() {
		// setup() takes the splash through create, start and resume, which begins the start
		// sequence.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.show(splash, "1-splash");

		LoginSignupActivity login = Screens.next(LoginSignupActivity.class);
		Screens.show(login, "2-login");
		((TextView) login.findViewById(R.id.loginEmailEditText)).setText("maria@example.org");
		login.findViewById(R.id.loginContinueButton).performClick();

		// The start ends as after the splash: the intro of this version, the spotlight count, the lists synced.
		IntroActivity intro = Screens.next(IntroActivity.class);
		Screens.show(intro, "3-intro");
		SharedPreferences prefs = intro.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		// Leaving the intro before both background results arrive would race them. The unviewed
		// count must be set and the sync date must be non-zero.
		Screens.waitFor(() -> NetworkManager.unviewedCount != null && prefs.getLong("listsAndBookmarksLastSyncedDate", 0) > 0);
		intro.findViewById(R.id.textPageButton).performClick();

		MainMenuActivity menu = Screens.next(MainMenuActivity.class);
		// The email entered at login must travel on to the main menu's intent.
		assertEquals("maria@example.org", menu.getIntent().getStringExtra("enteredEmail"));
		assertNotNull(NetworkManager.getInstance(menu).getSessionId());
		Screens.show(menu, "4-mainmenu");
	}

	@Test
	public void laterStartGoesStraightToTheMainMenu() {
		AthensBook app = (AthensBook) RuntimeEnvironment.getApplication();
		// Not a first start, and the intro already shown for version 1, lets the splash skip both
		// the login and the intro. commit() writes the preference before the splash reads it.
		app.setFirstStart(false);
		app.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit()
				.putInt("introLastShownInVersionCode", 1).commit();

		Robolectric.buildActivity(SplashActivity.class).setup();

		MainMenuActivity menu = Screens.next(MainMenuActivity.class);
		assertNotNull(NetworkManager.getInstance(menu).getSessionId());
		Screens.show(menu, "later-mainmenu");

		// Backed out of, the process stays; the launcher's next start reaches the main menu again.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		// Clears the activities started so far, so the next Screens.next sees only the second
		// launch.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Screens.next(MainMenuActivity.class);
	}

	@Test
	public void sectionsBrandedWithTheSameImageAreBothReadyOnceItIsDownloaded() {
		AssetDownloader downloader = NetworkManager.getInstance(RuntimeEnvironment.getApplication()).getBrandingAssets();
		String url = TestApp.server().baseUrl() + "/assets/badge_partner.png";
		BrandedSection[] sections = { new BrandedSection(), new BrandedSection() };
		// Both sections put the same URL under the same key, so the second queueDownload asks for
		// a URL the first has already queued. The wait requires that both become ready.
		for (BrandedSection section : sections) {
			section.assets.put("header", section.new BrandedAsset("header", url, true, null));
			section.ready = true;
			downloader.queueDownload(url, "header", section);
		}
		Screens.waitFor(() -> sections[0].areReservedAssetsReady() && sections[1].areReservedAssetsReady());
	}

	@Test
	public void withoutNetworkTheSplashAsksForOne() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash has nothing to connect over.
		shadowOf(cm).setActiveNetworkInfo(null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView status = (TextView) splash.findViewById(R.id.splashStatusTxt);
		// The status text is set asynchronously, so the test waits for any text before comparing
		// it.
		Screens.waitFor(() -> status.getText().length() > 0);

		assertEquals(splash.getString(R.string.neednet), status.getText().toString());
	}

	@Test
	public void aNewerReleaseShowsTheServersMessage() throws Exception {
		// Only the server's latest version changes. The app itself stays the same.
		TestApp.server().setLatestVersion(2);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView status = (TextView) splash.findViewById(R.id.splashStatusTxt);
		Screens.waitFor(() -> status.getText().length() > 0);

		assertTrue(Screens.show(splash, "splash-update"), status.getText().toString().contains("newer version"));
	}
}
