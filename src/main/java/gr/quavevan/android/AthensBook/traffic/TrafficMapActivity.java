/*
 * Shows traffic on a map, with markers for rows of the events table and a tile overlay of colored
 * road segments. onCreate sets up the action bar, with section branding when asked, and requests
 * the map asynchronously. Once the map is ready, a progress dialog appears and TrafficLoadTask
 * opens the traffic database off the main thread. Back on the main thread, the task adds one
 * marker and one TrafficEvent per row, closes the database and attaches a TrafficTileProvider. The
 * options item hands the collected events to TrafficListActivity.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class TrafficMapActivity extends AppCompatActivity {

	private GoogleMap map;
	private ArrayList<TrafficEvent> events;

	private SQLiteDatabase database;
	private ProgressDialog progressDialog;
	private boolean hasTintColor;
	private int tintColor;
	/**
	 * Key of this screen's entry in the branded sections map read by configureActionBar.
	 */
	private int sectionId = 99;
	/**
	 * 0 titles each marker with its raw type string; any other value uses TrafficEvent.englishName
	 * of that type.
	 */
	private int markerLabelMode = 0;
	private boolean darkTheme = false;
	private Boolean showBranding = false;
	/**
	 * Set by the one-shot layout listener in onResume; addEventMarkers recenters the map only once
	 * this is true.
	 */
	private boolean layoutReady = false;
	private ArrayList<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showBranding = getIntent().getBooleanExtra("gr.quavevan.android.AthensBook.showSectionBranding", false);
		// Runs before setContentView because configureActionBar may call setTheme, which only
		// affects views inflated after it.
		configureActionBar(R.string.trafficTitle);

		setContentView(R.layout.maplayout);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.theMap);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				// Loading starts only here, so the task always begins after map has been assigned.
				map = googleMap;
				centerMap();

				progressDialog = ProgressDialog.show(TrafficMapActivity.this, "", getResources().getString(R.string.processingtraffic), true);
				new TrafficLoadTask(TrafficMapActivity.this).execute();
			}
		});

		events = new ArrayList<TrafficEvent>();

		markerLabelMode = SBPrefs.getSelectedPoiLang(this);

		String curUser = NetworkManager.getInstance(this).getTrafficMessage();
		// The header label stays hidden unless NetworkManager supplies a traffic message.
		if (curUser != null) {
			TextView heading = (TextView) findViewById(R.id.mapHeaderLbl);
			heading.setText(curUser);
			heading.setVisibility(View.VISIBLE);
		}
		
		ArrayList<String> poiTypes = new ArrayList<String>();
        poiTypes.add("22");
        GAView geoads = (GAView)findViewById(R.id.geoadsView);
        geoads.setPoiType(poiTypes);
	}

	@Override
	protected void onPause() {
		((AthensBook) getApplication()).stopLocationUpdates();
		// The field is nulled so that addEventMarkers skips its own dismissal.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Both centerMap and addEventMarkers turn the my-location layer back on.
		if (map != null)
			map.setMyLocationEnabled(false);
		super.onPause();
	}

	private void centerMap() {
		if (map != null) {
			map.setMyLocationEnabled(true);
			// Always moves to the same fixed point at zoom 11, discarding any earlier panning.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new com.google.android.gms.maps.model.LatLng(37.973, 23.746), 11));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final View mapView = getSupportFragmentManager().findFragmentById(R.id.theMap).getView();

		// The listener runs on the first layout after each resume and then removes itself, so it
		// recenters once per resume. Below API 16 only the older removal method name exists.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT < 16) {
							mapView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							mapView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
						centerMap();
						layoutReady = true;
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one always-visible item; its icon is the black variant when a light tint has
		// switched to the dark theme.
		MenuItemCompat.setShowAsAction(menu.add(R.string.showtrafficevents).setIcon(darkTheme ? R.drawable.ic_list_black_24dp : R.drawable.ic_list_white_24dp), MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// No item id is checked, so every selected item takes this path, and an empty list shows a
		// toast instead.
		if (events.size() == 0 )
			Toast.makeText(this, getString(R.string.notrafficevents), Toast.LENGTH_LONG).show();
		else {

			Intent intent = new Intent(TrafficMapActivity.this,
					TrafficListActivity.class);
			// An ArrayList is Serializable, so this resolves to the Serializable extra. The tint
			// is added only when branding is shown and the section defines one.
			intent.putExtra("events", events);
			if (showBranding && hasTintColor) {
				intent.putExtra("tintColor", tintColor);
			}
			startActivity(intent);

		}
		return true;
	}

	private void applyTheme(int theme) {
		setTheme(theme);
	}

	/**
	 * When branding is on and a section exists under sectionId, this stores the tint, may switch
	 * to the dark theme, and replaces the title with a density-scaled header image. Otherwise it
	 * shows the plain title. Without an action bar or a header image it returns before any custom
	 * view or tint is applied, though the tint fields may already be set.
	 */
	private void configureActionBar(int titleId) {
		ActionBar actionBar;
		HashMap<Integer, BrandedSection> sections = NetworkManager
				.getInstance(TrafficMapActivity.this).getBrandedSections();
		// Sections are keyed by id (99 for traffic). A missing one falls back to the plain title.
		final BrandedSection section = sections.get(sectionId);

		if (showBranding && section != null) {

			final Bitmap image;

			if (section.tintColor != null) {
				tintColor = section.tintColor;
				hasTintColor = true;
				// When isLightColor reports the tint as light, darkTheme selects the dark theme
				// here and the black menu icon later.
				darkTheme = UiUtils.isLightColor(tintColor);
				if (darkTheme) {
					applyTheme(R.style.Theme_DarkCosmicalred);
				}
			}

			if (section.assets.get("header") != null && section.assets.get("header").url != null)
				image = NetworkManager.getInstance(this).getBrandingAssets()
						.getBitmap(section.assets.get("header").url);
			else
				image = null;

			actionBar = getSupportActionBar();
			if (actionBar == null || image == null)
				return;

			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			BitmapDrawable src = new BitmapDrawable(getResources(), image);
			Bitmap bSrc = src.getBitmap();
			int w = bSrc.getWidth();
			int h = bSrc.getHeight();
			// Both axes scale by scaledDensity, so at 2.0 a 100×40 header becomes 200×80 pixels.
			float scaleWidth = metrics.scaledDensity;
			float scaleHeight = metrics.scaledDensity;

			// create a matrix object
			Matrix matrix = new Matrix();
			// Resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap and set it back
			final Bitmap imageScaled = Bitmap.createBitmap(bSrc, 0, 0, w, h,
					matrix, true);

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);

			final View customView = getLayoutInflater().inflate(
					R.layout.actionbar_custom_imageview, null);
			// Show the custom action bar view.
			actionBar.setCustomView(customView);

			// Get back the width of the custom view when it's drawn
			customView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Runs before each draw. If the view is wider than 300 scaled pixels,
							// its width is capped at 200 and the listener removes itself; at
							// density 3, a view over 900 px becomes 600 px. Otherwise the width is
							// set to MATCH_PARENT and the listener stays.
							if (customView.getWidth() > 300 * metrics.scaledDensity) {
								ViewGroup.LayoutParams params = customView
										.getLayoutParams();
								params.width = (int) (200 * metrics.scaledDensity);
								customView.setLayoutParams(params);
								customView.getViewTreeObserver()
										.removeOnPreDrawListener(this);
							} else {
								customView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
							}

							return true;
						}
					});

			ImageView imgView = (ImageView) findViewById(R.id.actionImage);
			imgView.setImageBitmap(imageScaled);
			// The action bar background and status bar take the tint only in this branded path.
			if (hasTintColor) {
				actionBar.setBackgroundDrawable(new ColorDrawable(tintColor));
				UiUtils.setStatusBarColor(getWindow(), tintColor, true);
			}

		} else {
			actionBar = getSupportActionBar();
			if (actionBar == null)
				return;
			actionBar.setTitle(titleId);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}

	}

	/**
	 * doInBackground only opens the database; all map and list changes happen in onPostExecute on
	 * the main thread, where GoogleMap calls are allowed.
	 */
	private class TrafficLoadTask extends AsyncTask<Void, Void, Void> {

		TrafficDatabaseHelper dbHelper;

		Context context;

		public TrafficLoadTask(Context context) {
			super();
			this.context = context;
		}

		protected Void openDatabase(Void... params) {

			dbHelper = new TrafficDatabaseHelper("traffic.sqlite", context);
			// Assigns the activity's database field from the background thread; onPostExecute
			// reads it afterwards.
			database = dbHelper.getReadableDatabase();

			return null;
		}

		protected void addEventMarkers(Void result) {

			if (layoutReady) {
				centerMap();
			}

			String[] fields = { "type", "desc", "lat", "lon", "street" };

			// Column indexes below follow the fields array: 0 type, 1 desc, 2 lat, 3 lon, 4
			// street. Rows arrive sorted by type.
			Cursor cursor = database.query("events", fields, null, null, null,
					null, "type");

			while (cursor.moveToNext()) {

				float lat = cursor.getFloat(2);
				float lon = cursor.getFloat(3);

				// Markers need a map, but every row still becomes a TrafficEvent for the list
				// screen.
				if (map != null) {
					map.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lon))
							.title(markerLabelMode == 0 ? cursor.getString(0)
									: TrafficEvent.englishName(cursor
											.getString(0)))
							.icon(BitmapDescriptorFactory
									.fromResource(TrafficEvent
											.iconResourceFor(cursor.getString(0)))));
				}

				String desc = cursor.getString(1);
				String street = cursor.getString(4);

				TrafficEvent event = new TrafficEvent(desc, cursor.getString(0),
						street, new LatLng(lat, lon));
				events.add(event);
			}

			// The cursor, the database and its helper are closed once all rows are read. The tile
			// provider opens its own connection.
			cursor.close();
			database.close();

			if (dbHelper != null)
				dbHelper.close();

			if (progressDialog != null && progressDialog.isShowing()) {
				// Any exception from dismiss is swallowed, so the tile overlay is still added.
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}

			}
			if (map != null) {
				map.setMyLocationEnabled(true);
				// The provider opens its own connection to the same file in its constructor.
				// fadeIn(false) shows tiles without the fade animation.
				TrafficTileProvider provider = new TrafficTileProvider(context);
				map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).fadeIn(false));
			}

			return;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return openDatabase(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			addEventMarkers(result);
		}
	}
}
