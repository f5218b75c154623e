/*
 * Base activity for a place's detail screen. onCreate parses the place from the launching intent
 * as JSON text, binds the header, address and click handlers, lets the subclass bind the row, and
 * asks the shared network service for server-side details and liked tips. Results come back
 * through onStartupEvent, where a favourites event and a successful jsonpoidata event each bump a
 * shared counter. Once both have arrived, the flipper moves from its loading child to the content
 * child. Subclasses supply the amenities, reviews and rating activities, the amenities layout, and
 * the binding of the row, details and ratings.
 */
package gr.quavevan.android.AthensBook.details;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.MapPoiClickListener;
import gr.quavevan.android.AthensBook.poi.PoiListBase;
import gr.quavevan.android.AthensBook.poi.PoiSorter;
import gr.quavevan.android.AthensBook.views.CustomFontEllipsizeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Abstract class containing common functionality for activities that display
 * details about a POI under a common layout
 */
public abstract class PoiDetailsActivity extends Activity implements StartupListener, PoiDataCallback  {
	String poiName = null;
	/**
	 * Read from the intent, -1 when absent; used for the icon, network requests, analytics and
	 * every extra sent on.
	 */
	int poiType;
	/**
	 * Sent to the reviews and rating screens and to the report dialog; stays 0 when the row has no
	 * "id".
	 */
	int poiId;
	/**
	 * Filled from the details payload; the sum with tipCount gates the reviews link and picks the
	 * summary text.
	 */
	int reviewCount = 0;
	int tipCount = 0;
	/**
	 * Load events seen since the last reset; checkLoadComplete shows content at 2 and resets it to
	 * 0.
	 */
	int loadCount = 0;
	
	/**
	 * Kept as a field so onResume can re-enable it after its click handler disabled it.
	 */
	RelativeLayout amenitiesLink;
	
	/**
	 * Wall-clock millis of the last onPause; 0 means not paused since onCreate, which turns off
	 * the refresh check in onResume.
	 */
	long pausedAt; 
	
	/**
	 * Set once the bookmark dialog was shown; onBackPressed hands it back to the caller as a
	 * result extra.
	 */
	boolean optionsMenuOpened = false;
	/**
	 * Intent flag; showBadge only looks for a branded badge when it is true.
	 */
	boolean showBadge = false;
	

	/**
	 * Child 0 is shown while loading, 1 once both loads are done, 2 when the details load fails.
	 */
	ViewFlipper contentFlipper;
	
	/**
	 * Null until a favourites event or a reviews-screen result supplies it; passed on to the
	 * reviews screen.
	 */
	ArrayList<Integer> favouriteIds;
	
	/**
	 * The "ratings" object from the details payload, replaced by results from the reviews and
	 * rating screens, and passed to them as a string.
	 */
	JSONObject ratingsJson = null;
	
