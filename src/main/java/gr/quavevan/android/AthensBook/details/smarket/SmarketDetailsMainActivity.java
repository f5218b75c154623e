/*
 * Shows the details page for one supermarket point of interest, built from the JSON row passed in
 * the launching intent and then extended with opening hours and amenities fetched through
 * NetworkManager. onCreate fills the header, address, brand image and ad category from the row;
 * onResume starts the detail load once, and onStartupEvent parses the reply into pendingFlip.
 * About 800 ms later a posted runnable switches the ViewFlipper to the content page (1) or the
 * connection-failed page (2). getCategoryCode maps brandId to both the ad category and the poiType
 * used when opening the map.
 */
package gr.quavevan.android.AthensBook.details.smarket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.MapPoiClickListener;
import gr.quavevan.android.AthensBook.poi.PoiListBase;
import gr.quavevan.android.AthensBook.poi.PoiSorter;
import gr.quavevan.android.geoads.GAView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that implements StartupListener to receive the detail reply and PoiDataCallback to open
 * the map; the flipper starts on child 0 until a reply decides between children 1 and 2.
 */
@SuppressLint("SimpleDateFormat")
public class SmarketDetailsMainActivity extends AppCompatActivity implements StartupListener, PoiDataCallback {

	JSONObject poiJson;
	
	/**
	 * poiType comes from the intent (16 if absent), and poiId is read from the row's "id" only
	 * when the load starts in onResume.
	 */
	int poiType;
	int poiId;
	/**
	 * Zero until the first onPause, so the first onResume always takes the needsLoad branch rather
	 * than the long-pause branch.
	 */
	long pausedAt;
	ViewFlipper flipper;
	
	/**
	 * Set in onCreate and cleared in onResume's finally block, so at most one automatic load is
	 * attempted per activity instance.
	 */
	boolean needsLoad;
	
