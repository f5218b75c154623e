/*
 * Runs the main menu screen: a two-tile feature grid on top and a paged grid of category icons
 * below. Tapping an icon shows a branded 2-second interstitial or a plain loading overlay, asks
 * the network service for data, and opens the list, traffic map or lists screen once both the
 * reply and the interstitial timer allow it. menuBusy, pendingRequestType, pendingResult,
 * interstitialShown and interstitialTimeElapsed are shared between the click handlers,
 * MenuAdapter's reply callback and interstitialDismissRunnable to settle that race. A paused flag
 * and a timestamp kept in shared preferences let onResume decide whether to warn about location
 * accuracy. The options menu offers live location or one of the fixed locations read from a local
 * SQLite database.
 */
package gr.quavevan.android.AthensBook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.branding.LoadFlags;
import gr.quavevan.android.AthensBook.lists.LBActivity;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.ListPOIActivity;
import gr.quavevan.android.AthensBook.poi.PoiSorter;
import gr.quavevan.android.AthensBook.search.SearchActivity;
import gr.quavevan.android.AthensBook.traffic.TrafficMapActivity;
import gr.quavevan.android.geoads.AdLoader;
import gr.quavevan.android.geoads.GAView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity implements StartupListener {

	/**
	 * True while a request or screen change is in progress; while set, tile clicks are ignored and
	 * onPrepareOptionsMenu returns false so the options menu cannot open.
	 */
	private boolean menuBusy = false;
	private Timer locationTimer;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private float density;
	/**
	 * Set by MenuAdapter's showInterstitial when the branded full-screen image is visible; cleared
	 * only by hideInterstitial.
	 */
	private boolean interstitialShown = false;
	/**
	 * Becomes true when interstitialDismissRunnable fires 2 s after the interstitial appears;
	 * onResume resets it for the next tap.
	 */
	private boolean interstitialTimeElapsed = false;
	/**
	 * Set when a data reply of "-42" starts a session renewal, so that the next "userLoginSuccess"
	 * event reissues pendingAdapter's request instead of finishing startup.
	 */
	private boolean awaitingLogin = false;
	/**
	 * Set in onCreate when NetworkManager has no session id yet; it forces the accuracy warning in
	 * the next onResume regardless of how long the screen was paused.
	 */
	private boolean needsLoginCheck = false;
	/**
	 * When true, finishStartup tells NetworkManager to resume its requests and then clears it;
	 * onResume also clears it.
	 */
	private boolean loginPending = false;
	/**
	 * Adapter whose request was interrupted by a session renewal; its retryPending runs after the
	 * login succeeds.
	 */
	private MenuAdapter pendingAdapter = null;
	/**
	 * Type of the last tapped tile. openPoiList sends it on, interstitialDismissRunnable treats 99
	 * as traffic, and 668 triggers the video thumbnail preload.
	 */
	private int pendingPoiType = 0;
	/**
	 * Non-null only while a successful reply has arrived before the interstitial ran its course;
	 * both open methods clear it.
	 */
	private String pendingResult = null;
	/**
	 * E-mail passed in by the launching intent and handed to the treats prompt dialog.
	 */
	private String enteredEmail = null;
	/**
	 * Request that retryPending reissues after a login; null when nothing is outstanding or the
	 * last request already succeeded or failed.
	 */
	private Integer pendingRequestType = null;
	/**
	 * Created lazily by showInterstitial; the open methods read its section and badge branding
	 * flags, so a tile tap must happen before either opens.
	 */
	private LoadFlags branding = null;
	/**
	 * Checked item of the locations submenu; onPrepareOptionsMenu rechecks it each time the menu
	 * is shown.
	 */
	private MenuItem currentLocationItem = null;
	
	private AppService dataManager;
	private final Handler handler = new Handler();
	/**
	 * Rows from LocationDbHelper: index 0 and 1 are the two name parts, and 2 and 3 are latitude
	 * and longitude as strings.
	 */
	private ArrayList<ArrayList<String>> menuEntries;
	/**
	 * One-shot receiver for the unviewed spotlight count; created the first time onResume finds no
	 * count cached in NetworkManager.
	 */
	private UnviewedCountReceiver unviewedReceiver;
	
	/**
	 * The first result is stored directly. A later replacement happens inside a block synchronized
	 * on the currently held string.
	 */
	private void setPendingResult(String result) {
		if (this.pendingResult == null) this.pendingResult = result;
		else synchronized (this.pendingResult) {
			this.pendingResult = result;
		}
	}
	
	/**
	 * Frees the interstitial bitmap and drops the loading overlay so a return to this screen does
	 * not show stale content.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ImageView sponsorImage = (ImageView)findViewById(R.id.sponsorIntroImageView);
		UiUtils.clearImage(sponsorImage);
		this.hideLoadingOverlay();
	}
	
	/**
	 * Runs on the Timer's own thread, so it only posts the timeout work to handler, which was
	 * created with the activity on the main thread.
	 */
	private class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            handler.post(locationTimeoutRunnable);
        }
    }
	
	/**
	 * Cancels the 40 s location timeout so it cannot fire while the screen is away, and stores the
	 * paused flag and the pause time that onResume compares against.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (locationTimer != null) {
			locationTimer.cancel();
			locationTimer.purge();
			locationTimer = null;
		}
		if (unviewedReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(unviewedReceiver);
		if (this.dataManager != null) this.dataManager.resumeRequests();
		((AthensBook)this.getApplication()).stopLocationUpdates();
		this.getSharedPreferences("gr.quavevan.android.AthensBook",0).edit().putBoolean("isMainMenuPaused", true).putLong("lastTimeLoggedInLong",new Date().getTime()).commit();
	}
	
	/**
	 * Resets all per-tap request state, because a result or interstitial left from before the
	 * pause must not reopen a screen now.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.menuBusy = false;
		this.invalidateOptionsMenu();
		this.interstitialTimeElapsed = false;
		this.pendingRequestType = null;
		this.awaitingLogin = false;
		this.loginPending = false;
		((GAView)findViewById(R.id.geoadsView)).setPoiType(null);
		((AthensBook)this.getApplication()).startLocationUpdates(null);
		
		Drawable d = this.getResources().getDrawable(R.drawable.backhead);
		d.setColorFilter(Color.BLACK, PorterDuff.Mode.SCREEN);
		SharedPreferences prefs = this.getSharedPreferences("gr.quavevan.android.AthensBook",0);
		
		boolean isMenuPaused = prefs.getBoolean("isMainMenuPaused", false);
		long lastLoginTime = prefs.getLong("lastTimeLoggedInLong", 0);
		// A downloaded update is offered directly only when no market app can install it instead.
		if (prefs.getBoolean("appUpdateAvailable",false) &&
				!UiUtils.hasMarketApp(this.getPackageManager()))
			this.installPendingUpdate(prefs);		
			
		// The unviewed spotlight count is applied to the badge either now or, through the
		// receiver, when it arrives.
		if (this.dataManager == null) this.dataManager = NetworkManager.getInstance((Context) this);
		// A count already held by NetworkManager is shown once the grid has laid out its tiles.
		// Otherwise the receiver waits for the next "unviewed-spotlight-videos" broadcast.
		if (NetworkManager.unviewedCount != null) this.findViewById(R.id.GridView02).post(new Runnable() {
			@Override
			public void run() {
				MainMenuActivity.this.updateUnviewedBadge(NetworkManager.unviewedCount);
			}
		});
		else {
			if (unviewedReceiver == null) unviewedReceiver = new UnviewedCountReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(unviewedReceiver, new IntentFilter("unviewed-spotlight-videos"));	
		}
		
		// Both location permissions not denied starts updates. Otherwise a needed rationale goes
		// to the explanation screen, which also finishes this activity; else the permissions are
		// requested with code 0, handled in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED
	    		&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)
			((AthensBook)this.getApplication()).startLocationUpdates(null);
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
			this.openPermissionsExplanation(); 
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		
		// Only a return from a real pause, or from onCreate without a session, reaches here.
		// Example: paused at T and resumed at T + 6 min gives 360000 ms, which is above 300000, so
		// the Wi-Fi accuracy warning may show.
		if (isMenuPaused) {
			this.hideInterstitial();
			
			if (new Date().getTime() - lastLoginTime > 1000 * 60 * 5 || this.needsLoginCheck) //too many minutes since our last login
				this.showWifiAccuracyWarning();
			
			prefs.edit().putBoolean("isMainMenuPaused", false).commit();
		}
	}
	
	/**
	 * CLEAR_TOP together with finish() keeps the user from backing into the menu without location
	 * permission.
	 */
	private void openPermissionsExplanation() {
		Intent intent = new Intent(this,PermissionsExplanationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		this.finish();
	}

    /**
     * Any result other than granted for request 0 sends the user to the explanation screen. An
     * empty grantResults array, as for a cancelled request, leaves permissionDenied false and does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0: {
                boolean permissionDenied = false;
                for (int i = 0; i < grantResults.length; i++)
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        permissionDenied = true;
                if (permissionDenied)
                    this.openPermissionsExplanation();
                break;
            }
        }
    }

	/**
	 * -100 is outside the WifiManager state values, so a missing WifiManager counts as Wi-Fi being
	 * off.
	 */
	private void showWifiAccuracyWarning() {
		WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		int wifiState = -100;
		if (wm != null) wifiState = wm.getWifiState();
		String provider = ((AthensBook)this.getApplication()).getProviderName();
		// The toast shows only when Wi-Fi is neither enabled nor enabling and a non-GPS provider
		// is in use.
		if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING && provider != null && !provider.equalsIgnoreCase("GPS"))
			Toast.makeText(this, R.string.notaccuratelocationWifi, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fires 40 s after loadPoi if no reply has cancelled the timer: it abandons the request,
	 * re-enables the menu and reports that no location is available.
	 */
	private final Runnable locationTimeoutRunnable = new Runnable() {
		@Override
		@SuppressLint("NewApi")
		public void run() {
			dataManager.cancelPoiRequest();
			menuBusy = false;
			invalidateOptionsMenu();
			showErrorAndReset(R.string.nolocationatthistime);
		}
	};
	
	/**
	 * Clearing pendingRequestType keeps a later login success from retrying the failed request.
	 */
	private void showErrorAndReset(int stringId) {
		this.pendingRequestType = null;
		this.hideInterstitial();
		Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
	}

	/**
	 * The action bar and grey status bar come back only if the interstitial had hidden them; the
	 * loading overlay and menuBusy are reset in every case.
	 */
	@SuppressLint("NewApi")
	private void hideInterstitial() {
		if (this.interstitialShown) {
			this.findViewById(R.id.interstitialinclude).setVisibility(View.GONE);
			this.interstitialShown = false;
			ActionBar ab = this.getSupportActionBar();
			if (ab != null) ab.show();
			UiUtils.setStatusBarColor(this.getWindow(), this.getResources().getColor(R.color.cosmicalgrey), true);
		}
		this.hideLoadingOverlay();
		this.menuBusy = false;
	}

	@Override 
    protected void onRestart() { 
	    super.onRestart(); 
	}

	@Override
	public void onBackPressed() {
		// Leaving the app from the main menu ends the analytics session.
		AnalyticsManager.getInstance().onSessionEnd();
		super.onBackPressed();
	}
	
	/**
	 * Replaces the platform search dialog with SearchActivity and reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, SearchActivity.class);
		this.startActivity(i);
		return true;
	}
	

	/**
	 * Assumes the second item of R.menu.menu carries the locations submenu. Every added item uses
	 * group 123 and id 0, so later selections are told apart only by their titles. Entries with a
	 * second name are titled "A & B", otherwise "A". The group is made exclusive so only one item
	 * shows as checked.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    SubMenu locations = menu.getItem(1).getSubMenu();
	    MenuItem gps = locations.add(123,0,0,R.string.currentLocation);
	    gps.setCheckable(true);
	    this.currentLocationItem = gps;
	    if (menuEntries == null) loadLocations();
	    for(ArrayList<String> entry : menuEntries) {
	    	if (entry.get(1) != null && !entry.get(1).contentEquals("")) 
	    		locations.add(123,0,0,entry.get(0) + " & " + entry.get(1));
	    	else
	    		locations.add(123,0,0,entry.get(0));
	    }
	    locations.setGroupCheckable(123, true, true);
	    return true;
	}
	/**
	 * Items that open a submenu are ignored here. The fixed ids go to their screens or dialogs,
	 * and anything else is a location item matched by its title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!item.hasSubMenu()) {
			switch (item.getItemId()) {
		    case R.id.searchmenu:
		    	Intent i = new Intent(this, SearchActivity.class);
		    	this.startActivity(i);
		        break;
		    case R.id.contributemenu:
				Intent contributeIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.guidebook.example/contribute"));
				this.startActivity(contributeIntent);
			    break;
			case R.id.subscribetreats:
				AthensBookDialogs.showTreatsPromptDialog(this,(String) null);
				break;
			case R.id.showintro:
				Intent introactivity = new Intent(this,IntroActivity.class);
				this.startActivity(introactivity);
				break;
			case R.id.settingsmenu:
				Intent prefsintent = new Intent(this,SBPrefs.class);
  			    this.startActivity(prefsintent);
				break;
		    default:
		    	// Choosing live location restarts location updates and switches the application
		    	// back from a fixed point.
		    	if (item.getTitle().equals(this.getString(R.string.currentLocation))) {
		    		this.currentLocationItem.setChecked(false);
		    		((AthensBook)this.getApplication()).startLocationUpdates(null);
		    		((AthensBook)this.getApplication()).useLiveLocation();
		    		item.setChecked(true);
		    		this.currentLocationItem = item;
		    		break;
		    	}
		    	// Example: for the title "A & B", the row whose names are "A" and "B" matches, and
		    	// its strings at index 2 and 3 are parsed as latitude and longitude. If no row
		    	// matches, lat stays 0 and the fixed location is left unchanged, although the item
		    	// remains checked.
		    	this.currentLocationItem = item;
		    	item.setChecked(true);
		    	CharSequence t = item.getTitle();
				AnalyticsManager.getInstance().recordEvent(10, t.toString(), null, null);
		    	if (menuEntries == null) loadLocations();
		    	float lat = 0, lng = 0;
		    	for(ArrayList<String> entry : menuEntries) {
		    		boolean selected = false;
		    		if (entry.get(1) != null && !entry.get(1).contentEquals("")) {
		    			if (t.equals(entry.get(0) + " & " + entry.get(1)))
		    				selected = true;
		    		} else {
		    			if (t.equals(entry.get(0)))
		    				selected = true;
		    		}
		    		if (selected) {
		    			lat = Float.parseFloat(entry.get(2));
		    			lng = Float.parseFloat(entry.get(3));
		    			break;
		    		}
		    	}
		    	if (lat != 0) {
		    		((AthensBook)this.getApplication()).setFixedLocation(lat, lng);
		    	}
			}
		}
	    return true;
	}

	/**
	 * Returning false while menuBusy hides the menu until the current request finishes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (this.menuBusy) return false;
		else {
			this.currentLocationItem.setChecked(true);
			return true;
		}
	}
	
	/**
	 * Opens the bundled locations database for the default locale. A failed open is only logged,
	 * and getLocationNames is still called afterwards.
	 */
	public void loadLocations() {
		Locale lang = Locale.getDefault();
		LocationDbHelper dbHelper = new LocationDbHelper(this,"locations.sqlite", lang);
		try {
			dbHelper.openDatabase();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		this.menuEntries = dbHelper.getLocationNames();
	}

	/**
	 * With a session id the screen counts as freshly active and warns at once. Without one it
	 * marks itself paused, so onResume hides the interstitial and, through needsLoginCheck, shows
	 * the warning.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = this.getSharedPreferences("gr.quavevan.android.AthensBook",0);
		if (NetworkManager.getInstance((Context) this).getSessionId() != null) {
			prefs.edit().putBoolean("isMainMenuPaused", false).commit();
			this.showWifiAccuracyWarning();
		} else {
			this.needsLoginCheck = true;
			prefs.edit().putBoolean("isMainMenuPaused", true).commit();
		}
		this.enteredEmail = this.getIntent().getStringExtra("enteredEmail");
		ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowCustomEnabled(true);
	        actionBar.setDisplayHomeAsUpEnabled(false);
	        actionBar.setDisplayShowTitleEnabled(false);
	        // The custom logo view is clamped once it is measured wider than 300 sp-scaled pixels:
	        // at scaledDensity 2, a width above 600 becomes 400 and the listener removes itself.
	        // Narrower widths keep MATCH_PARENT and the listener stays.
	        final View customNav = this.getLayoutInflater().inflate(R.layout.actionbar_custom_imageview, null);
        	actionBar.setCustomView(customNav);
        	ImageView logoImageView = (ImageView)this.findViewById(R.id.actionImage);
        	logoImageView.setImageResource(R.drawable.aglogolarge);
        	final DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            customNav.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (customNav.getWidth() > 300 * metrics.scaledDensity) {
	                    ViewGroup.LayoutParams layout = customNav.getLayoutParams();
	                    layout.width = (int)(200 * metrics.scaledDensity);
	                    customNav.setLayoutParams(layout);
	                    customNav.getViewTreeObserver().removeOnPreDrawListener(this);
                    } else customNav.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    return true;
                }
            });
        }
		this.dataManager = NetworkManager.getInstance((Context) this);
		((AthensBook)this.getApplication()).setFirstStart(false);
		// The layout must be set before the views looked up below exist.
		this.setContentView(R.layout.mainmenu);

		this.loadLocations();
		
		this.density = UiUtils.getDisplayDensity(this.getWindow());
        // The three arrays are indexed together, and their order must match MenuAdapter.poiTypes;
        // index 5 is the traffic tile, which has type 99.
        final int[] iconIds = {R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button16,
                R.drawable.button4, R.drawable.button5, R.drawable.button7, R.drawable.button8, R.drawable.button9,
                R.drawable.button10, R.drawable.button11, R.drawable.button13, R.drawable.button14};
        final int[] pressedIconIds = {R.drawable.button1pr, R.drawable.button2pr, R.drawable.button3pr,
                R.drawable.button16pr, R.drawable.button4pr, R.drawable.button5pr, R.drawable.button7pr,
                R.drawable.button8pr, R.drawable.button9pr, R.drawable.button10pr, R.drawable.button11pr,
                R.drawable.button13pr, R.drawable.button14pr};
        final int[] iconDescriptions = {R.string.pharmtitle, R.string.gastitle, R.string.hosptitle,
                R.string.doctorstitle, R.string.atmtitle, R.string.trafficTitle, R.string.supermarketstitle,
                R.string.pubservtitle, R.string.resttitle, R.string.pattitle, R.string.barstitle,
                R.string.winecellarstitle, R.string.museumstitle};
        // The two feature tiles map by index to MenuAdapter.sponsorTypes: spotlight 668 and user
        // lists 678.
        int[] featureIconIds = {R.drawable.buttonfeature, R.drawable.buttonfeature2};
        int[] featureIconIdsPressed = {R.drawable.buttonfeaturepr, R.drawable.buttonfeature2pr};
        final int[] featureDescriptionIds = {R.string.spotlighttitle, R.string.userliststitle};

		GridView g = (GridView) this.findViewById(R.id.GridView02);
		// In sponsor mode MenuAdapter takes its count from the icon array and uses positions as
		// they are, so the count and offset arguments have no effect here.
		g.setAdapter(new MenuAdapter(this, featureIconIds, featureIconIdsPressed, featureDescriptionIds, true,0,1));
        
        this.pager = (ViewPager)findViewById(R.id.pager);

        // Runs after layout because it needs the real heights of the ad view and the feature grid.
        // The pager gets whatever height is left after subtracting the status bar, the action bar
        // and those two views, and the listener removes itself after the first pass.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		        int availableHeight = UiUtils.getScreenSize(MainMenuActivity.this.getWindowManager()).y;
		        availableHeight -= UiUtils.getStatusBarHeight(MainMenuActivity.this.getResources());
		        availableHeight -= UiUtils.getActionBarHeight(getResources(), getTheme());
		        availableHeight -= MainMenuActivity.this.findViewById(R.id.geoadsView).getHeight();
		        availableHeight -= MainMenuActivity.this.findViewById(R.id.GridView02).getHeight();
				MainMenuActivity.this.pagerAdapter = new GridPagerAdapter(MainMenuActivity.this.getSupportFragmentManager(),iconIds,pressedIconIds,iconDescriptions,availableHeight);
				MainMenuActivity.this.pager.setAdapter(MainMenuActivity.this.pagerAdapter);
				if (Build.VERSION.SDK_INT > 10)
					MainMenuActivity.this.pager.setPageTransformer(true, MainMenuActivity.this.new ScalePageTransformer());
				// The circle indicator appears only for more than one page. Each page change is
				// recorded as analytics event 6 with the text "from - to", for example "0 - 1".
				if (MainMenuActivity.this.pager.getAdapter().getCount() > 1) {
					CirclePageIndicator lines = (CirclePageIndicator) findViewById(R.id.lines);
					lines.setViewPager(MainMenuActivity.this.pager);
					lines.setVisibility(View.VISIBLE);
					lines.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						int lastPosition = 0;
						@Override
						public void onPageSelected(int position) {
							super.onPageSelected(position);
							AnalyticsManager.getInstance().recordEvent(6, String.format("%d - %d",lastPosition,position), null, null);
							lastPosition = position;
						}
					});
				}			
				if (MainMenuActivity.this.pager.getViewTreeObserver().isAlive()) {
					if (Build.VERSION.SDK_INT < 16) MainMenuActivity.this.pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else MainMenuActivity.this.pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// With no stored status the treats prompt shows at once. With "AskAgain" every
				// launch adds one use, and the prompt reappears when the count reaches 9 or when
				// more than 864000000 ms (10 days) have passed since "later" was pressed. Example:
				// 8 stored uses become 9, so it shows.
				if (!NetworkManager.alreadyTreated) {
					String popupStatus = prefs.getString("treatsPopupStatus",null);
					if (popupStatus == null)
						AthensBookDialogs.showTreatsPromptDialog(MainMenuActivity.this,MainMenuActivity.this.enteredEmail);
					else if (popupStatus != null && popupStatus.equals("AskAgain")) {
						int numUses = prefs.getInt("treatsUseCountAfterLaterPressed", 0);
						long lastLaterDate = prefs.getLong("treatsDateOnLaterPressed", 0);
						numUses += 1;
						prefs.edit().putInt("treatsUseCountAfterLaterPressed", numUses).commit();
						if (numUses >= 9 || (new Date()).getTime() - lastLaterDate > 1000L * 60 * 60 * 24 * 10) //10 days
							AthensBookDialogs.showTreatsPromptDialog(MainMenuActivity.this,MainMenuActivity.this.enteredEmail);
					}
				}
			}
		});
		
		com.a.a.a_2.a(this);

	}

	
	/**
	 * The spotlight tile is child 0 of the feature grid. The badge animates only when the shown
	 * number changes, scaling from 0 to full size around its centre over 200 ms, and its layout
	 * becomes visible when the animation ends. A null or zero count hides it. Any exception, such
	 * as the grid having no child yet, is swallowed and leaves the badge unchanged.
	 */
	private void updateUnviewedBadge(Integer unviewed) {
		try {
			GridView g = (GridView) this.findViewById(R.id.GridView02);

			View actualview = g.getChildAt(0);
			final RelativeLayout sponsorBadgeRL = (RelativeLayout) actualview.findViewById(R.id.sponsorBadgeRL);
			TextView sponsorBadgeTextView = (TextView) sponsorBadgeRL.findViewById(R.id.sponsporBadgeCount);
			
			String currentBadgeValue = null;
			currentBadgeValue = sponsorBadgeTextView.getText().toString();

			if (unviewed != null && unviewed > 0) {
				if (currentBadgeValue == null
						|| !currentBadgeValue.equals(unviewed.toString())) {
					sponsorBadgeTextView.setText(unviewed.toString());
					Animation sponsorAnimation = new ScaleAnimation(0.0f,
							1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					sponsorAnimation.setDuration(200);
					sponsorAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationEnd(Animation anim) {
									sponsorBadgeRL.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationStart(Animation anim) {
								}

								@Override
								public void onAnimationRepeat(Animation anim) {
								}
							});
					sponsorBadgeRL.startAnimation(sponsorAnimation);
				}
			} else
				sponsorBadgeRL.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
		}
	}
	
	/**
	 * Page of the category pager; its settings travel in the arguments bundle, so a fragment
	 * recreated by the FragmentManager still knows its page and icons.
	 */
	@SuppressLint("ValidFragment")
	public static class GridPageFragment extends Fragment {

		private GridView g;
		
	    public static final GridPageFragment newInstance(int pageNumber, int numOfIcons, int numRowsPerPage, int numColumns, 
	    		int[] iconIds, int[] pressedIconIds, int[] iconDescriptions) 
	    {
	      GridPageFragment f = new GridPageFragment();
	      Bundle bundle = new Bundle();
	      bundle.putInt("pageNumber", pageNumber);
	      bundle.putInt("numOfIcons", numOfIcons);
	      bundle.putInt("numRowsPerPage", numRowsPerPage);
	      bundle.putInt("numColumns", numColumns);
	      bundle.putIntArray("thumbs",iconIds);
	      bundle.putIntArray("thumbsPr",pressedIconIds);
	      bundle.putIntArray("thumbsDescr",iconDescriptions);
	      f.setArguments(bundle);
	      return f;
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
	    {  
	    	ViewGroup v = (ViewGroup)inflater.inflate(R.layout.inflatedgridview, container, false);
	    	this.g = (GridView) v.findViewById(R.id.GridView01);
	    	g.setClickable(false);
	    	g.setFocusable(false);
	        return v;  
	    }
 
	    /**
	     * The adapter offset is pageNumber × rows × columns. Example: page 1 with 2 rows of 4
	     * gives offset 8, so its first tile is icon index 8. The host activity must be
	     * MainMenuActivity, because MenuAdapter is an inner class of it.
	     */
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState)   
	    {  
		    super.onActivityCreated(savedInstanceState);  
		    int pageNumber = getArguments().getInt("pageNumber");  
		    int numOfIcons = getArguments().getInt("numOfIcons");
		    int numRowsPerPage = getArguments().getInt("numRowsPerPage");
		    int numColumns = getArguments().getInt("numColumns");
	        int[] iconIds = getArguments().getIntArray("thumbs");
	        int[] pressedIconIds = getArguments().getIntArray("thumbsPr");
	        int[] iconDescriptions = getArguments().getIntArray("thumbsDescr");
	        Context context = this.getActivity().getApplicationContext();
	        MenuAdapter adapter = ((MainMenuActivity)this.getActivity()).new MenuAdapter(context,iconIds,pressedIconIds,iconDescriptions,false,numOfIcons, pageNumber * numRowsPerPage * numColumns);
	    	this.g.setAdapter(adapter);
	    }  
	} 
	
	
    /**
     * Works out from the screen width and the height left over how many columns, rows and pages
     * the category icons need, and builds one GridPageFragment per page.
     */
    private class GridPagerAdapter extends FragmentPagerAdapter {
        private int num_cols;
        private int num_rows;
        private int num_pages;
        private int icons_per_page;
        private int icons_on_last_page;

        private float column_padding;
        private float row_padding;
        
        private int width;
        private int note_size = 0;
        private int rows_per_page;
        private int page_padding = 0;
        private int additional_spacing;
        private int available_height;
    	private int screen_size_class;
        private int[] iconIds;
        private int[] pressedIconIds;
        private int[] iconDescriptions;

		public GridPagerAdapter(FragmentManager fm,int[] iconIds,
                int[] pressedIconIds,
                final int[] iconDescriptions,int available_height) {
            super(fm);
            this.available_height = available_height;
            this.iconIds = iconIds;
            this.pressedIconIds = pressedIconIds;
            this.iconDescriptions = iconDescriptions;
        	screen_size_class = UiUtils.getScreenLayoutSize(MainMenuActivity.this.getResources());
            // Large screens get five columns and lose another 30 dp of height. Every other size
            // class uses the same four-column settings.
            if (screen_size_class >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                this.num_cols = 5;
                this.column_padding = 5f;
                this.row_padding = 8f;
                this.available_height -= (int)Math.ceil(30f * MainMenuActivity.this.density);
            } else if (screen_size_class == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                this.num_cols = 4;
                this.column_padding = 4f;
                this.row_padding = 5f;
            } else if (screen_size_class == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                this.num_cols = 4;
                this.column_padding = 4f;
                this.row_padding = 5f;
            } else {
            	this.num_cols = 4;
                this.column_padding = 4f;
                this.row_padding = 5f;
            }
            // The paddings are given in dp and converted to pixels here, before computeLayout uses
            // them.
            this.column_padding *= MainMenuActivity.this.density;
            this.row_padding *= MainMenuActivity.this.density;
            this.computeLayout();
            // shrink the usable height until the page indicator fits
            while (this.additional_spacing < this.page_padding) {
                this.available_height -= this.page_padding;
                this.computeLayout();
            }
        }

        /**
         * Example with 13 icons, density 2 (column padding 8 px, row padding 10 px) and width 720:
         * horizontal padding 20 + 3×8 = 44, so icons are ceil(676/4) = 169 px and there are 4
         * rows. A height of 900 fits floor(888/177) = 5 rows, making one page with a leftover of
         * 180. A height of 500 fits 2 rows, making 2 pages of 8 and 5 icons, with 30 px page
         * padding and 134 px of spacing.
         */
        private void computeLayout() {
            int horizontal_padding = (int) (row_padding * 2 + (num_cols - 1) * column_padding);
            int screenWidth = this.screenWidth();
            this.width = screenWidth - horizontal_padding;
            this.note_size = (int) Math.ceil((double)this.width / (double)this.num_cols);
            this.num_rows = (int) Math.ceil((double)this.iconIds.length / (double)num_cols);
            this.rows_per_page = (int) Math.floor((double)(this.available_height - (row_padding * 2) + column_padding) / (double)(note_size + column_padding));
            this.num_pages = (int) Math.ceil((double)num_rows / (double)rows_per_page);
            this.icons_per_page = rows_per_page * num_cols;
            this.icons_on_last_page = this.iconIds.length - (num_pages -1) * icons_per_page;
            int full_page_rows =  this.num_pages > 1? this.rows_per_page : this.num_rows;
            this.page_padding = this.num_pages > 1? (int) Math.ceil(MainMenuActivity.this.density * 15f) : 0;
            float leftover_vert = this.available_height - (row_padding * 2) - note_size * full_page_rows;
            this.additional_spacing =  (int) Math.floor(leftover_vert - ((float)(full_page_rows - 1)) * column_padding);
        }

        /**
         * The last page receives only the remaining icons, for example 5 of 13 when a page holds
         * 8.
         */
        @Override
        public Fragment getItem(int position) {
	    	return GridPageFragment.newInstance(position, position == num_pages - 1 ? icons_on_last_page : icons_per_page, rows_per_page,
	    			this.num_cols, this.iconIds, this.pressedIconIds, this.iconDescriptions);
        }

        @Override
        public int getCount() {
            return num_pages;
        }

        /**
         * Uses Display.getSize from API 13 on and the older getWidth before. Large screens lay out
         * on 75% of the width, so 1280 px becomes 960 px.
         */
        @SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		private int screenWidth() {
	        Display display = MainMenuActivity.this.getWindowManager().getDefaultDisplay();
	        int width;
	        if (Build.VERSION.SDK_INT >= 13) {
		        Point size = new Point();
		        display.getSize(size);
		        width = size.x;
	        } else width = display.getWidth();
	        if (this.screen_size_class >= Configuration.SCREENLAYOUT_SIZE_LARGE) width = (int) (width * 0.75);
	        return width;
		}
    }
	
    /**
     * Takes one broadcast and unregisters itself. A missing extra counts as 0, which hides the
     * badge.
     */
    private class UnviewedCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int unviewed = intent.getIntExtra("unviewedCount", 0);
            MainMenuActivity.this.updateUnviewedBadge(unviewed);
            if (MainMenuActivity.this.unviewedReceiver != null)
                LocalBroadcastManager.getInstance(MainMenuActivity.this).unregisterReceiver(MainMenuActivity.this.unviewedReceiver);
        }
    }

    /**
     * Looks for the downloaded APK in the external files directory on API 19 and later with
     * mounted storage, and in the cache directory otherwise. The availability flag is cleared
     * whether or not the file exists, so each update is tried once.
     */
    private void installPendingUpdate(SharedPreferences prefs) {
        File updateDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                        && Build.VERSION.SDK_INT >= 19)
            updateDir = new File(this.getExternalFilesDir(null) + "/AthensbookUpdate/");
        else
            updateDir = new File(this.getCacheDir() + "/AthensbookUpdate/");
        File file = new File(updateDir, "AthensBook.apk");
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        prefs.edit().putBoolean("appUpdateAvailable",false).commit();
    }

	/**
	 * Clearing pendingResult first keeps interstitialDismissRunnable from opening the same screen
	 * a second time.
	 */
	private void openTrafficMap() {
		this.pendingResult = null;
		Intent intent = new Intent(this,TrafficMapActivity.class);
		intent.putExtra("gr.quavevan.android.AthensBook.showSectionBranding", this.branding.showSectionBranding);
		this.startActivity(intent);
	}
	
	/**
	 * Passes the tapped tile's type and branding flags to the list screen, and records analytics
	 * event 5 with that type.
	 */
	private void openPoiList() {
		this.pendingResult = null;
		Intent i = new Intent(this, ListPOIActivity.class);
		i.putExtra("gr.quavevan.android.AthensBook.poiType", this.pendingPoiType);
		i.putExtra("gr.quavevan.android.AthensBook.showSectionBranding",this.branding.showSectionBranding);
		i.putExtra("gr.quavevan.android.AthensBook.showBadgeBranding",this.branding.showBadgeBranding);
		AnalyticsManager.getInstance().recordEvent(5, null, this.pendingPoiType, null);
		this.startActivity(i);
	}

	/**
	 * Preloads the thumbnails of the spotlight videos.
	 */
	private void preloadVideoThumbs(final String jsondata) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] p1) {
				return loadThumbs((Void[]) p1);
			}
		 
			protected Void loadThumbs(Void... nothing) {
				PoiSorter sorter = new PoiSorter();
				if (jsondata == null || jsondata.equals("-1")) {}
				else {
					try {
						JSONArray results = new JSONArray(jsondata);
						JSONObject event = results.getJSONObject(0);
						JSONArray videos = sorter.sortByDate(event.getJSONArray("videos"));
						videos = sorter.sortByFeatured(videos);

						for (int i = 0; i < videos.length(); i++) {
							try {
								JSONObject current = videos.getJSONObject(i);
								if (current.has("thumb") && !current.isNull("thumb")) {
									String thumb = current.getString("thumb");
									MainMenuActivity.this.dataManager.getSpotlightImages().downloadAsset(thumb, null, false);
								}
							} catch (JSONException e) {}
						}
					} catch (JSONException e) {}


				}
				return null;
			}
		}.execute(new Void[0]);
	}

	/**
	 * Startup callbacks for the activity: a missing network waits for it, an available one
	 * registers this listener and loads branding, and either branding outcome finishes startup.
	 * Login success either retries the interrupted tile request or finishes startup, and bad
	 * credentials close the screen.
	 */
	@Override
	public void onStartupEvent(String type, Object data) {
		if (type == "gotNet") {
			if (!(Boolean) data)
				NetworkManager.getInstance((Context) this).waitForNetwork(this);
			else {
				AppService service = NetworkManager.getInstance((Context) this);
				service.registerCallback(this);
				service.loadBranding(this);
			}
		} else if (type == "gotBrandingSuccess" || type == "gotBrandingFail") {
			this.finishStartup();
		} else if (type.equals("userLoginSuccess")) {
			if (this.awaitingLogin) {
				if (this.pendingAdapter != null) this.pendingAdapter.retryPending();
				this.awaitingLogin = false;
			} else this.finishStartup();
		} else if (type.equals("userLoginBadCredentials")) {
			Toast.makeText(this, "There is a problem with this account.", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Does nothing until NetworkManager reports ready, so earlier events leave the overlay and
	 * menuBusy as they are.
	 */
	private void finishStartup() {
		if (NetworkManager.getInstance((Context) this).isReady()) {
			this.hideLoadingOverlay();
			if (this.loginPending) {
				NetworkManager.getInstance((Context) this).resumeRequests();
				this.loginPending = false;
			}
			this.menuBusy = false;
		}
	}

	/**
	 * menuBusy is released here only when the overlay was actually showing.
	 */
	private void hideLoadingOverlay() {
		View loading = this.findViewById(R.id.menuloadinginclude);
		if (loading.getVisibility() == View.VISIBLE) {
			loading.setVisibility(View.GONE);
			this.menuBusy = false;
		}
	}

	/**
	 * Serves both grids, the feature row in sponsor mode and each category page otherwise. It also
	 * receives the data replies for the requests its tiles start. The types array lines up index
	 * by index with the icon arrays.
	 */
	class MenuAdapter extends BaseAdapter implements StartupListener {

		private Context mContext;
		private int[] iconIds;
		private int[] pressedIconIds;
		private int[] descriptionIds;
		private boolean sponsorMode;
		private int offset;
		private int count;
		/**
		 * A 0 entry here would dim its tile and show a "disabled" toast instead of loading; 99 is
		 * the traffic tile at index 5.
		 */
		final int[] poiTypes = new int[] { 1, 2, 3, 30, 4, 99, 16, 12, 14, 10,
				17, 11, 13};
		final int[] sponsorTypes = new int[] { 668, 678 };  //spotlight, user lists
		final int[] types;

		public MenuAdapter(Context context, int[] iconIds, int[] pressedIconIds, int[] descrIds, boolean SponsorMode, int count, int offset) {
			mContext = context;
			this.iconIds = iconIds;
			this.pressedIconIds = pressedIconIds;
			this.descriptionIds = descrIds;
			this.sponsorMode = SponsorMode;
			this.offset = offset;
			this.count = count;
			if (this.sponsorMode)
				this.types = this.sponsorTypes;
			else
				this.types = this.poiTypes;

		}

		@Override
		public int getCount() {
			// Category pages report the count passed in for their slice, while the feature row
			// shows every icon it was given.
			return this.sponsorMode ? this.iconIds.length : this.count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

        /**
         * Caches the looked-up child views on the tile's tag so recycled views skip findViewById.
         */
        private class IconViewHolder {
            public ImageButton icon;
            public TextView badgeCount;
        }

        /**
         * Category positions are shifted by the page offset into the shared arrays. Feature tiles
         * are inflated with a badge layout, while category tiles are bare ImageButtons.
         */
        @Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, final ViewGroup parent) {

			View v = convertView;
            IconViewHolder viewHolder;
			final int itemIndex = this.sponsorMode ? position : position + offset;

			if (v == null) {
                viewHolder = new IconViewHolder();
				if (this.sponsorMode) {
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.sponsorbadge, parent, false);
					viewHolder.icon = (ImageButton) v.findViewById(R.id.sponsorBadgeImageButton);
                    viewHolder.badgeCount = (TextView) v.findViewById(R.id.sponsporBadgeCount);
				} else {
					v = new ImageButton(mContext);
                    viewHolder.icon = (ImageButton)v;
				}
                v.setTag(viewHolder);
			} else {
                viewHolder = (IconViewHolder) v.getTag();
            }

            viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_START);
            viewHolder.icon.setPadding(0, 0, 0, 0);
            viewHolder.icon.setAdjustViewBounds(true);
            if (this.sponsorMode)
                viewHolder.icon.setBackgroundColor(Color.parseColor("#131314"));
            else
                viewHolder.icon.setBackgroundColor(Color.parseColor("#17191B"));
			parent.setFocusable(false);

            // States are matched in order, so the not-pressed state must come first; the wildcard
            // then supplies the pressed image.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{-android.R.attr.state_pressed},ContextCompat.getDrawable(mContext, this.iconIds[itemIndex]));
            states.addState(StateSet.WILD_CARD,ContextCompat.getDrawable(mContext, this.pressedIconIds[itemIndex]));
            viewHolder.icon.setImageDrawable(states);
            viewHolder.icon.setContentDescription(MainMenuActivity.this.getText(this.descriptionIds[itemIndex]));

			if (this.types[itemIndex] == 0) {
                viewHolder.icon.setAlpha(80);
			} else {
                viewHolder.icon.setAlpha(255);
			}

            // The menuBusy check stops a second tap from starting another request while one is
            // running. The lists tile opens its screen directly and leaves menuBusy set until
            // onResume clears it.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MainMenuActivity.this.menuBusy == false) {
						MainMenuActivity.this.menuBusy = true;
						if (sponsorMode) {
							switch (itemIndex) {
							case 0:
								this.showInterstitial(R.string.receivedata);
								MainMenuActivity.this.pendingPoiType = types[itemIndex];
								MenuAdapter.this.loadSpotlight();
								break;
							case 1:
								MenuAdapter.this.openLists();
                                break;
							}
						} else {
							switch (itemIndex) {
							case 5:
								//traffic
								AnalyticsManager.getInstance().recordEvent(5, null, 999, null);
								this.showInterstitial(R.string.gettraffic);
								MainMenuActivity.this.pendingPoiType = types[itemIndex];
								MenuAdapter.this.loadTraffic();
								break;
							default:
								if (MenuAdapter.this.types[itemIndex] == 0)
									Toast.makeText(MainMenuActivity.this.getApplicationContext(), MainMenuActivity.this.getString(R.string.moddisabled), Toast.LENGTH_SHORT).show();
								else {
									this.showInterstitial(R.string.receivedata);
									MainMenuActivity.this.pendingPoiType = types[itemIndex];
									MenuAdapter.this.loadPoi(MenuAdapter.this.types[itemIndex]);
								}
								break;
							}
						}
						// After a tap an ad is fetched for the tile's zone: traffic type 99 uses
						// zone "999", spotlight 668 fetches none, and every other type uses its
						// own number.
						ArrayList<String> zones = new ArrayList<String>();
						if (MenuAdapter.this.types[itemIndex] != 668) {
							if (MenuAdapter.this.types[itemIndex] == 99)
								zones.add("999");
							else
	                            zones.add(String.format("%d",MenuAdapter.this.types[itemIndex]));
							AdLoader.fetchAd(zones,false);
						}
					}
				}

				// With section branding on, the interstitial image for this tile's type fills the
				// screen with the action bar hidden and a black status bar, and dismissal is
				// scheduled for 2 s later. Without branding only the loading overlay shows, and
				// the menu is invalidated so onPrepareOptionsMenu hides it.
				private void showInterstitial(int lockedTextId) {
					if (MainMenuActivity.this.branding == null)
						MainMenuActivity.this.branding = new LoadFlags();
					BrandedSection sBranding = BrandedSection.loadSection(MainMenuActivity.this, MenuAdapter.this.types[itemIndex], branding);
					Bitmap logo = null;
					if (MainMenuActivity.this.branding.showSectionBranding) {
						if (sBranding.assets.get("interstitial") != null) {
							logo = NetworkManager.getInstance(MenuAdapter.this.mContext).getBrandingAssets().getBitmap(sBranding.assets.get("interstitial").url);
						}
						ImageView sponsorImage = (ImageView) findViewById(R.id.sponsorIntroImageView);
						sponsorImage.setClickable(true);
						if (logo != null)
							sponsorImage.setImageBitmap(logo);
						else sponsorImage.setImageBitmap(null);
						ActionBar ab = MainMenuActivity.this.getSupportActionBar();
						if (ab != null) ab.hide();
						UiUtils.setStatusBarColor(MainMenuActivity.this.getWindow(), Color.BLACK, true);
						findViewById(R.id.interstitialinclude).setVisibility(View.VISIBLE);
						MainMenuActivity.this.interstitialShown = true;
						new Handler().postDelayed(MainMenuActivity.this.interstitialDismissRunnable,2000);
					} else {
						findViewById(R.id.menuloadinginclude).setVisibility(View.VISIBLE);
						MainMenuActivity.this.menuBusy = true;
						MainMenuActivity.this.invalidateOptionsMenu();
					}
				}
			});

			return v;
		}
		
		/**
		 * Recording the request type lets retryPending reissue it after a session renewal.
		 */
		private void loadSpotlight() {
			MainMenuActivity.this.pendingRequestType = 668;
			MainMenuActivity.this.dataManager.loadPois(668, this);
		}
		
		private void openLists() {
			Intent listsintent = new Intent(MainMenuActivity.this,LBActivity.class);
			listsintent.putExtra("isListsActivity",true);
			MainMenuActivity.this.startActivity(listsintent);
		}
		
		private void loadTraffic() {
			MainMenuActivity.this.pendingRequestType = 99;
			MainMenuActivity.this.dataManager.updateTraffic(this);
		}
		
		/**
		 * Unlike spotlight and traffic, a POI request also arms a 40 s timeout that ends in
		 * locationTimeoutRunnable unless a reply cancels it first.
		 */
		private void loadPoi(int poitype) {
			MainMenuActivity.this.pendingRequestType = poitype;
			MainMenuActivity.this.dataManager.loadPois(poitype, this);
			MainMenuActivity.this.locationTimer = new Timer("locationTimeoutTimer", false);
			MainMenuActivity.this.locationTimer.schedule(new LocationTimeoutTask(), 40000);
		}

		/**
		 * Reissues whichever request was last recorded; 668 and 99 have their own loaders and any
		 * other value is treated as a POI type.
		 */
		private void retryPending() {
			if (MainMenuActivity.this.pendingRequestType != null) {
				switch (MainMenuActivity.this.pendingRequestType) {
				case 668:
					this.loadSpotlight();
					break;
				case 99:
					this.loadTraffic();
					break;
				default:
					this.loadPoi(MainMenuActivity.this.pendingRequestType);
					break;
				}
			}
		}

        private final Runnable trafficRefresh = new Runnable() {
	        @Override
	        public void run() {
		        loadTraffic();
	        }
        };

		/**
		 * Every reply cancels the location timeout first. data must be a String. "-42" starts a
		 * session renewal and parks this adapter for retry; the traffic events open or park the
		 * map; any other type is a POI reply, where "false", "-1" and "error" are failures and
		 * anything else is result data.
		 */
		@Override
		public void onStartupEvent(String type, Object data) {
			
			if (MainMenuActivity.this.locationTimer != null) {
				MainMenuActivity.this.locationTimer.cancel();
				MainMenuActivity.this.locationTimer.purge();
				MainMenuActivity.this.locationTimer = null;
			}
			if (((String)data).equals("-42")) {
				MainMenuActivity.this.awaitingLogin = true;
				MainMenuActivity.this.pendingAdapter = this;
				MainMenuActivity.this.dataManager.renewSessionAndNotify();
				MainMenuActivity.this.dataManager.registerCallback(MainMenuActivity.this);
			} else if (type.equals("trafficReady")) {
				MainMenuActivity.this.pendingRequestType = null;
				// interstitialTimeElapsed becomes true once the 2 s interstitial has run its course. A
				// result that arrives earlier is parked in pendingResult and opened by
				// interstitialDismissRunnable. A result that arrives later, or with no
				// interstitial shown, opens at once.
				if (!MainMenuActivity.this.interstitialShown || MainMenuActivity.this.interstitialTimeElapsed) {
					MainMenuActivity.this.openTrafficMap();
					MainMenuActivity.this.setPendingResult(null);
				} else MainMenuActivity.this.setPendingResult((String)data);
			} else if (type.equals("trafficFailed")) {
				if (((String)data).equals("providererror"))
					MainMenuActivity.this.showErrorAndReset(R.string.trafficproviderdown);
				else
					MainMenuActivity.this.showErrorAndReset(R.string.problemdata);
			} else {
				
				if (((String)data).equals("false"))
					MainMenuActivity.this.showErrorAndReset(R.string.nothingnearby);
				else if (((String)data).equals("-1"))
					MainMenuActivity.this.showErrorAndReset(R.string.nolocationatthistime);
				else if (((String)data).equals("error"))
					MainMenuActivity.this.showErrorAndReset(R.string.problemdata);
				else {
					MainMenuActivity.this.pendingRequestType = null;
					if (!MainMenuActivity.this.interstitialShown || MainMenuActivity.this.interstitialTimeElapsed) {
						MainMenuActivity.this.openPoiList();
						MainMenuActivity.this.setPendingResult(null);
					} else  {
						// Spotlight thumbnails start downloading while the interstitial is still
						// visible.
						if (MainMenuActivity.this.pendingPoiType == 668)
							MainMenuActivity.this.preloadVideoThumbs((String)data);
						MainMenuActivity.this.setPendingResult((String)data);
					}
				}
			}
		}
	}

    /**
     * Scheduled by showInterstitial 2 s after the interstitial appears; if a result is already
     * parked, pendingPoiType 99 opens the traffic map and anything else opens the list.
     */
    private final Runnable interstitialDismissRunnable = new Runnable() {
        @Override
        public void run() {
	        MainMenuActivity.this.interstitialTimeElapsed = true;
            // A null pendingResult means no result has arrived yet. The reply handler will then
            // open the screen itself, because interstitialTimeElapsed is now true.
            if (MainMenuActivity.this.pendingResult != null) {
	            if (MainMenuActivity.this.pendingPoiType == 99) //traffic
		            MainMenuActivity.this.openTrafficMap();
	            else
		            MainMenuActivity.this.openPoiList();
            }
        }
    };

	/**
	 * Shrinks and fades pages during a swipe, from full size at the centre down to 85% at one page
	 * away, and hides pages farther out.
	 */
	public class ScalePageTransformer implements ViewPager.PageTransformer {

		@Override
		@SuppressLint("NewApi")
		public void transformPage(View view, float position)
		{
			// Example: position 0.1 on a 600×800 page gives scale 0.9, vertical margin 40 and
			// horizontal margin 30, so the page shifts by -30 + 20 = -10 px toward the centre. The
			// alpha works out to 0.85 + (0.05/0.15) × 0.15 = 0.9, the same as the scale.
			int pageWidth = view.getWidth();
		    int pageHeight = view.getHeight();
		    
		    if (position < -1) { // [-Infinity,-1)
		        // This page is way off-screen to the left.
		        view.setAlpha(0);

		    } else if (position <= 1) { // [-1,1]

		        // Modify the default slide transition to shrink the page as well
		        float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
		        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
		        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
		        if (position < 0) {
		            view.setTranslationX(horzMargin - vertMargin / 2);
		        } else {
		            view.setTranslationX(-horzMargin + vertMargin / 2);
		        }

		        // Scale the page down (between 0.85 and 1)
		        view.setScaleX(scaleFactor);
		        view.setScaleY(scaleFactor);

		        // Fade the page relative to its size.
		        view.setAlpha(0.85f + (scaleFactor - 0.85f) / (1 - 0.85f) * (1 - 0.85f));

		    } else { // (1,+Infinity]
		        // This page is way off-screen to the right.
		        view.setAlpha(0);
		    }
		}
	}

}
