/*
 * Tests the traffic feature. Tapping the menu's icon runs an update from ApiServer into
 * traffic.sqlite; the map then shows event markers and one tile overlay drawn from segment
 * conditions, and its list shows the events. A second test trims the segments table to trigger
 * each of two failure toasts. The helpers open the app's database file directly, so assertions
 * check the stored rows rather than only the views.
 */
package gr.quavevan.android.AthensBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import gr.quavevan.android.AthensBook.traffic.TrafficListActivity;
import gr.quavevan.android.AthensBook.traffic.TrafficMapActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The traffic icon of the main menu: the update through the server stand-in, the map, its tiles and the events list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficTest {

	/**
	 * Opened read-write so the tests can also delete rows. Each caller closes it.
	 */
	private static SQLiteDatabase database() {
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("traffic.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Returns the first column of the first row, so the query must yield at least one row. Both
	 * cursor and database are closed before returning.
	 */
	private static int number(String sql) {
		SQLiteDatabase db = database();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Taps the menu's traffic icon and lets the interstitial run its time. */
	private static void tapTraffic(MainMenuActivity menu) {
		ArrayList<View> icons = new ArrayList<View>();
		// The icon is matched by its content description against the traffic title.
		menu.getWindow().getDecorView().findViewsWithText(icons, menu.getText(R.string.trafficTitle), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		icons.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void anUpdateFillsTheDatabaseAndTheMapShowsTheEventsAndTheConditionsTiles() {
		MainMenuActivity menu = SearchTest.toMainMenu();
		tapTraffic(menu);
		TrafficMapActivity map = Screens.next(TrafficMapActivity.class);
		assertEquals(24, number("SELECT count(*) FROM segments WHERE condition BETWEEN 1 AND 3"));
		assertEquals(5, number("SELECT count(*) FROM events"));

		GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.theMap)).getMapAsync(m -> shown[0] = m);
		// The map arrives asynchronously. The wait also requires exactly one tile overlay, the one
		// read from below.
		Screens.waitFor(() -> shown[0] != null && shown[0].getTileOverlays().size() == 1);
		Screens.show(map, "traffic-map");
		TreeSet<String> titles = new TreeSet<String>();
		// A TreeSet sorts the titles, so the comparison does not depend on marker order.
		for (Marker marker : shown[0].getMarkers()) {
			titles.add(marker.getTitle());
		}
		assertEquals("[Car Accident, Farmers' Market, Lane Closed, Metro Works, Protest March]", titles.toString());

		// Segment S01 starts at 37.9758, 23.7362, pixel (133.5, 90) of zoom-15 tile (18544, 12642), and runs east in its condition's colour.
		int condition = number("SELECT condition FROM segments WHERE sid = 'S01'");
		TileProvider provider = shown[0].getTileOverlays().get(0).getTileProvider();
		// Arguments are x, y, zoom. This tile holds S01's starting point, per the comment above.
		Tile tile = provider.getTile(18544, 12642, 15);
		Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		// The condition indexes the colour table: 1 is green, 2 is the orange rgb(255, 132, 0) and
		// 3 is red. Pixel (137, 90) is on the same row as the start at 133.5 and a few pixels
		// east, so it lies on the drawn segment.
		assertEquals(new int[] { 0, Color.GREEN, Color.rgb(255, 132, 0), Color.RED }[condition], image.getPixel(137, 90));
		// A tile far from all segments must return the shared NO_TILE object.
		assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 15));

		// Menu item 0 opens the events list.
		map.onOptionsItemSelected(new RoboMenuItem(0));
		TrafficListActivity list = Screens.next(TrafficListActivity.class);
		String texts = Screens.show(list, "traffic-list");
		assertTrue(texts, texts.contains("Αλεξάνδρας") && texts.contains("Καλλιδρομίου"));
	}

	@Test
	public void tooFewReportedSegmentsIsTheProvidersFailureAndNoSegmentsTheDatabases() {
		MainMenuActivity menu = SearchTest.toMainMenu();
		SQLiteDatabase db = database();
		// The comparison is on strings, so S11 and above are deleted while S02 and S10 stay. Fewer
		// segments remain than the update counts as a working provider.
		db.delete("segments", "sid > ?", new String[] { "S10" });
		db.close();
		tapTraffic(menu);
		Screens.waitFor(() -> menu.getString(R.string.trafficproviderdown).equals(ShadowToast.getTextOfLatestToast()));

		db = database();
		// With every segment gone, the failure reported is the data one, not the provider one.
		db.delete("segments", null, null);
		db.close();
		tapTraffic(menu);
		Screens.waitFor(() -> menu.getString(R.string.problemdata).equals(ShadowToast.getTextOfLatestToast()));
		// Neither failed update opens the map.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
