/*
 * Drives the spotlight feature against the local ApiServer under Robolectric. The first test opens
 * the list from the main menu's tile, checks its order, its sort and category options, the player
 * and its share text. The second checks how ImageLoader fills views after a failed download, an
 * early preload and a reused view. The third checks the unviewed-count badge. The helpers only
 * read views: titles collects cell titles in child order, item searches a menu tree by title, and
 * shows compares an ImageView's bitmap by identity with a cached one.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.ListPOIActivity;
import gr.quavevan.android.AthensBook.spotlight.ImageLoader;
import gr.quavevan.android.AthensBook.spotlight.SpotlightVideoActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.ApiServer;

/** The spotlight tile of the main menu, its list of videos and the player, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotlightTest {

	/**
	 * Reads only the attached children, so a row that is not laid out is missing. A cell not yet
	 * bound reads as an empty string, which the callers' waits reject.
	 */
	private static List<String> titles(RecyclerView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.spotlightTopName)).getText().toString());
		}
		return titles;
	}

	/**
	 * Depth-first search in menu order. An item's own title is checked before its submenu, the
	 * first match wins, and null means no item anywhere has that title.
	 */
	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				return item;
			}
			MenuItem inside = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/**
	 * The tall-screen qualifier gives the list room to attach all four cells at once, which the
	 * child-count waits and the thumbnail loop rely on.
	 */
	@Test
	@Config(qualifiers = "h1100dp")
	public void theSponsorTileListsTheVideosFeaturedFirstThenNewestAndACellPlaysItsVideo() throws Exception {
		MainMenuActivity menu = SearchTest.toMainMenu();
		GridView features = (GridView) menu.findViewById(R.id.GridView02);
		features.getChildAt(0).findViewById(R.id.sponsorBadgeImageButton).performClick();
		// Moves the main looper's clock two seconds ahead, so posts delayed up to then run before
		// the next screen is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListPOIActivity spotlight = Screens.next(ListPOIActivity.class);
		RecyclerView list = spotlight.getPoiList();
		Screens.waitFor(() -> list.getChildCount() == 4 && !titles(list).contains(""));
		// Every cell gets its own thumbnail in place of the placeholder.
		Screens.waitFor(() -> {
			// Any cell still showing the notyetavailable resource makes the wait poll again.
			for (int i = 0; i < 4; i++)
				if (shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.spotlightMainImage)).getDrawable())
						.getCreatedFromResId() == R.drawable.notyetavailable)
					return false;
			return true;
		});
		Screens.show(spotlight, "spotlight-list");
		// Featured in the server's order, then the others newest first.
		assertEquals(Arrays.asList("A morning at the Acropolis Museum", "Cocktails above the city", "Souvlaki night in Monastiraki",
				"The Cycladic collection"), titles(list));

		// The PopupMenu only supplies an empty Menu for the activity to fill with its options.
		Menu options = new PopupMenu(spotlight, list).getMenu();
		spotlight.onCreateOptionsMenu(options);
		spotlight.onOptionsItemSelected(item(options, spotlight.getString(R.string.sortbyname_label)));
		// Featured first, then the others from A to Z.
		assertEquals("Souvlaki night in Monastiraki", spotlight.getPoiHandler().getData().getJSONObject(2).getString("title"));
		// Category items may sit in a submenu, which item searches too.
		spotlight.onOptionsItemSelected(item(options, "Culture"));
		// Each cell is bound by its own task, so the list is read once both have ended.
		List<String> culture = Arrays.asList("A morning at the Acropolis Museum", "The Cycladic collection");
		Screens.waitFor(() -> list.getChildCount() == 2 && titles(list).equals(culture));

		// Of the two culture cells, the second is the Cycladic collection, whose player the
		// assertions below expect.
		list.getChildAt(1).findViewById(R.id.spotlightCellLL).performClick();
		SpotlightVideoActivity player = Screens.next(SpotlightVideoActivity.class);
		// Screens.show returns the screen's texts joined by newlines, the form the startsWith
		// check expects.
		String texts = Screens.show(player, "spotlight-player");
		assertTrue(texts, texts.startsWith("The Cycladic collection\nCulture\nJan 15, 2025\nMarble figurines"));
		assertTrue(shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoURIString().endsWith("/assets/spotlight4.mp4"));
		assertNotNull(player.findViewById(R.id.videoView).getBackground());

		// The started activity is a chooser, so the share intent itself is read from its
		// EXTRA_INTENT extra.
		player.onOptionsItemSelected(new RoboMenuItem(0));
		Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Watch The Cycladic collection: http://www.cityguide.example/spotlight/4", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * A null bitmap gives false, so a wait keeps polling until the cache holds the image. The
	 * match is by reference, so only the cached object counts.
	 */
	private static boolean shows(ImageView view, Bitmap bitmap) {
		return bitmap != null && view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() == bitmap;
	}

	@Test
	public void aThumbnailFillsTheCellThatLastAskedForItAndLoadsAgainAfterAFailedDownload() throws Exception {
		// Thumbnails from a server whose first reply is empty.
		byte[] png = Files.readAllBytes(Paths.get(ApiServer.DEFAULT_DATA, "assets/thumb_food.png"));
		// Counts requests, so that only the very first reply is an empty body with status 200.
		AtomicInteger replies = new AtomicInteger();
		// Port 0 lets the system pick a free port. The real port is read back below to build the
		// base URL.
		HttpServer thumbs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		thumbs.createContext("/", exchange -> {
			// A response length of 0 tells HttpServer to send a chunked body, so both the empty
			// reply and the PNG are sent with the same call.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(replies.getAndIncrement() == 0 ? new byte[0] : png);
			exchange.close();
		});
		thumbs.start();
		String base = "http://127.0.0.1:" + thumbs.getAddress().getPort();
		ImageLoader loader = NetworkManager.getInstance(RuntimeEnvironment.getApplication()).getSpotlightImages();
		ImageView first = new ImageView(RuntimeEnvironment.getApplication()), second = new ImageView(RuntimeEnvironment.getApplication());

		// The failed download does not keep the thumbnail from loading when its cell shows again.
		Screens.waitFor(() -> {
			// display is called again on every poll. The first attempt gets the empty reply, and
			// the wait ends only after a later call caches the image and shows it in the view.
			loader.display(base + "/a.png", first);
			return shows(first, loader.getMemoryCache().get(base + "/a.png"));
		});
		// The menu's preload of a thumbnail a cell waits on leaves the cell waiting.
		loader.display(base + "/b.png", second);
		// Asks for the same URL while the view is still waiting for it. The wait below checks that
		// the view still receives the bitmap.
		loader.downloadAsset(base + "/b.png", null, false);
		Screens.waitFor(() -> shows(second, loader.getMemoryCache().get(base + "/b.png")));
		// A reused cell shows the thumbnail it asked for last, not one it asked for before.
		loader.display(base + "/c.png", first);
		loader.display(base + "/b.png", first);
		// b is already cached, so the view may get b at once. Waiting for c's download and then
		// idling lets c's late result run, so the assertion proves that a late result does not
		// replace the view's last request.
		Screens.waitFor(() -> loader.getMemoryCache().get(base + "/c.png") != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(first, loader.getMemoryCache().get(base + "/b.png")));
		thumbs.stop(0);
	}

	/** The unviewed count on the menu's spotlight tile, once the badge shows. */
	private static String badge(MainMenuActivity menu) {
		// The badge belongs to the first cell of the menu's grid.
		View badge = ((GridView) menu.findViewById(R.id.GridView02)).getChildAt(0).findViewById(R.id.sponsorBadgeRL);
		Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		return ((TextView) badge.findViewById(R.id.sponsporBadgeCount)).getText().toString();
	}

	@Test
	public void theUnviewedCountReachesTheBadgeOfARecreatedMenuAndOfALaterOne() {
		NetworkManager nm = NetworkManager.getInstance(RuntimeEnvironment.getApplication());
		// The listener does nothing. The test waits on isReady instead.
		nm.signInWithoutAccount((event, data) -> { });
		Screens.waitFor(nm::isReady);
		// recreate() destroys the activity and builds a new one before the count is asked for, so
		// the count must reach the new instance.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().recreate().get();
		nm.refreshUnviewedCount();

		assertEquals("2", badge(menu));
		Screens.show(menu, "spotlight-badge");
		// The count is kept in a static field of NetworkManager.
		assertEquals(Integer.valueOf(2), NetworkManager.unviewedCount);
		// A menu built after the refresh must show the same count.
		assertEquals("2", badge(Robolectric.buildActivity(MainMenuActivity.class).setup().get()));
	}
}