	/**
	 * Created empty in onCreate and passed whole to the amenities activity as a serializable
	 * extra.
	 */
	protected HashMap<String, Integer> amenitiesMap;
	/**
	 * Holds overallRating and totalRatingCount from the details payload, with the count stored as
	 * a Double (12 becomes 12.0).
	 */
	protected HashMap<String, Double> ratingsMap;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_main);
		
		// ensure we have a networkmanager instance
		NetworkManager.getInstance(this);
		
		contentFlipper = (ViewFlipper) findViewById(R.id.detailsMainFlipper);
		// Start on the loading child until both the favourites and details events arrive.
		contentFlipper.setDisplayedChild(0);
		
		amenitiesMap = new HashMap<String, Integer>();
		ratingsMap = new HashMap<String, Double>();
		
		Intent myIntent = getIntent();
		final String row = myIntent.getStringExtra("row");
		poiType = myIntent.getIntExtra("poiType", -1);
		showBadge = myIntent.getBooleanExtra("showBadge", false);
		
		// With no tint extra, a semi-transparent grey is used for both the top bar and the status
		// bar.
		int headerTintColor = myIntent.getIntExtra("tintColor", Color.parseColor("#DD7D7D7D"));
		findViewById(R.id.detailsMainTopBarLL).setBackgroundColor(headerTintColor);
		
		UiUtils.setStatusBarColor(getWindow(), headerTintColor, true);
		
		final JSONObject poi;
			
		// Parse the POI row, and finish if it cannot be read
			
		try {
			poi = new JSONObject(row);
		} catch (Exception e) {
			finish();
			return;
		}
		
		ImageView catImg = (ImageView) findViewById(R.id.detailsMainTypeImage);
		int defaultDrawable = UiUtils.getCategoryIcon(poiType);
		// Falls back to the category icon from getCategoryIcon.
		UiUtils.showMarkerIcon(getWindow(), getResources(), catImg, poiType, 0, 50, defaultDrawable);

		// optString defaults to "", so a missing name or type leaves the layout's own text
		// untouched.
		poiName = poi.optString("name", "");
		String category = poi.optString("type", "");
		
		if (category != null && !category.equals("")) {
			((TextView) findViewById(R.id.detailsMainCategory)).setText(category);
		}
		
		if (poiName != null && !poiName.equals("")) {
			((TextView) findViewById(R.id.detailsMainName)).setText(poiName);
		}	
		
		ImageView optionsButton = (ImageView) findViewById(R.id.OptionsButton);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] amenityKeys = getBookmarkMetadataKeys();
				
				try {
					// The name, lat and long keys are required: if any is missing, getString or
					// getDouble throws, the dialog is not shown and optionsMenuOpened stays false.
					// getBookmarkMetadataKeys must return at least three keys.
					AthensBookDialogs.showBookmarkOptionsDialog(2, PoiDetailsActivity.this, null, 0, new PoiRecord("", poiType, poiId, poi.getString("name"), poi.has("area") ? poi.getString("area") : null, poi.has("street") ? poi.getString("street") : null, poi.has("telephone") ? poi.getString("telephone") : null, poi.has(amenityKeys[0]) ? poi.getString(amenityKeys[0]) : null, poi.has(amenityKeys[1]) ? poi.getString(amenityKeys[1]) : null, poi.has(amenityKeys[2]) ? poi.getString(amenityKeys[2]) : null, poi.getDouble("lat"), poi.getDouble("long"), poi.has("slug") ? poi.getString("slug") : null));
					optionsMenuOpened = true;
				} catch (JSONException e) {}  				
			}
		});
		
		LinearLayout amenitiesLL = (LinearLayout) findViewById(R.id.detailsMainAmenitiesInfoLL);
		// The subclass layout is inflated with no parent and appended, so bindRow below can
		// already find its views.
		amenitiesLL.addView(getLayoutInflater().inflate(getAmenitiesLayoutId(), null));
		
		bindRow(poi);
		
		// Pull in server-side POI info
		try {
			// poiId is still 0 when bindRow runs above; if "id" is missing it stays 0 and no
			// server request or analytics event is made.
			poiId = poi.getInt("id");
			
			// Passing this as listener means both results are delivered to onStartupEvent.
			AppService served = NetworkManager.getInstance(this);
			served.loadPoiData(this, 0, new Integer[]{poiType, poiId});
			served.loadLikedTips(this, poiType);
			
			// now let's also record this event
			AnalyticsManager.getInstance().recordEvent(23, null, poiType, poiId); 
		} catch (JSONException e1) {
		}
		
		TextView poiAddress = (TextView) findViewById(R.id.detailsMainAddress);
		try {
			// A missing street or area is passed as null to joinStreetArea; a JSON error clears
			// the address.
			poiAddress.setText(PoiListBase.joinStreetArea(poi.has("street") ? poi.getString("street") : null, poi.has("area") ? poi.getString("area") : null));
		} catch (JSONException e1) {
			poiAddress.setText("");
		}
		
		ImageView poiCallBtn = (ImageView) findViewById(R.id.detailsMainCall);
		RelativeLayout mapLinkRL = (RelativeLayout) findViewById(R.id.detailsMainMapLinkRL);
		
		mapLinkRL.setOnClickListener(new MapPoiClickListener(poi, this, poiType));

		poiCallBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callPoi(poi);
			}
		});
		
		amenitiesLink = (RelativeLayout) findViewById(R.id.detailsMainAmenitiesLinkRL);
		amenitiesLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// onResume re-enables the link when this screen comes back to the front.
				arg0.setEnabled(false); // to avoid firing twice
				
				Intent openAmenities = new Intent(PoiDetailsActivity.this, getAmenitiesActivity());
				openAmenities.putExtra("amenitiesMap", PoiDetailsActivity.this.amenitiesMap);
				
				startActivity(openAmenities);
				
			}
		});
		
		RelativeLayout reviewsLink = (RelativeLayout) findViewById(R.id.detailsMainReviewsLinkRL);
		reviewsLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// reviewCount and tipCount are 0 until the details arrive, so taps before then do
				// nothing.
				if ((PoiDetailsActivity.this.reviewCount + PoiDetailsActivity.this.tipCount) > 0) {
					Intent openReviews = new Intent(PoiDetailsActivity.this, getReviewsActivity());
					openReviews.putExtra("poiType", PoiDetailsActivity.this.poiType);
					openReviews.putExtra("poiId", PoiDetailsActivity.this.poiId);
					openReviews.putExtra("reviewCount", PoiDetailsActivity.this.reviewCount);
					openReviews.putExtra("ratingsMap", PoiDetailsActivity.this.ratingsMap);
					// The extra is null until ratings arrive from the server or from a child
					// screen.
					openReviews.putExtra("ratingsJString", ratingsJson != null ? ratingsJson.toString() : null);
					openReviews.putExtra("tipCount", PoiDetailsActivity.this.tipCount);
					openReviews.putExtra("tipFavs", PoiDetailsActivity.this.favouriteIds);
					
					// Request code 1 is matched in onActivityResult, which takes back new
					// favourites and ratings.
					startActivityForResult(openReviews, 1);
					overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
				}
			}
		});
		
		RelativeLayout ratingLink = (RelativeLayout) findViewById(R.id.detailsMainRatingLinkRL);
		ratingLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent rateIntent = new Intent(PoiDetailsActivity.this, getRatingActivity());
				rateIntent.putExtra("poiType", PoiDetailsActivity.this.poiType);
				rateIntent.putExtra("poiId", PoiDetailsActivity.this.poiId);
				rateIntent.putExtra("ratingsJString", ratingsJson != null ? ratingsJson.toString() : null);
				rateIntent.putExtra("ratingsMap", PoiDetailsActivity.this.ratingsMap);
				
				// Request code 2 only brings back updated ratings JSON.
				startActivityForResult(rateIntent, 2);
				overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
			}
		});
		
		TextView badReportBtn = (TextView) findViewById(R.id.detailsMainReportBadPoiButton);
		badReportBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AthensBookDialogs.showReportDialog(PoiDetailsActivity.this, poiType, poiId);
			}
		});
		
		// Cleared so the first onResume after creation does not trigger a refresh.
		pausedAt = 0;
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// let's record the app pause time so we can check it on resume
		pausedAt = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Enable the amenity link button
		if (amenitiesLink == null) amenitiesLink = (RelativeLayout) findViewById(R.id.detailsMainAmenitiesLinkRL);
		
		if (!amenitiesLink.isEnabled()) {
			amenitiesLink.setEnabled(true);
		}
		
		// check if we were paused for >10 minutes, in which case we refresh
		if (pausedAt > 0 && (System.currentTimeMillis() - pausedAt) > 600000L ) {
			NetworkManager.getInstance(this).registerCallback(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/**
	 * Records analytics event 1 and opens the map activity with the whole POI as JSON text. poiId
	 * is recorded as null when the object has no "id".
	 */
	@Override
	public void onPoiData(JSONObject poi, Integer poiType) {
		// add analytics event
		Integer poiId = null;
		
		try {
			poiId = poi.getInt("id");
		} catch (JSONException e) {}
		
		AnalyticsManager.getInstance().recordEvent(1, null, poiType, poiId);
		
		// the map activity receives poiType offset by 98000
		Intent pushAct = new Intent(this, POIMapActivity.class);
		pushAct.putExtra("poi", poi.toString());
		pushAct.putExtra("poiType", 98000 + poiType);
		PoiDetailsActivity.this.startActivity(pushAct);
	}

	public void callPoi(JSONObject poi) {
		// Dialing is delegated to a new PoiSorter for this poiType.
		new PoiSorter().callContact(this, poiType, poi);
	}

	@Override
	public void onBackPressed() {
		
		// The result must be set before super.onBackPressed finishes the activity. If the dialog
		// was never opened, the caller gets the default cancelled result.
		if (optionsMenuOpened) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("openedOptionsMenu", optionsMenuOpened);
			this.setResult(Activity.RESULT_OK, resultIntent);
		}
		
		super.onBackPressed();
		// Applied after finish so the exit slides the other way from the entry.
		overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
	}

	/**
	 * Handles two events. "favourites" always counts toward loading, even with a null payload.
	 * "jsonpoidata" counts only on success, while null or "error" shows the error child. Other
	 * events carry no handling here.
	 */
	@Override
	public void onStartupEvent(String event, Object payload) {
		
		// we first check if we are handling favourites
		if (event != null && event.equals("favourites")) {
			// store favourites in list
			if (payload != null) {
				favouriteIds = (ArrayList<Integer>) payload;
			}
			
			checkLoadComplete();
		} else {
			String json = (String) payload;
			
			// check if we are handling details info
			if (event != null && event.equals("jsonpoidata") && json != null && !json.equals("error")) { 
				
				JSONObject details = null;
				JSONObject hours;
				JSONObject awards;
				JSONObject awards15;
				
				String openHours1 = null;
				String closeHours1 = null;
				String openHours2 = null;
				String closeHours2 = null;
				Boolean isOpen = null;
				
				boolean hasAwards2013 = false;
				boolean hasAwards2014 = false;
				boolean hasAwards2015 = false;
				
				int ratingCount = 0;
				double rating = 0;
				
				try {
					// A parse error skips the remaining reads, but the display calls below still
					// run with the defaults set above.
					JSONObject fullObj = new JSONObject(json);
					
					details = fullObj.optJSONObject("details");
					ratingsJson = fullObj.optJSONObject("ratings");
					hours = fullObj.optJSONObject("hours");
					
					awards = fullObj.optJSONObject("awards");
					awards15 = fullObj.optJSONObject("awards15");
				
					// bind the details and keep the review and rating counts
					if (details != null) {
						// The subclass binds details first. The counts are then read with 0 as the
						// default.
						bindBasicInfo(details);
						
						reviewCount = details.optInt("reviewCount", 0);
						tipCount = details.optInt("tipCount", 0);
						
						rating = details.optDouble("overallRating", 0);
						ratingCount = details.optInt("totalRatingCount", 0);
						
						bindRatings(details);
						
						ratingsMap.put("overallRating", rating);
						ratingsMap.put("totalRatingCount", Double.valueOf(ratingCount));
					}
					
					// handle the various hours
					if (hours != null) {
						
						// Times arrive as HH:mm:ss and are shown as HH:mm, so "09:30:00" becomes
						// "09:30". A missing key gives null, parse throws, and that value stays
						// null.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
						SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
						
						// Defaults to false when the hours object lacks the key; stays null when
						// there is no hours object at all.
						isOpen = hours.optBoolean("isOpen", false);
						
						try {
							openHours1 = sdf2.format(sdf.parse(hours.optString("open1", null)));
						} catch (Exception e) {}
						
						try {
							closeHours1 = sdf2.format(sdf.parse(hours.optString("close1", null)));
						} catch (Exception e) {}
						
						try {
							openHours2 = sdf2.format(sdf.parse(hours.optString("open2", null)));
						} catch (Exception e) {}
						
						try {
							closeHours2 = sdf2.format(sdf.parse(hours.optString("close2", null)));
						} catch (Exception e) {}
					} 

					// Award flags are read only when both award objects are present; a value of 1
					// means awarded.
					if (awards != null && awards15 != null) {
						hasAwards2015 = awards15.optInt("y2015", 0) == 1;
						hasAwards2013 = awards.optInt("y2013", 0) == 1;
						hasAwards2014 = awards.optInt("y2014", 0) == 1;
					} 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// With null details, for example after a parse failure, the claim button shows the
				// already-claimed state and no badge is shown.
				setupClaimButton(details);
				
				showBadge(details);
				showOpenHours(isOpen, openHours1, closeHours1, openHours2, closeHours2);
				showAwards(hasAwards2015, hasAwards2013, hasAwards2014);
				showReviewSummary(reviewCount, tipCount, ratingCount, rating);
				
				// Counts as one of the two load events.
				checkLoadComplete();
				
			} else if (event != null && event.equals("jsonpoidata") && (json == null || json.equals("error"))) {
				contentFlipper.setDisplayedChild(2);
			}
		}
	}
	
	/**
	 * An unclaimed place (isClaimed 0 or missing) gets a button that opens the browser on a search
	 * for poiName, added as an encoded query parameter. Otherwise the button is disabled,
	 * relabelled and greyed.
	 */
	private void setupClaimButton(JSONObject details) {
		// check if we'll also show the claim business button
		CustomFontEllipsizeTextView claimBizBtn = (CustomFontEllipsizeTextView) findViewById(R.id.detailsMainClaimBusinessButton);
		if (details != null && details.optInt("isClaimed", 0) == 0) {
			claimBizBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent launchClaimWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.placesguide.example/places/search").buildUpon().appendQueryParameter("search", poiName).build());
					startActivity(launchClaimWebsite);
				}
			});
		} else {
			claimBizBtn.setEnabled(false);
			claimBizBtn.setText(R.string.alreadyClaimedBusiness);
			claimBizBtn.setTextColor(Color.parseColor("#AAAAAA"));
		}
	}

	/**
	 * Synchronized counter. The favourites and details events may arrive in either order, and the
	 * second one switches to content. Resetting lets a later pair, such as one after a refresh,
	 * switch again.
	 */
	private synchronized void checkLoadComplete() {
		loadCount++;
		
		if (loadCount >= 2) {
			contentFlipper.setDisplayedChild(1);
			loadCount = 0;
		}
	}
	
	/**
	 * The badge needs all of these: details, the showBadge flag, a branded section for poiType, an
	 * "inDetailsBadge" asset with url and jsonField, a value of 1 in that details field, and a
	 * bitmap already held by the branding assets. A non-numeric field throws and is ignored.
	 */
	private void showBadge(JSONObject details) {
		if (details != null) {
			ImageView inAnyListBadge = (ImageView) findViewById(R.id.detailsMainTopBarImage);
			
			AppService served = NetworkManager.getInstance(this);
			
			if (showBadge) {
				
				BrandedSection branded = served.getBrandedSections().get(poiType);
		    	
		    	if (branded != null) {
		    		
		    		try {
						if (branded.assets.get("inDetailsBadge") != null && branded.assets.get("inDetailsBadge").url != null && branded.assets.get("inDetailsBadge").jsonField != null && details.has(branded.assets.get("inDetailsBadge").jsonField) && details.getInt(branded.assets.get("inDetailsBadge").jsonField) == 1) {
							Bitmap badgeImg = served.getBrandingAssets().getBitmap(branded.assets.get("inDetailsBadge").url);
							
							if (badgeImg != null) {
								inAnyListBadge.setImageBitmap(badgeImg);
								// The circular reveal needs API 21; older devices just show the
								// view.
								if (Build.VERSION.SDK_INT >= 21) {
									revealView(inAnyListBadge);
								} else {
									inAnyListBadge.setVisibility(View.VISIBLE);
								}
							}
						}
					} catch (JSONException e) {}
		    	}
			}
		}
	}
	
	/**
	 * Closed with no ranges shows the closed text. Both ranges use two lines, at text size 15 when
	 * density exceeds 1.5 and 13 otherwise. One range fills the first line. Open or unknown with
	 * no ranges leaves the text unchanged.
	 */
	private void showOpenHours(Boolean isOpen, String openHours1, String closeHours1, String openHours2, String closeHours2) {
		// A range counts only when both ends parsed; an open time without a close time is dropped.
		boolean hasHours1 = openHours1 != null && closeHours1 != null;
		boolean hasHours2 = openHours2 != null && closeHours2 != null;
		
		if (isOpen != null && !isOpen && !hasHours1 && !hasHours2) {
			((TextView)findViewById(R.id.detailsMainOpenHoursText)).setText(R.string.detailsMainClosedHours);
		} else if (hasHours1 && hasHours2) {
			TextView hours1View = (TextView)findViewById(R.id.detailsMainOpenHoursText);
			TextView hours2View = (TextView)findViewById(R.id.detailsMainOpenhoursText2);
			
			float density = UiUtils.getDisplayDensity(getWindow());
			
			hours1View.setTextSize(density > 1.5  ?  15 : 13);
			hours2View.setTextSize(density > 1.5  ?  15 : 13);
			hours1View.setText(openHours1+" - "+closeHours1);
			hours2View.setText(openHours2+" - "+closeHours2);
			// show the second hours line
			hours2View.setVisibility(View.VISIBLE);
		} else if (hasHours1) {
			((TextView)findViewById(R.id.detailsMainOpenHoursText)).setText(openHours1+" - "+closeHours1);
		} else if (hasHours2) {
			((TextView)findViewById(R.id.detailsMainOpenHoursText)).setText(openHours2+" - "+closeHours2);
		}

	}
	
	/**
	 * The awards block becomes visible if any year applies, then each year's view is shown on its
	 * own.
	 */
	private void showAwards(boolean hasAwards2015, boolean hasAwards2013, boolean hasAwards2014) {

		// show info regarding awards
		if (hasAwards2013 || hasAwards2015 || hasAwards2014) {
			findViewById(R.id.detailsMainAwardsRL).setVisibility(View.VISIBLE);
			if (hasAwards2015) findViewById(R.id.awards2015).setVisibility(View.VISIBLE);
			if (hasAwards2013) findViewById(R.id.awards2013).setVisibility(View.VISIBLE);
			if (hasAwards2014) findViewById(R.id.awards2014).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Three or more items in total, e.g. 2 reviews + 1 tip, use the formatted plural text with 3.
	 * Exactly 1 uses the singular text. 0 shows a two-line message and hides the disclaimer and
	 * snippet. With no ratings, the count is hidden and the bar dimmed, since setAlpha needs API
	 * 11.
	 */
	@SuppressLint("NewApi")
	private void showReviewSummary(int reviewCount, int tipCount, int ratingCount, double rating) {
		// show reviews summary
		TextView numReviews = (TextView) findViewById(R.id.detailsMainTipsAndReviewsCount);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.detailsMainRatingBar);
		TextView ratingsCountText = (TextView) findViewById(R.id.detailsMainRatingsCount);
		
		if (reviewCount+tipCount > 1) {
			numReviews.setText(String.format(Locale.US, getString(R.string.detailsMainReviewLink1), (reviewCount+tipCount)));
		} else if (reviewCount+tipCount == 1) {
			numReviews.setText(getString(R.string.detailsMainReviewLink0));
		} else {
			numReviews.setEllipsize(null);
			numReviews.setSingleLine(false);
			numReviews.setMaxLines(2);
			numReviews.setText(getString(R.string.detailsMainReviewLink4));
			findViewById(R.id.detailsMainDiscl2).setVisibility(View.INVISIBLE);
			findViewById(R.id.detailsMainReviewsSnippetId).setVisibility(View.GONE);
		}
		
		if (ratingCount > 0) {
			ratingsCountText.setText((ratingCount != 1)  ?  String.format(Locale.US, getString(R.string.detailsMainReviewLink2), ratingCount) : getString(R.string.detailsMainReviewLink3));
			ratingBar.setRating((float) rating);
		} else {
			ratingsCountText.setVisibility(View.GONE);
			
			// dim the rating bar if on API >= 11
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ratingBar.setAlpha(0.2f);
			}
		}
	}
	
	/**
	 * Malformed ratings JSON from either child screen is ignored and the previous ratingsJson
	 * kept; favourites are replaced only when the extra is present.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1:
			
			if (resultCode == RESULT_OK && data != null) {
				// check if we got new favourites
				if (data.getIntegerArrayListExtra("newFavouritesList") != null) {
					favouriteIds = data.getIntegerArrayListExtra("newFavouritesList");
				}
				try {
					String ratingsJson2 = data.getStringExtra("newRatingsJson");
					
					if (ratingsJson2 != null) {
						this.ratingsJson = new JSONObject(ratingsJson2);
					}
				} catch (JSONException e) {}	
			}
			
			break;
		case 2:
			
			if (resultCode == RESULT_OK && data != null) {
				try {
					String ratingsJson2 = data.getStringExtra("newRatingsJson");
					
					if (ratingsJson2 != null) {
						this.ratingsJson = new JSONObject(ratingsJson2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reveals the view with a circular animation.
	 * @param myView
	 */
	@SuppressLint("NewApi")
	private void revealView(final View myView) {

	    // get the center for the clipping circle
	    final int cx = (myView.getLeft() + myView.getRight()) / 2;
	    // The centre comes from the view's left, right, top and bottom edges.
	    final int cy = (myView.getTop() + myView.getBottom()) / 2;

	    // get the final radius for the clipping circle
	    final int finalRadius = Math.max(myView.getWidth(), myView.getHeight());

	    // create the animator for this view (the start radius is zero)
	    Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
	    // The view stays hidden during the 500 ms delay and becomes visible only when the
	    // animation starts.
	    anim.setStartDelay(500);

	    // create an animator listener to show the view when the reveal starts
	    anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				myView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
	    
	    // start the animation
	    anim.start();
	}
	
	/**
	 * Activity started by the amenities link with amenitiesMap.
	 */
	protected abstract Class<?> getAmenitiesActivity();
	
	/**
	 * Activity started for result by the reviews link.
	 */
	protected abstract Class<?> getReviewsActivity();
	
	/**
	 * Activity started for result by the rating link.
	 */
	protected abstract Class<?> getRatingActivity();
	
	/**
	 * Called once from onCreate with the intent row, after the amenities layout is inflated and
	 * before poiId is set.
	 */
	protected abstract void bindRow(JSONObject row);
	
	/**
	 * Called with the "details" object each time a details payload parses.
	 */
	protected abstract void bindBasicInfo(JSONObject details);
	
	/**
	 * Called after the review and rating counts are read from the same details object.
	 */
	protected abstract void bindRatings(JSONObject details);
	
	/**
	 * Layout resource inflated into the amenities container in onCreate.
	 */
	protected abstract int getAmenitiesLayoutId();
	
	/**
	 * Its first three keys fill the bookmark record's three metadata slots from the row.
	 */
	protected abstract String[] getBookmarkMetadataKeys();	
}
