/*
 * Robolectric tests that drive the user's lists through LBActivity, the add-to-list dialogs,
 * SBPrefs and NetworkManager's list sync, and check both the local ListsDatabase and what the
 * server from TestApp.server() holds. Each test first gets a session, either through login or
 * through the settings reset, then acts on screens or on the database and calls sync or synced to
 * wait for the pull and push that follow. Changes from another device of the same user, or from
 * another user, are posted straight to the server through post, session and push. The dialog
 * helpers work on ShadowDialog's latest dialog, so each press or name call acts on whatever dialog
 * the previous step opened.
 */
package gr.quavevan.android.AthensBook.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.Screens;
import gr.quavevan.android.AthensBook.TestApp;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The user's lists through the real screens, ListSync, NetworkManager and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by login or at the start of the settings test, and used afterwards by sync, synced and
	 * the session id reads.
	 */
	private NetworkManager net;

	/** Logs in and syncs, as the start does. */
	private void login() throws Exception {
		net = NetworkManager.getInstance(app);
		// The sign-in reports through its callback, which is ignored here; the wait below only
		// polls until a session id exists.
		net.signInWithoutAccount((event, param) -> { });
		Screens.waitFor(() -> net.getSessionId() != null);
		sync();
	}

	/** A sync (pull, then push of the pending changes), waited for to its end. */
	private void sync() throws Exception {
		// syncLists only starts the work, so the caller returns only after synced has seen it
		// through.
		net.syncLists();
		synced();
	}

	/** Waits for the pull, the push check queued after it (an AsyncTask, as this one) and the push. */
	private void synced() throws Exception {
		Screens.waitFor(() -> net.isListSyncIdle());
		// AsyncTask.execute runs tasks one after another on the serial executor, so get() on this
		// empty task returns only once every task queued before it has finished, including the
		// push check.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get();
		// The pending change rows reach zero once the push has gone through, so a caller can then
		// read the server and the database as settled.
		Screens.waitFor(() -> ListsDatabase.getInstance(app).countUnprocessedChanges() == 0);
	}

	/** A POST to the server stand-in, as another device of the user would send it. */
	private static JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(TestApp.server().baseUrl() + path).openConnection();
		// setDoOutput(true) turns HttpURLConnection's default GET into a POST; reading the input
		// stream throws an IOException on an error status, which fails the test.
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A session of the user on another device (same device id), or of another user. */
	private String session(boolean sameUser) throws Exception {
		// For the same user it logs in with the deviceId from the app's preferences, which the
		// server takes as the same user; otherwise it uses a different fixed id, which the server
		// takes as another user.
		String device = sameUser ? app.getSharedPreferences("gr.quavevan.android.AthensBook", 0).getString("deviceId", null) : "another-device";
		return post("/clientauth/login", new JSONObject().put("deviceId", device)).getString("sessionId");
	}

	/** The payload another session pushes: the lists part and the bookmarks part. */
	private static JSONObject push(String session, JSONObject lists, JSONObject bookmarks) throws Exception {
		// A null lists or bookmarks part is left out of the body, since JSONObject.put with a null
		// value removes the key.
		return post("/social/updateBookmarks", new JSONObject().put("sessionId", session).put("lists", lists).put("bookmarks", bookmarks));
	}

	/**
	 * One bookmark entry of a push, its timestamp in seconds, as the callers divide
	 * currentTimeMillis by 1000.
	 */
	private static JSONObject mark(int poiCat, int poiId, long timestamp) throws Exception {
		return new JSONObject().put("poiCat", poiCat).put("poiId", poiId).put("timestamp", timestamp);
	}

	/** A GET of an address of the server stand-in: its JSON, or null when not found. */
	private static JSONObject get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getResponseCode sends the request, and any status but 200 gives null, which is how a
		// published list that was made private reads.
		return connection.getResponseCode() != 200 ? null : new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}

	private static Intent waitForStartedActivity() {
		// The one-element array lets the lambda keep the intent it found; getNextStartedActivity
		// removes each intent it returns, so the poll must store it at once.
		Intent[] started = new Intent[1];
		Screens.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The lists page, as the main menu's lists tile opens it, once its lists are shown. */
	private ActivityController<LBActivity> openLists() {
		ActivityController<LBActivity> controller = Robolectric.buildActivity(LBActivity.class,
				new Intent(app, LBActivity.class).putExtra("isListsActivity", true)).setup();
		ViewSwitcher switcher = (ViewSwitcher) controller.get().findViewById(R.id.thePoiListSwitcher);
		// Child 1 is the list itself; the refresh test sees child 0 while a sync is running.
		Screens.waitFor(() -> switcher.getDisplayedChild() == 1);
		return controller;
	}

	/** The texts of the row at the position of the page's list. */
	private String row(LBActivity page, int position) {
		// Robolectric lays nothing out on its own, so measuring 320 px wide and up to 2000 px high
		// makes the ListView build its rows; position is a child index and holds only while every
		// row fits in those 2000 px.
		page.getPoiList().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		page.getPoiList().layout(0, 0, 320, 2000);
		return Screens.texts(page.getPoiList().getChildAt(position));
	}

	/** The first view of the tree that passes the test, or null. */
	private static View find(View root, Predicate<View> test) {
		// Depth-first and pre-order, so the root and then the earliest subtree win.
		if (test.test(root)) {
			return root;
		}
		// The instanceof check in the condition skips the loop for leaf views.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Draws the latest dialog to target/screens/NAME.png, as Screens.show does a screen. */
	private static void showDialog(String name) throws Exception {
		Screens.waitFor(() -> true);
		View root = dialogView();
		System.out.println("== " + name + " (dialog)\n" + Screens.texts(root));
		// Math.max(1, ...) keeps createBitmap from throwing on a zero width or height, as a dialog
		// that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The directory target/screens has to exist already, or FileOutputStream throws; PNG
		// ignores the quality value of 100, since it is lossless.
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Clicks the button (or option) with this text in the latest dialog. */
	private static void press(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Option dialogs show their choices in a ListView, whose items are matched against the
		// text by equals, so an item must be that exact String.
		ListView options = (ListView) find(dialog.getWindow().getDecorView(), view -> view instanceof ListView);
		for (int i = 0; options != null && i < options.getCount(); i++) {
			if (text.equals(options.getItemAtPosition(i))) {
				options.performItemClick(null, i, 0);
				Screens.waitFor(() -> true);
				return;
			}
		}
		// With no matching option it clicks the first TextView with exactly this text, such as a
		// dialog button; with none, find returns null and the test fails with a
		// NullPointerException.
		find(dialog.getWindow().getDecorView(), view -> view instanceof TextView && text.contentEquals(((TextView) view).getText())).performClick();
		Screens.waitFor(() -> true);
	}

	/** Types the name into the create/rename dialog, presses its button and returns the error shown, null once closed. */
	private static CharSequence name(String name, String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.findViewById(R.id.userListCreateNameEditText);
		field.setText(name);
		press(button);
		// A dialog still showing means validation refused the name and set the field's error; a
		// closed dialog means the name was accepted.
		return dialog.isShowing() ? field.getError() : null;
	}

	@Test
	public void createAListAddAPlaceRenameAndDeleteIt() throws Exception {
		login();
		ActivityController<LBActivity> pages = openLists();
		LBActivity page = pages.get();
		// Right after login only the default list exists, at row 0.
		assertTrue(row(page, 0).startsWith("Favourites\nNo places yet\n"));
		ViewSwitcher switcher = (ViewSwitcher) page.findViewById(R.id.thePoiListSwitcher);
		// Menu item 3 starts a refresh of the lists.
		shadowOf(page).clickMenuItem(3);
		// task by task, as the sync's start comes before its end on the main thread
		for (int task = 0; task < 20 && switcher.getDisplayedChild() == 1; task++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(0, switcher.getDisplayedChild());
		// While the refresh runs, menu item 2 only shows a toast instead of opening the create
		// dialog.
		shadowOf(page).clickMenuItem(2);
		assertEquals(page.getString(R.string.refreshLists_ToastMsg), ShadowToast.getTextOfLatestToast());
		synced();
		Screens.waitFor(() -> switcher.getDisplayedChild() == 1);

		shadowOf(page).clickMenuItem(2);
		showDialog("lists-create");
		// Two spaces count as empty, "My Favourites" is a name that cannot be used, and "#" breaks
		// the name pattern; the Greek name on the next line passes, so the pattern allows
		// non-Latin letters.
		assertEquals(page.getString(R.string.addUserList_NameCannotBeEmpty), name("  ", "Create").toString());
		assertEquals(page.getString(R.string.addUserList_NameCannotBeUsed), name("My Favourites", "Create").toString());
		assertEquals(page.getString(R.string.addUserList_NameNotMatchesPattern), name("Bars #1", "Create").toString());
		assertNull(name("Μεζέδες στην Πλάκα", "Create"));
		assertTrue(row(page, 1).startsWith("Μεζέδες στην Πλάκα\nNo places yet\n"));

		PoiRecord taverna = new PoiRecord(null, 14, 1401, "Taverna To Steki", "Plaka", "Mitropoleos 40", "2103231401",
				"Greek", "0", "2", 37.9745, 23.73, "taverna-to-steki");
		AthensBookDialogs.showAddToListDialog(page, 0, taverna);
		// The dialog's new-list label opens the create dialog with a "Create and add" button,
		// which makes Brunch and adds the place to it in one step.
		dialogView().findViewById(R.id.NewListLbl).performClick();
		assertNull(name("Brunch", "Create and add"));
		AthensBookDialogs.showAddToListDialog(page, 0, taverna);
		// The dialog's lists load after it is shown, so the adapter is null at first.
		Screens.waitFor(() -> ((ListView) dialogView().findViewById(R.id.ListsToAddLbl)).getAdapter() != null);
		showDialog("lists-addtolist");
		ListView lists = (ListView) dialogView().findViewById(R.id.ListsToAddLbl);
		// Adapter row 1 is Brunch, which holds the place already and so shows its check mark;
		// clicking row 2 adds the place to the Greek-named list as well.
		assertEquals(View.VISIBLE, lists.getAdapter().getView(1, null, lists).findViewById(R.id.CheckedLbl).getVisibility());
		lists.getAdapter().getView(2, null, lists).performClick();
		pages.pause().resume();		// as on the return from a place list
		// After the reload Brunch sorts to row 1 and the Greek-named list to row 2, each with one
		// place.
		Screens.waitFor(() -> row(page, 1).startsWith("Brunch\n1 place\n") && row(page, 2).contains("1 place\n"));

		page.getPoiList().getChildAt(2).findViewById(R.id.OptionsButton).performClick();
		showDialog("lists-options");
		press("Rename");
		assertNull(name("Mezedes", "Rename"));
		// The renamed list stays at row 2, after Brunch.
		assertTrue(row(page, 2).startsWith("Mezedes\n"));

		page.getPoiList().getChildAt(2).findViewById(R.id.UserListsCell).performClick();
		LBActivity list = Screens.next(LBActivity.class);
		Screens.waitFor(() -> list.getPoiList().getAdapter() != null);
		Screens.show(list, "lists-onelist");
		// The row shows the cuisine, the name, then the address joined with the area.
		assertEquals("Greek\nTaverna To Steki\nMitropoleos 40, Plaka\n", row(list, 0));
		list.getPoiList().getChildAt(0).findViewById(R.id.UserBookmarksCell).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(RestDetailsMainActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the place's category, 14, as poiType.
		assertEquals(14, details.getIntExtra("poiType", 0));
		list.isOpening = false;		// as on the return from the details
		shadowOf(list).clickMenuItem(2);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(POIMapActivity.class.getName(), map.getComponent().getClassName());
		// Menu item 2 of a single list opens the map for that list, passing its id.
		assertNotNull(map.getStringExtra("listId"));
		list.getPoiList().getChildAt(0).findViewById(R.id.OptionsButton).performClick();
		// Removing the only place leaves the list empty.
		press("Remove");
		Screens.show(list, "lists-empty");
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("This list is empty"));

		page.getPoiList().getChildAt(2).findViewById(R.id.OptionsButton).performClick();
		press("Delete");
		press("Yes");
		Screens.show(page, "lists-deleted");
		// Favourites and Brunch remain after the Greek-named list is deleted and the prompt is
		// confirmed.
		assertEquals(2, ListsDatabase.getInstance(app).getAllLists().size());
	}

	@Test
	public void syncRoundTripWithAnotherSessionOfTheUser() throws Exception {
		login();
		ListsDatabase db = ListsDatabase.getInstance(app);
		String other = session(true);
		long now = System.currentTimeMillis() / 1000;
		// The other device adds the list "trip", with one place (category 17, id 1701), stamped
		// two minutes ago.
		push(other, new JSONObject().put("additions", new JSONArray().put(new JSONObject().put("id", "trip").put("name", "Trip").put("timestamp", now - 120))),
				new JSONObject().put("additions", new JSONObject().put("trip", new JSONArray().put(mark(17, 1701, now - 120)))));

		sync();
		assertEquals("Trip", db.findList("trip").getName());
		// The push carried only the place's category, id and timestamp, so the name comes from the
		// place data that the pull fetched.
		assertEquals("The Clumsy Owl", db.getBookmarks("trip").get(0).getName());

		db.renameList("trip", "Local name");
		db.insertBookmark(new PoiRecord("trip", 14, 1401, "Taverna To Steki", "Plaka", "Mitropoleos 40", "2103231401",
				"Greek", "0", "2", 37.9745, 23.73, "taverna-to-steki"));
		// The remote rename is stamped a minute ago, before the local rename just made, so the
		// local name wins on both sides.
		push(other, new JSONObject().put("renames", new JSONArray().put(new JSONObject().put("id", "trip").put("name", "Server name").put("timestamp", now - 60))), null);
		TestApp.server().dropSessions();		// the pull is refused once and sent again under a new session
		sync();
		// The stored date shows that the update of existing bookmarks has run.
		Screens.waitFor(() -> app.getSharedPreferences("gr.quavevan.android.AthensBook", 0).getLong("updateExistingBookmarksDate", 0) > 0);

		assertEquals("Local name", db.findList("trip").getName());
		// Index 1 of the server's lists is "trip", which now holds the pushed place and the one
		// added locally.
		JSONObject onServer = TestApp.server().lists(net.getSessionId()).getJSONObject(1);
		assertEquals("Local name", onServer.getString("name"));
		assertEquals(2, onServer.getJSONArray("bookmarks").length());
		// the weekly data update brought the places' data in the chosen language (Greek)
		assertEquals("Πλάκα", db.getBookmarks("trip").get(1).getArea());
	}

	@Test
	public void publishAListWhoseIdIsTakenShareItAndMakeItPrivate() throws Exception {
		login();
		ListsDatabase db = ListsDatabase.getInstance(app);
		// Another user claims the id "taken" on the server first.
		push(session(false), new JSONObject().put("additions", new JSONArray().put(new JSONObject().put("id", "taken").put("name", "Not mine"))), null);
		db.insertList(new List("taken", "Walk", 1, 0, null, System.currentTimeMillis()));
		db.insertBookmark(new PoiRecord("taken", 17, 1701, "The Clumsy Owl", "Syntagma", "Kolokotroni 30", null, "Cocktail bar", "1", "0", 37.9772, 23.7305, "the-clumsy-owl"));
		LBActivity page = openLists().get();

		page.getPoiList().getChildAt(1).findViewById(R.id.OptionsButton).performClick();
		press("Share");
		// Share asks to publish the list, and Yes publishes it and opens the share chooser.
		press("Yes");
		Intent chooser = waitForStartedActivity();
		Screens.show(page, "lists-published");

		List walk = db.getAllLists().get(1);
		// The id "taken" belongs to another user, so publishing gave the list a new id and made it
		// public.
		assertTrue(!walk.getListId().equals("taken") && walk.getPublicFlag() == 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("My list Walk: " + walk.getPublishedUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(TestApp.server().baseUrl() + "/lists/" + walk.getListId(), walk.getPublishedUrl());
		// The published address serves the list with its one place.
		assertEquals(1, get(walk.getPublishedUrl()).getJSONArray("bookmarks").length());

		// after the publish, a change stamped before it is dropped, a later one kept
		long now = System.currentTimeMillis() / 1000;
		push(session(true), null, new JSONObject().put("additions", new JSONObject().put(walk.getListId(),
				new JSONArray().put(mark(14, 1402, now - 60)).put(mark(14, 1401, now + 60)))));
		sync();
		// Only the addition stamped after the publish, Taverna To Steki (1401), joins the list's
		// first place.
		assertEquals(2, db.countBookmarks(walk.getListId()));
		assertEquals("Taverna To Steki", db.getBookmarks(walk.getListId()).get(1).getName());

		page.getPoiList().getChildAt(1).findViewById(R.id.OptionsButton).performClick();
		press("Make private");
		Screens.waitFor(() -> db.findList(walk.getListId()).getPublicFlag() == 0);
		// Once the list is private, its address no longer answers with 200.
		assertNull(get(walk.getPublishedUrl()));
	}

	@Test
	public void settingsResetAndLanguageChangeClearTheListsAndFetchThemAgain() throws Exception {
		// settings as the first screen of the process (restored there): nothing opened the lists yet
		net = NetworkManager.getInstance(app);
		ActivityController<SBPrefs> settings = Robolectric.buildActivity(SBPrefs.class).setup();
		Screens.show(settings.get(), "lists-settings");
		assertNull(settings.get().getActionBar());		// its own toolbar is the one bar
		// The first settings item is the reset, and Yes confirms it; synced then waits for the
		// lists to come back from the server.
		settings.get().getListView().performItemClick(null, 0, 0);
		press("Yes");
		synced();
		ListsDatabase db = ListsDatabase.getInstance(app);
		// Row 0 of the lists is Favourites, whose id the server assigned.
		String favourites = db.getAllLists().get(0).getListId();

		push(session(true), null, new JSONObject().put("additions", new JSONObject().put(favourites, new JSONArray().put(mark(14, 1401, System.currentTimeMillis() / 1000)))));
		sync();
		assertEquals("Πλάκα", db.getBookmarks(favourites).get(0).getArea());
		db.insertList(new List("local", "Local only", 1, 0, null, System.currentTimeMillis()));
		((ListPreference) settings.get().findPreference("selectedPoiLang")).setValue("1");
		settings.pause();
		synced();
		assertNull(db.findList("local"));
		assertEquals("Plaka", db.getBookmarks(favourites).get(0).getArea());

		// back on the screen without a change, leaving it keeps the lists
		db.insertList(new List("local", "Local only", 1, 0, null, System.currentTimeMillis()));
		settings.resume().pause();
		assertNotNull(db.findList("local"));
	}
}