	/**
	 * Stays -1 when the row has no usable "brandId", which makes getCategoryCode return 0.
	 */
	int brandId = -1;
	boolean is24h = false;
	/**
	 * Amenity flags are filled by readAmenityFlags from the "details" object; a key that is absent
	 * or null leaves its flag false.
	 */
	boolean hasFood = false;
	boolean hasAtm = false;
	boolean hasParking = false;
	boolean hasRecycling = false;
	boolean hasRecyclingPackage = false;
	boolean hasRecyclingLamp = false;
	boolean hasRecyclingOil = false;
	
	
	/**
	 * Child index to show once the delay expires: 0 means nothing pending, 1 is the content page
	 * and 2 is the error page.
	 */
	int pendingFlip = 0;
	boolean pendingSynchronizeShown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_smarket_main);
		flipper = (ViewFlipper) findViewById(R.id.smarketDetailsFlipper);
		flipper.setDisplayedChild(0);
		
		needsLoad = true;
		
		Intent intent  = getIntent();
		String row = intent.getStringExtra("row");
		// The fallback color "#DD7D7D7D" is ARGB, so its first byte is the alpha.
		this.poiType = intent.getIntExtra("poiType", 16);
		int tintColor = intent.getIntExtra("tintColor", Color.parseColor("#DD7D7D7D"));

		// A missing or malformed "row" extra closes the activity at once; the return keeps the
		// rest of setup from running on a null poiJson.
		try {
			this.poiJson = new JSONObject(row);
		} catch(Exception e) {
			finish();
			return;
		}
		
		findViewById(R.id.smarketDetailsTopBar).setBackgroundColor(tintColor);
		UiUtils.setStatusBarColor(this.getWindow(), tintColor, true);
		
		String area = null;
		String brandName = null;
		
		// Header fields are optional: each failed read leaves its local null and the matching
		// TextView keeps its layout text.
		try { area=poiJson.getString("area"); } catch(JSONException e) { }
		try { brandName=poiJson.getString("brand"); } catch (JSONException e) { }
		
		if (brandName!= null) ((TextView)findViewById(R.id.smarketCategory)).setText(brandName);
		if (area!= null) ((TextView)findViewById(R.id.smarketName)).setText(area);
		
		try {
			this.brandId = poiJson.getInt("brandId");
			
			String imageName;
			// Brand ids below 22 pick a per-brand drawable; for example, brandId 7 resolves
			// "smarket7". Larger ids share "smarketn".
			if (brandId < 22) {
				imageName = String.format(Locale.US,"gr.quavevan.android.AthensBook:drawable/smarket%d", brandId);
			} else {
				imageName = "gr.quavevan.android.AthensBook:drawable/smarketn";
			}
			((ImageView)findViewById(R.id.smarketImage)).setImageResource(getResources().getIdentifier(imageName, null, null));
		} catch (JSONException e) { }
		
		
		ArrayList<String> adCategories = new ArrayList<String>();
		// getCategoryCode runs after brandId has been read above, so the ad view gets the brand's
		// code, or 0 when the brand is unknown.
		adCategories.add(String.format("%d", getCategoryCode()));
		((GAView)findViewById(R.id.geoadsView)).setPoiType(adCategories);
		
		// The street may be absent, so null is passed and joinStreetArea combines it with the
		// area; a JSON error blanks the address instead.
		try { ((TextView)findViewById(R.id.smarketAddress)).setText( PoiListBase.joinStreetArea( poiJson.has("street") ? poiJson.getString("street") : null, area) ); } catch (JSONException e) { ((TextView)findViewById(R.id.smarketAddress)).setText(""); }
		
		// This activity is handed in as the PoiDataCallback, which makes onPoiData the path that
		// opens the map.
		findViewById(R.id.mapActivityLinkRL).setOnClickListener(new MapPoiClickListener(poiJson, this, this.poiType));
		
		findViewById(R.id.smarketCall).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCallClicked(SmarketDetailsMainActivity.this.poiJson);	
			}
		});
		
		
		// Retry returns the flipper to child 0 and requests the same poiType and poiId again; the
		// reply comes back through onStartupEvent.
		findViewById(R.id.connectionFailedRetryButton).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				flipper.setDisplayedChild(0);
				NetworkManager.getInstance(SmarketDetailsMainActivity.this).loadPoiData(SmarketDetailsMainActivity.this, 0, new Integer[]{SmarketDetailsMainActivity.this.poiType, SmarketDetailsMainActivity.this.poiId});
			}
		});
		
		this.pausedAt = 0;
	}
	
	
	/**
	 * Consumes pendingFlip: shows the stored child once and resets the value to 0, so later
	 * runnables with nothing pending leave the page unchanged.
	 */
	private synchronized void showPendingPage() {
		if (pendingFlip != 0) {
			flipper.setDisplayedChild(pendingFlip);
			pendingFlip = 0;
		}
	}
	
	@SuppressWarnings("unused")
	@Override
	public void onStartupEvent(String event, Object data) 	{
		String jsonStringData = (String)data;
		// Only "jsonpoidata" events with real data are parsed. The literal "error" or null data
		// shows the error page, and other events leave pendingFlip untouched.
		if ( (event != null ) && (event.equals("jsonpoidata") ) && (jsonStringData != null ) && (!jsonStringData.equals("error") )) {
			try {
				JSONObject jsonData = new JSONObject(jsonStringData);
				
				// "hours" and "details" are each optional; a missing or null section is passed on
				// as null and its update step returns early.
				JSONObject openingHours = ( jsonData.has("hours") && !jsonData.isNull("hours") ) ? jsonData.getJSONObject("hours") : null;
				JSONObject amenities = ( jsonData.has("details") && !jsonData.isNull("details") ) ? jsonData.getJSONObject("details") : null;

				updateDetails( openingHours, amenities );
				
				// pendingFlip is set only after the views are updated, so the content page is
				// never shown half-filled; a JSON failure selects the error page instead.
				pendingFlip = 1;

			} catch (JSONException e) {
				pendingFlip = 2;
				e.printStackTrace();
			}
		} else if ( (event != null ) && (event.equals("jsonpoidata") ) && ((jsonStringData == null ) || (jsonStringData.equals("error") ))) {
			pendingFlip = 2;
		}
		
		// switch to the pending page after a short delay
		Runnable r = new Runnable() {
			@Override
			public void run() {
				showPendingPage();
			}
		};
		// A Handler built without arguments binds to the calling thread's Looper, so this callback
		// must arrive on a thread that has one. The runnable is posted for every event, even when
		// nothing is pending.
		android.os.Handler h = new android.os.Handler();
		h.postDelayed(r, 800);
	
	}
	
	/**
	 * Update opening hours and all amenities.
	 */
	private void updateDetails(JSONObject openingHours, JSONObject amenities) {
		// find openHours:
		updateOpenHours(openingHours);
		// The amenity flags are first read inside addAmenities, and addFreeTextRows depends on
		// them, so these two calls must stay in this order.
		addAmenities(amenities);
		addFreeTextRows(amenities);
	}
	

	private void updateOpenHours(JSONObject hours) {
		if (hours==null) return;
		
		// Times arrive as "HH:mm:ss" and are shown as "HH:mm"; for example "08:30:00" becomes
		// "08:30".
		SimpleDateFormat parser=new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		
		String open = null, close = null;
		Boolean isOpen = null;
		
		// A single try covers all three reads, so a parse failure on "open1" also leaves close
		// null, and the last branch below hides the hours.
		try {
			if (hours.has("isOpen") && !hours.isNull("isOpen") ) isOpen=hours.getBoolean("isOpen");
			if (hours.has("open1") && !hours.isNull("open1") ) open=formatter.format(parser.parse(hours.getString("open1")));
			if (hours.has("close1") && !hours.isNull("close1") ) close=formatter.format(parser.parse(hours.getString("close1")));
		} catch (Exception e) { }
		
		// Four outcomes. Unknown status shows "not available" and hides the title. Closed with no
		// times shows "closed". Both times present show "open - close". Anything else, for example
		// open with only one time, hides the whole hours block.
		if (isOpen == null) {
			((TextView)findViewById(R.id.smarketOpenHoursText)).setText(R.string.smarketDetailsOpenHoursNA);
			findViewById(R.id.smarketOpenHoursTitle).setVisibility(View.GONE);
		
		} else if ((isOpen != null) && (!isOpen) && (open == null) && (close == null) ) {
			((TextView)findViewById(R.id.smarketOpenHoursText)).setText(R.string.smarketDetailsOpenHoursClosed);
			findViewById(R.id.smarketOpenHoursTitle).setVisibility(View.GONE);
		
		} else if ((open != null) && (close != null)) {
			((TextView)findViewById(R.id.smarketOpenHoursText)).setText(open + " - " + close);
		
		} else {
			findViewById(R.id.smarketOpenHoursTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.smarketOpenHoursLL).setVisibility(View.GONE);
		}
	}
	
	private void addAmenities(JSONObject details) 	{
		if (details==null) return;
		
		// readAmenityFlags must run first because every dimming and list step below reads the
		// flags it sets.
		readAmenityFlags(details);
		
		// populate amenity row1
		 View amenitiesRow = this.findViewById(R.id.smarketDetailsAmenitiesRow1);
		 ((ImageView)amenitiesRow.findViewById(R.id.amenitiesImageCell1)).setImageResource(R.drawable.yes_atm);
		 ((TextView)amenitiesRow.findViewById(R.id.amenitiesTextCell1)).setText(R.string.amenities_atm);
		 ((ImageView)amenitiesRow.findViewById(R.id.amenitiesImageCell2)).setImageResource(R.drawable.yes_parking);
		 ((TextView)amenitiesRow.findViewById(R.id.amenitiesTextCell2)).setText(R.string.amenities_parking);
		 
		 // dim amenities that are not available
		 try {
			 // ATM and parking are always shown in the fixed first row; an absent amenity is
			 // dimmed to alpha 55 of 255 and gray text instead of being removed.
			 if (!this.hasAtm) {
				 UiUtils.setImageAlpha( ((ImageView)amenitiesRow.findViewById(R.id.amenitiesImageCell1)), 55 );
				 UiUtils.setTextColor( ((TextView)amenitiesRow.findViewById(R.id.amenitiesTextCell1)), this.getResources().getColor(R.color.lightGray));
			 }
		 
			 if (!this.hasParking) {
				 UiUtils.setImageAlpha( ((ImageView)amenitiesRow.findViewById(R.id.amenitiesImageCell2)), 55 );
				 UiUtils.setTextColor( ((TextView)amenitiesRow.findViewById(R.id.amenitiesTextCell2)), this.getResources().getColor(R.color.lightGray));
			 }
			 
		 } catch (Exception e) { }
		
		
		// Each name becomes the suffix of a "yes_" drawable and an "amenities_" string resource in
		// setAmenityCell, so a new entry needs both resources.
		ArrayList<String> names = new ArrayList<String>();
		boolean abTouchpoint=false;
		
		// Order here is display order, filled left to right and row by row. An exception stops the
		// remaining additions but keeps what is already listed.
		try {				 
			if (this.hasRecycling) names.add("recycle");
				
			if (details.has("hasPickup") && !details.isNull("hasPickup") && details.getInt("hasPickup") == 1) names.add("takeaway");
			if (details.has("hasDelivery") && !details.isNull("hasDelivery") && details.getInt("hasDelivery") == 1) names.add("delivery");
			if (this.hasFood) names.add("food");
			if (this.is24h) names.add("24h");
			
			if (details.has("acceptsABMobileCoupons") && !details.isNull("acceptsABMobileCoupons") && details.getInt("acceptsABMobileCoupons") == 1) abTouchpoint=true;

		} catch (Exception e) {
		}
		
		// Two amenities per row, rounded up: with 5 names rowCount is 3 and oddNumber is true, so
		// the third row shows only names[4]; with 4 names there are 2 full rows, and with 0 names
		// no rows are added.
		int rowCount = (int) Math.ceil((float)names.size() / 2.0);
		boolean oddNumber = (rowCount * 2) > names.size();

		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainContent= (LinearLayout)findViewById(R.id.smarketDetailsMainLL); 
			
		for (int i=0; i<rowCount; i++) {
			LinearLayout row = (LinearLayout)inflater.inflate(R.layout.amenities_row, null);
			ImageView iv = (ImageView)row.findViewById(R.id.amenitiesImageCell1);
			TextView tv = (TextView)row.findViewById(R.id.amenitiesTextCell1);
			setAmenityCell(iv, tv, names.get(i*2));
			
			// On an odd count the second cell of the last row is hidden, which avoids reading
			// names.get(i*2+1) past the end of the list.
			if ( (i==rowCount-1) && (oddNumber) ) {
				LinearLayout textCell2=(LinearLayout)row.findViewById(R.id.amenitiesLLCell2);
				textCell2.setVisibility(View.GONE);
			} else {
				iv = (ImageView)row.findViewById(R.id.amenitiesImageCell2);
				tv = (TextView)row.findViewById(R.id.amenitiesTextCell2);
				setAmenityCell(iv, tv, names.get(i*2+1));
			}
			
			mainContent.addView(row);
		}
		
		// AB touchpoint row after the regular rows
		if (abTouchpoint) {
			LinearLayout touchpointRow = (LinearLayout)inflater.inflate(R.layout.amenities_abtouchpoint, null);
			mainContent.addView(touchpointRow);
		}
		
		
		View vspacer=new View(this);
		// The bottom spacer is 10 density-scaled units high when the screen layout size is at most
		// 2, and 20 otherwise.
		if (UiUtils.getScreenLayoutSize(this.getResources()) <= 2 ) {
			vspacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(10* UiUtils.getDisplayDensity(this.getWindow()))));
		} else {
			vspacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(20* UiUtils.getDisplayDensity(this.getWindow()))));
		}
		mainContent.addView(vspacer);
	}	
	
	
	/**
	 * Resolves both resources by name at run time from the amenity key; for example "food" looks
	 * up drawable yes_food and string amenities_food.
	 */
	private void setAmenityCell(ImageView iv, TextView tv, String amenity) {
		String identifier = String.format("gr.quavevan.android.AthensBook:drawable/yes_%s", amenity);
		String text_identifier = String.format("gr.quavevan.android.AthensBook:string/amenities_%s", amenity);
		Drawable img = this.getResources().getDrawable(getResources().getIdentifier(identifier, null, null));
		if (img!=null) iv.setImageDrawable(img);
		
		String text = this.getResources().getString(getResources().getIdentifier(text_identifier, null, null));
		if (text!=null) tv.setText(text);
		
	}
	
	private void addFreeTextRows(JSONObject details) {		
		if (details==null) return;
		
		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainContentLayout= (LinearLayout)findViewById(R.id.smarketDetailsMainLL);
		
		// atmBanks
		try {
			String atmText="";
			// Greek locales use "atmBanks" and every other language uses "atmBankslat"; an empty
			// value leaves atmText empty, and addFreeText then skips the row.
			if (Locale.getDefault().getLanguage().equals("el")) {
				if (details.has("atmBanks") && !details.isNull("atmBanks") && !details.getString("atmBanks").equals("")) atmText=this.getString(R.string.amenities_atm)+": "+details.getString("atmBanks");
			} else {
				if (details.has("atmBankslat") && !details.isNull("atmBankslat") && !details.getString("atmBankslat").equals("")) atmText=this.getString(R.string.amenities_atm)+": " + details.getString("atmBankslat");
			}
			addFreeText(inflater, mainContentLayout, atmText);
			
		} catch (JSONException e) { }
		
		
		// recycling
		String freeText="";
		// Recycling kinds are joined with ", " and prefixed with the recycling label only if at
		// least one applies; package plus oil gives "<recycle>: <package>, <oil>".
		if (this.hasRecyclingPackage) {freeText=freeText+this.getString(R.string.amenities_recyclingPackage);}
		if (this.hasRecyclingLamp) {
			if (!freeText.equals("")) freeText=freeText+", ";
			freeText=freeText+this.getString(R.string.amenities_recyclingLamp);
		}

		if (this.hasRecyclingOil) {
			if (!freeText.equals("")) freeText=freeText+", ";
			freeText=freeText+this.getString(R.string.amenities_recyclingOil);
		}

		// The battery flag is read directly from details here, unlike the other recycling kinds,
		// which were stored by readAmenityFlags.
		try {
			if (details.has("recyclesBatteries")  && !details.isNull("recyclesBatteries") && details.getInt("recyclesBatteries") == 1) {
				if (!freeText.equals("")) freeText=freeText+", ";
				freeText=freeText+this.getString(R.string.amenities_recyclingBattery);
			}
		} catch (JSONException e) { }


		if (!freeText.equals("")) freeText=this.getString(R.string.amenities_recycle)+": "+freeText;
		addFreeText(inflater, mainContentLayout, freeText);


		
		// payment options
		try {
			String paymentText="";
			// Money transfer and bill payment share one row, joined with ", " when both are 1.
			if (details.has("canSendMoney") && !details.isNull("canSendMoney") && details.getInt("canSendMoney") == 1) {
				paymentText=paymentText+this.getString(R.string.amenities_sendmoney);
			}
			
			if (details.has("hasPayBills") && !details.isNull("hasPayBills") && details.getInt("hasPayBills") == 1) {
				if (!paymentText.equals("")) paymentText+=", ";
				paymentText=paymentText+this.getString(R.string.amenities_paybills);
			}
			addFreeText(inflater, mainContentLayout, paymentText);
			
		} catch (JSONException e) { }
		
		
		// playground
		try {
			String playgroundText="";
			if (details.has("hasPlayground") && !details.isNull("hasPlayground") && details.getInt("hasPlayground") == 1) {
				playgroundText=playgroundText+this.getString(R.string.amenities_playground);
			}
			
			addFreeText(inflater, mainContentLayout, playgroundText);
			
			
		} catch (JSONException e) { }
	}
	
	
	private void addFreeText(LayoutInflater inflater, LinearLayout mainContentLayout, String text) 	{
		// Null inputs or empty text add nothing, so each caller can pass an empty string to mean
		// "no row".
		if ((inflater==null) || (mainContentLayout==null) || (text==null) || (text.equals(""))) return;
		
		LinearLayout textRow = (LinearLayout)inflater.inflate(R.layout.smarketdetails_freetext, null);
		((TextView)textRow.findViewById(R.id.freeTextTextView)).setText(text);
		mainContentLayout.addView(textRow);
	}
	
	
	private void readAmenityFlags(JSONObject details) 	{
		try {
			// Each flag is overwritten only when its key is present and non-null, and only the
			// value 1 counts as true. A JSON error stops the remaining reads, leaving those flags
			// at their earlier values.
			if (details.has("is24h")  && !details.isNull("is24h") ) this.is24h=(details.getInt("is24h") == 1);
			if (details.has("food")  && !details.isNull("food") ) this.hasFood=(details.getInt("food") == 1);
			if (details.has("hasATM")  && !details.isNull("hasATM") ) this.hasAtm=(details.getInt("hasATM") == 1);
			if (details.has("parking")  && !details.isNull("parking") ) this.hasParking=(details.getInt("parking") == 1);
			if (details.has("hasRecycling")  && !details.isNull("hasRecycling") ) this.hasRecycling=(details.getInt("hasRecycling") == 1);
			if (details.has("anakyklosi")  && !details.isNull("anakyklosi") ) this.hasRecyclingPackage=(details.getInt("anakyklosi") == 1);
			if (details.has("fotokyklosi")  && !details.isNull("fotokyklosi") ) this.hasRecyclingLamp=(details.getInt("fotokyklosi") == 1);
			if (details.has("ladia")  && !details.isNull("ladia") ) this.hasRecyclingOil=(details.getInt("ladia") == 1);

		} catch (JSONException e) { }

	}
	
	/**
	 * Maps brandId to a code from 701 to 712, with several brands sharing a code; for example
	 * brandId 9 gives 702. Any unlisted id, including -1, gives 0.
	 */
	private int getCategoryCode() {
		int code = 0;
		switch (this.brandId) {
			case 0: 
			case 1:
			case 2:
				 code = 701;
				 break;

			case 3:
				 code = 708;
				 break;

			case 4:
				 code = 705;
				 break;

			case 5:
			case 7:
			case 12:
			case 13:
			case 14:
			case 17:
			case 22:
				 code = 704;
				 break;

			case 6:
			case 8:
			case 9:
			case 10:
				 code = 702;
				 break;

			case 11:
				 code = 703;
				 break;

			case 15:
				 code = 706;
				 break;

			case 16:
				 code = 707;
				 break;

			case 18:
				 code = 709;
				 break;

			case 19:
				 code = 710;
				 break;

			case 20:
				 code = 711;
				 break;

			case 21:
				 code = 712;
				 break;

		}
		return code;
	}


	@Override
	public void onPoiData(JSONObject row, Integer categoryId) {
		
		Integer poiId = null;
		
		try {
			// poiId stays null when the row has no integer "id", and it is recorded that way.
			poiId = row.getInt("id");
		} catch(JSONException e) { }

		AnalyticsManager.getInstance().recordEvent(
				1,
				null,
				categoryId, poiId);
		
		
		Intent intent = new Intent(this, POIMapActivity.class);
		intent.putExtra("poi", row.toString());			
		// The map's poiType is offset from the brand's category code; for example brandId 3 gives
		// 708, so the map receives 98708.
		intent.putExtra("poiType", 98000 + getCategoryCode() );
		this.startActivity(intent);
	}
	
	
	/**
	 * Called when the "Call" button is pressed.
	 */
	public void onCallClicked(JSONObject jsonObject) {
		new PoiSorter().callContact(this, this.poiType, jsonObject);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		pausedAt = System.currentTimeMillis();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// After a pause longer than 600000 ms (ten minutes) this activity only re-registers as the
		// network callback and does not start a new load. pausedAt being 0 keeps the first resume
		// out of this branch.
		if ( (this.pausedAt > 0 ) && ( System.currentTimeMillis() - this.pausedAt > 600000) ) {
			// do not use needsLoad here.
			NetworkManager.getInstance(this).registerCallback(this);
		} else if (needsLoad)
			try {
				// A missing "id" skips both the load and the analytics event, yet the finally
				// block still clears needsLoad, so only the retry button can start a load
				// afterwards.
				this.poiId = this.poiJson.getInt("id");
				NetworkManager.getInstance(this).loadPoiData(this, 0, new Integer[]{this.poiType, this.poiId});
				
				AnalyticsManager.getInstance().recordEvent( 
						23,
						null, // label
						this.poiType, this.poiId);
				
			} catch (JSONException e) { } 
			finally {
				needsLoad = false;
			}
	}
	
	/**
	 * Handle "BACK" button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The animation is set after super.onBackPressed so that it applies to the transition away
		// from this activity.
		overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick); 
	}

}
