/*
 * Hosts every POI list screen: it reads the list JSON stored in NetworkManager, picks a handler
 * for the poiType extra, and lets that handler build the list, menu and branding through calls
 * back into this activity. A payload whose first object has a nonzero sev carries a server
 * message, and the real list then sits at index 1. Taps from handlers come back through onPoiData,
 * onItemClick and openSmarketDetails, which open map or detail screens and share the handler's
 * screenLaunched flag so that one screen starts per visit until the list resumes. It also routes
 * options-menu items, asks for CALL_PHONE before placing calls, and closes itself when resumed
 * after five minutes in the background.
 */
package gr.quavevan.android.AthensBook.poi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.smarket.SmarketDetailsMainActivity;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;
import java.util.Date;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPOIActivity extends PoiListActivityBase implements PoiDataCallback, PoiItemClickListener {
	private JSONArray poiArray;
	private int poiType;
	private PoiListCallbacks poiHandler;
	private RecyclerView poiList=null;
	/**
	 * Row held while the CALL_PHONE permission dialog is open, then dialled from
	 * onRequestPermissionsResult.
	 */
	private JSONObject pendingCallRow;
	@SuppressWarnings("unused")
	private String title;
	/**
	 * Set by applyActionBarBranding from the section tint; onItemClick forwards tintColor to
	 * detail screens only when hasTint is true.
	 */
	private boolean hasTint = false;
	private int tintColor = Color.BLACK;
	private boolean darkTheme = false;
	/**
	 * Set once the payload's own message is shown, after which setServerMessage ignores further
	 * messages.
	 */
	private boolean hasServerMessage = false;
	private Date pausedAt = null;
	private boolean paused = false;
	private String serverMessage = null;
	private int messageSeverity;
	/**
	 * Both come from intent extras; showBadgeBranding goes to the handler and to detail screens,
	 * showSectionBranding gates applyActionBarBranding.
	 */
	private Boolean showSectionBranding = false, showBadgeBranding=false;
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Without a session id the screen closes before reading any data.
        if (NetworkManager.getInstance(this).getSessionId() == null) {
            finish();
            return;
        }
    	poiType = getIntent().getIntExtra("gr.quavevan.android.AthensBook.poiType", 0);
        showSectionBranding = getIntent().getBooleanExtra("gr.quavevan.android.AthensBook.showSectionBranding", false);
        showBadgeBranding = getIntent().getBooleanExtra("gr.quavevan.android.AthensBook.showBadgeBranding", false);
    	String payload = NetworkManager.getInstance(getApplicationContext()).getPoiListJson();
    	// The string -1 is treated the same as no payload: an error toast, then finish.
    	if (payload==null || payload.equals("-1")) {
    		showLoadError(null);
    		return;
    	}
    	try {
        		poiArray = new JSONArray(payload);
        		try {
        			// A plain list has no sev or msg in element 0, so the JSONException is
        			// swallowed and the array is used whole; e.g. [{sev:2,msg:...},[...]] shows an
        			// orange message and keeps element 1 as the list.
        			if (poiArray.getJSONObject(0).getInt("sev")!=0) {
        				int sev = poiArray.getJSONObject(0).getInt("sev");
        				setServerMessage(poiArray.getJSONObject(0).getString("msg"), sev);
        				// Set only after setServerMessage, because that method does nothing once
        				// the flag is true.
        				hasServerMessage = true;
        				poiArray = poiArray.getJSONArray(1);
        			}
        		} catch (JSONException e) {
        			//ignored
        		}
  		// poiType must be one of these cases, since the handler is used right after the switch.
  		switch (poiType) {
  		case 1:
  			poiHandler = new PharmacyPoiList();
  			break;
  		case 2:
  			poiHandler = new GasPoiList();
  			break;
  		case 3:
  			poiHandler = new HospitalPoiList();
  			break;
  		case 4:
  			poiHandler = new BankPoiHandler();
  			break;
  		case 10:
  			poiHandler = new PatWinePoiList();
  			break;
  		case 11:
  			poiHandler = new WineCellarPoiList();
  			break;
  		case 12:
  			poiHandler = new PubServPoi();
  			break;
  		case 13:
  			poiHandler = new MuseumPoiList();
  			break;
  		case 14:
  			poiHandler = new RestaurantPoi();
  			break;
  		case 16:
  			poiHandler = new SupermarketPoiList();
  			break;
  		case 17:
  			poiHandler = new PoiListSection();
  			break;
  		case 30:
  			poiHandler = new DoctorPoiList();
  			break;
  		case 668:
  			poiHandler = new SpotlightPoiList();
			break;
  		}
  		// showList applies branding, sets the content view and installs the adapter, so the view
  		// lookups below must come after it.
  		poiHandler.showList(this, poiArray, showBadgeBranding);
  		GAView adView = (GAView) findViewById(R.id.geoadsView);
  		ArrayList<String> poiTypes = new ArrayList<>();
  		// Spotlight (668) passes no type to the ad view; other lists pass their number as one
  		// string, e.g. 4 becomes ["4"].
  		if (poiType != 668) {
  			poiTypes.add(String.format("%d", poiType));
  			adView.setPoiType(poiTypes);
  		}
  		registerForContextMenu(this.getPoiList());
  	} catch (JSONException e) {
  		showLoadError(e);
  	}
  	}
	@Override
	protected void onStart() {
        super.onStart();
	}
	public int getPoiType() {
		return poiType;
	}
	public PoiListBase getPoiHandler() {
		// Every handler is expected to extend PoiListBase; the screenLaunched guard and onResume
		// depend on this cast as well.
		return (PoiListBase) poiHandler;
	}
	/**
	 * Handlers call this once their adapter is built; configure sets a fixed-size vertical layout
	 * manager and addDivider adds the divider decoration before the adapter is attached.
	 */
	public void setListAdapter(RecyclerView.Adapter<?> adapter, boolean configure, boolean addDivider) {
		if (configure) {
			configurePoiList();
		}
		if (addDivider) {
			addListDivider();
		}
		getPoiList().setAdapter(adapter);
	}
	private void configurePoiList() {
		getPoiList().setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        getPoiList().setLayoutManager(manager);
	}
	private void addListDivider() {
        getPoiList().addItemDecoration(new DividerItemDecoration(this, R.drawable.listview_main_divider));
	}
	public RecyclerView.Adapter<?> getListAdapter() {
		return getPoiList().getAdapter();
	}
	/**
	 * Looked up lazily and cached once found; a null result is looked up again on the next call,
	 * so calls before setContentView do not stick.
	 */
	public RecyclerView getPoiList() {
		if (poiList==null) {
			poiList = (RecyclerView) findViewById(R.id.thePoiList);
		}
		return poiList;
	}
	/**
	 * Exceptions go to ACRA; a null exception, as for a missing payload, only shows the toast
	 * before finishing.
	 */
	private void showLoadError(Exception e) {
		if (e!=null) {
			ACRA.getErrorReporter().handleException(e);
		}
		Toast.makeText(getApplicationContext(), "An error occurred while processing data. Retry later.", Toast.LENGTH_SHORT).show();
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
  		// Only the spotlight list owns an image cache that needs clearing here.
  		switch (poiType) {
  		case 668:
  			NetworkManager.getInstance(this).getSpotlightImages().clearCache();
			break;
  		default:
  			break;
  		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		((AthensBook) getApplication()).onActivityPaused();
		paused = true;
		// onResume compares against this timestamp, e.g. a return 301000 ms later exceeds the
		// 300000 ms limit and the list closes.
		pausedAt = new Date();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the list re-enables taps that screenLaunched blocked.
		if (poiHandler != null) {
			((PoiListBase) poiHandler).setScreenLaunched(false);
		}
		// close the list if it was left in the background for more than five minutes
		if (paused && (new Date().getTime()-pausedAt.getTime())>5*60*1000) {
			finish();
		}
	}
	@Override
	public void setContentView(int layoutResID) {
		// onCreate may set the server message before showList inflates the layout; the TextView is
		// missing at that point. Re-applying it here shows the message once the view exists.
		super.setContentView(layoutResID);
		showServerMessage();
	}
	@Override
	public void onPoiData(JSONObject poiDetails, Integer poiType) {
		// Only the first tap launches a screen. Later taps are dropped until onResume clears
		// screenLaunched.
		synchronized (((PoiListBase) poiHandler).screenLaunched) {
			if (((PoiListBase) poiHandler).screenLaunched) {
				return;
			}
			((PoiListBase) poiHandler).screenLaunched = true;
		}
    	// id stays null when absent and the analytics event is still recorded.
    	Integer poiId = null;
    	try {
    		poiId = poiDetails.getInt("id");
    	} catch (JSONException e) {
    		// ignore
    	}
    	AnalyticsManager.getInstance().recordEvent(1, null, poiType, poiId);
    	Intent detailsIntent = new Intent(this, POIMapActivity.class);
    	detailsIntent.putExtra("poi", poiDetails.toString());
        // Map screen types are offset by 98000, e.g. bank list 4 becomes 98004; openMapForPoiList
        // uses the same offset.
        detailsIntent.putExtra("poiType", 98000+poiType);
        startActivity(detailsIntent);
	}
	public void openMapForPoiList(JSONArray poiArray, Integer poiType) {
    	// Records event 15 and opens the map for the whole list; the intent carries only the
    	// offset type.
    	AnalyticsManager.getInstance().recordEvent(15, null, poiType, null);
    	Intent poiDetailsIntent = new Intent(this, POIMapActivity.class);
    	poiDetailsIntent.putExtra("poiType", poiType+98000);
    	startActivity(poiDetailsIntent);
	}
    @Override
	public void onItemClick(JSONObject row, Integer listType, View cell) {
    	Intent nextScreenIntent = null;
    	synchronized (((PoiListBase) poiHandler).screenLaunched) {
    		if (((PoiListBase) poiHandler).screenLaunched) {
    			return;
    		}
    		((PoiListBase) poiHandler).screenLaunched = true;
    	}
    	// Only bar (17) and restaurant (14) rows open a details screen here; other types return
    	// without an intent.
    	switch (listType) {
    	case 17:
    		nextScreenIntent = new Intent(this, BarDetailsMainActivity.class);
    		break;
    	case 14:
    		nextScreenIntent = new Intent(this, RestDetailsMainActivity.class);
    		break;
    	default:
    		return;
    	}
    	nextScreenIntent.putExtra("row", row.toString());
    	nextScreenIntent.putExtra("poiType", listType);
    	nextScreenIntent.putExtra("showBadge", showBadgeBranding);
    	if (hasTint) {
    		nextScreenIntent.putExtra("tintColor", tintColor);
    	}
    	// Request code 1 is what onActivityResult checks before refreshing the handler.
    	startActivityForResult(nextScreenIntent, 1);
		overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
    }
    public void openSmarketDetails(JSONObject details, final View sharedView) {
    	synchronized (((PoiListBase) poiHandler).screenLaunched) {
    		if (((PoiListBase) poiHandler).screenLaunched) {
    			return;
    		}
    		((PoiListBase) poiHandler).screenLaunched = true;
    	}
    	Intent nextScreenIntent = new Intent(this, SmarketDetailsMainActivity.class);
    	nextScreenIntent.putExtra("row", details.toString());
    	nextScreenIntent.putExtra("poiType", poiType);
    	// The tapped view is shared with the details screen under the transition name from
    	// resources.
    	ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedView, getString(R.string.transition_details_item));
    	ActivityCompat.startActivity(this, nextScreenIntent, options.toBundle());
    	overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
    }
    @Override
    public void onContextMenuClosed(Menu menu) {
    }
    /**
     * Shows the given title and hides the home icon; used for unbranded lists and by handlers.
     */
    public void setActionBarTitle(String title) {
    	this.title = title;
  		ActionBar ab = getSupportActionBar();
  		if (ab != null) {
  			ab.setTitle(title);
  			ab.setDisplayShowTitleEnabled(true);
  			ab.setDisplayShowHomeEnabled(false);
  		}
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (poiHandler != null) {
			// Id 2 is reserved for map-all; onOptionsItemSelected routes it to the map and every
			// other id to the handler.
			if (poiHandler.offersMapAll()) {
				MenuItem mapSwitchItem = menu.add(0, 2, 0, R.string.mapall)
						.setIcon(darkTheme?R.drawable.ic_map_black_24dp:R.drawable.ic_map_white_24dp);
				MenuItemCompat.setShowAsAction(mapSwitchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			poiHandler.addMenu(menu);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so every item, including submenu headers, counts as handled here.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == 2) {
			openMapForPoiList(poiHandler.getData(), poiType);
		} else {
			poiHandler.onMenuItemSelected(item);
		}
		return true;
	}
	public void callPhone(JSONObject row) {
		// With permission granted the call goes out at once; otherwise the row waits in
		// pendingCallRow for the dialog result.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			new PoiSorter().callContact(this, getPoiType(), row);
		} else {
			pendingCallRow = row;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 0:
		{
			// An empty grantResults array, as when the dialog is dismissed, counts as a denial and
			// shows the snackbar.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new PoiSorter().callContact(this, getPoiType(), pendingCallRow);
				// Permission was granted
			} else {
				Snackbar.make(findViewById(android.R.id.content), 
						getResources().getString(R.string.cannotPlaceCallUnlessPermitted), 
						Snackbar.LENGTH_LONG).show();
				// Permission denied
			}
		}
		}
	}
	/**
	 * The first message wins: after hasServerMessage becomes true, calls are ignored.
	 */
	public void setServerMessage(String message, int severity) {
		if (!hasServerMessage) {
			this.serverMessage = message;
			this.messageSeverity = severity;	
			showServerMessage();
		}
	}
	/**
	 * Severity 2 gets orange with black text, 3 red with white shadowed text, anything else grey
	 * with black text.
	 */
	private void showServerMessage() {
		TextView tv = (TextView) findViewById(R.id.ServerMessageTxt);
		if (this.serverMessage == null) {
			tv.setVisibility(View.GONE);
		} else if (tv != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(this.serverMessage);
			switch (this.messageSeverity) {
			case 2:
				tv.setBackgroundColor(Color.rgb(255, 162, 0));
				tv.setTextColor(Color.BLACK);
				break;
			case 3:
				tv.setBackgroundColor(Color.rgb(255, 0, 0));
				tv.setTextColor(Color.WHITE);
				tv.setShadowLayer(0.2f, 0, -0.8f, Color.BLACK);
				break;
			default:
				tv.setTextColor(Color.BLACK);
				tv.setBackgroundColor(Color.rgb(200, 200, 200));
				break;
			}
		}
	}
	public boolean isDarkTheme() {
		return darkTheme;
	}
	public void applyTheme(int themeId) {
		setTheme(themeId);
	}
	@SuppressWarnings("deprecation")
	public void applyActionBarBranding(int defaultTitleId) {
		// With section branding on, a BrandedSection must exist under this poiType in
		// getBrandedSections().
		if (!showSectionBranding) {
			setActionBarTitle(getString(defaultTitleId));
			return;
		}
		NetworkManager networkManager = NetworkManager.getInstance(this);
		BrandedSection branding = networkManager.getBrandedSections().get(poiType);
		// A null tint keeps the default colors and theme; only a tint sets hasTint and may pick
		// the dark theme.
		Integer tint = branding.tintColor;
		int color = 0;
		if (tint != null) {
			color = tint;
			hasTint = true;
			tintColor = tint;
			// A light tint gets the dark theme for contrast. setTheme only affects views inflated
			// afterwards, so this must run before setContentView, which showList does.
			darkTheme = UiUtils.isLightColor(color);
			if (darkTheme) {
				applyTheme(R.style.Theme_DarkCosmicalred);
			}
		}
		Bitmap headerBitmap = null;
		// A header image is used only when the branding has a header asset with a url.
		if (branding.assets.get("header") != null && branding.assets.get("header").url != null) {
			headerBitmap = NetworkManager.getInstance(this).getBrandingAssets().getBitmap(branding.assets.get("header").url);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null && headerBitmap != null) {
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			BitmapDrawable bdrawable = new BitmapDrawable(getResources(), headerBitmap);
			Bitmap bitmap = bdrawable.getBitmap();
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();
			// Both axes scale by scaledDensity to keep the aspect ratio, e.g. a 100x40 bitmap at
			// 2.0 becomes 200x80.
			float scaleX = metrics.scaledDensity;
			float scaleY = metrics.scaledDensity;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			final View headerView = this.getLayoutInflater().inflate(R.layout.actionbar_custom_imageview, null);
			actionBar.setCustomView(headerView);
            ViewTreeObserver vto = headerView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            
                @Override
                public boolean onPreDraw() {
                	// When the header lays out wider than 300 scaled units it is narrowed to 200
                	// and the listener removes itself, e.g. at 3.0 a width over 900 px becomes 600
                	// px; otherwise the listener stays and checks again on later draws.
                	if (headerView.getWidth()>300f*metrics.scaledDensity) {
                		ViewGroup.LayoutParams params = headerView.getLayoutParams();
                		params.width = (int) (200f*metrics.scaledDensity);
                		headerView.setLayoutParams(params);
                		headerView.getViewTreeObserver().removeOnPreDrawListener(this);
                	} else {
                		ViewGroup.LayoutParams params = headerView.getLayoutParams();
                		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                	}
                	return true;
                }
            });
			final ImageView headerImage = (ImageView) findViewById(R.id.actionImage);
			headerImage.setImageBitmap(scaledBitmap);
			// Tint colors the action bar and status bar only in this branch, so a tinted section
			// without a header image keeps their default colors.
			if (hasTint) {
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
				UiUtils.setStatusBarColor(getWindow(), color, true);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Detail screens opened from onItemClick return openedOptionsMenu to ask the handler to
		// refresh.
		if (requestCode==1 && resultCode==Activity.RESULT_OK && data!=null && data.getBooleanExtra("openedOptionsMenu", false)) {
			poiHandler.refresh();
		}
	}
}
