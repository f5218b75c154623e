/*
 * Shows points of interest on a Google map, either one POI given as JSON in the "poi" extra, with
 * a Get Directions action, or many POIs grouped by a ClusterManager. The many come from a bookmark
 * list named by the "listId" extra or from the POI list JSON cached by NetworkManager. onCreate
 * finishes at once without a session; otherwise it requests the map asynchronously, and only once
 * the map is ready does handleIntent add markers and compute the bounding corners. Camera bounds
 * need a measured view, so they are fitted either by the layout listener registered in onResume
 * or, if layout already happened, by fitBounds at the end of handleIntent. Returning after more
 * than five minutes paused closes the screen.
 */
package gr.quavevan.android.AthensBook.mapping;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.lists.ListsDatabase;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.PoiListBase;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POIMapActivity extends AppCompatActivity {
	/**
	 * Corners of the area that the clustered POIs cover; they stay null in single-POI mode and
	 * until handleIntent computes them.
	 */
	private LatLng southWest;
	private LatLng northEast;
	private GoogleMap map;
	private ClusterManager<PoiClusterItem> clusterManager;
	
	/**
	 * Only read in onResume when wasPaused is true, and onPause sets both together.
	 */
	private Date pausedAt = null;
	private boolean wasPaused = false;
	
	// when showing a single POI
	private boolean singlePoi = false;
	/**
	 * Coordinates of the single POI, kept in saved state and used as the destination of the
	 * directions URL.
	 */
	private double singleLat = 0.0;
	private double singleLon = 0.0;
	
	// using these for analytics
	private int poiType = 0;
	private int poiId = 0;
	
	/**
	 * Set after the map view's first layout; tells handleIntent whether it must fit the bounds
	 * itself.
	 */
	private boolean layoutDone = false;

	@Override
	protected void onPause() {
		((AthensBook)this.getApplication()).stopLocationUpdates();
		
		this.wasPaused = true;
		this.pausedAt = new Date();
		// Turns off the location layer to go with the stopped location updates; onResume turns it
		// back on.
		if (this.map != null) this.map.setMyLocationEnabled(false);
		super.onPause();
	}
	
	private void fitBounds() {
		if (!this.singlePoi && this.map != null && this.northEast != null) {
			// Checking northEast alone is enough because handleIntent sets both corners together;
			// padding here is 1 pixel.
			this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 1));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.map != null) this.map.setMyLocationEnabled(true);
		// 5*60*1000 is 300000 ms, five minutes; finish does not return, so the listener below is
		// still registered.
		if (this.wasPaused && ((new Date()).getTime()-this.pausedAt.getTime() > (5*60*1000))) {
			finish();
		}
		
		// A new listener is added on each resume, and each one removes itself on its first
		// callback, so it runs once per resume.
		final View mapView = getSupportFragmentManager().findFragmentById(R.id.theMap).getView();
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            // We check which build version we are using.
            @Override
            public void onGlobalLayout() {
            	// Below API 16 only the older removeGlobalOnLayoutListener name exists.
            	if (Build.VERSION.SDK_INT < 16) {
            		mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	} else {
            		mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            	}
            	
    			if (!POIMapActivity.this.singlePoi && POIMapActivity.this.map != null) {
    				if (POIMapActivity.this.northEast != null && POIMapActivity.this.southWest != null) {
    					// Bounds with padding need the map view's size, which is known only after
    					// layout; the padding here is 50 pixels.
    					POIMapActivity.this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
    							POIMapActivity.this.southWest, POIMapActivity.this.northEast), 50));
    				}
    			}
    			
    			POIMapActivity.this.layoutDone = true;
            }

        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRet = false;
        // Relies on singlePoi having been set in onCreate, since the menu may be built before the
        // map is ready; returning false shows no menu.
        if (this.singlePoi) {
        	// add the "Get Directions" button
        	MenuItem dirItem = menu.add(this.getApplication().getString(R.string.getdirs)).setIcon(R.drawable.ic_directions_white_24dp);
        	MenuItemCompat.setShowAsAction(dirItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            bRet = true;
        }
        
        return bRet;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		// Directions is the only menu item, so any selection in single-POI mode is treated as a
		// directions request.
		if (this.singlePoi) {
			// get user location
			Location userLocation = ((AthensBook)this.getApplication()).getBestLocation();
			if (userLocation == null) {
				String noLocation = this.getResources().getString(R.string.noLocationTryingToGetDirections);
	            String dialogOk = this.getResources().getString(R.string.dialog_Ok);
	            AthensBookDialogs.showMessageDialog(this, noLocation, dialogOk);
			} else {
				// record get directions analytics
				AnalyticsManager.getInstance().recordEvent(Integer.valueOf(22), null, Integer.valueOf(poiType), Integer.valueOf(poiId));
				
				// call Google Maps
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		                Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
		                		userLocation.getLatitude(), userLocation.getLongitude(), this.singleLat,
		                		this.singleLon)));
		        this.startActivity(intent);
			}
			bRet = true;
		}
		return bRet;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onRestoreInstanceState reads back; singlePoi is not
        // saved because onCreate derives it from the intent again.
        super.onSaveInstanceState(savedInstanceState);
        // analytics
        savedInstanceState.putInt("poiId", this.poiId);
        savedInstanceState.putInt("poiType", this.poiType);
        // single POI support
        savedInstanceState.putDouble("singleLat", this.singleLat);
        savedInstanceState.putDouble("singleLon", this.singleLon);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
         this.poiId = savedInstanceState.getInt("poiId");
         this.poiType = savedInstanceState.getInt("poiType");
         this.singleLat = savedInstanceState.getDouble("singleLat");
         this.singleLon = savedInstanceState.getDouble("singleLon");
    }
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a session the activity closes before any layout or map request.
        if (NetworkManager.getInstance(this).getSessionId() == null) {
        	// no session, close the map
        	this.finish();
        	return;
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mapTitle);
            actionBar.setIcon(R.drawable.ic_action_athensbook);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
    		actionBar.setDisplayShowTitleEnabled(true);
        }
        
        this.setContentView(R.layout.maplayout);
        
        // setup GeoAds
        GAView geoads = (GAView)findViewById(R.id.geoadsView);
        ArrayList<String> poiTypes = new ArrayList<String>();
        // The intent's poiType (default 0) is passed as a one-element list of its decimal string.
        poiTypes.add(String.format("%d", getIntent().getIntExtra("poiType", 0)));
        geoads.setPoiType(poiTypes);
        
        final Intent intent = getIntent();
        // Known now, before the options menu is built; the map comes later.
        this.singlePoi = intent.getStringExtra("poi") != null;
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.theMap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // now you can use the map
                POIMapActivity.this.map = googleMap;
                // handleIntent runs only from here, so the map field is already set when it builds
                // markers.
                POIMapActivity.this.handleIntent(intent);
            }
        });
    }
	
	private void handleIntent(Intent intent) {
		if (intent.getStringExtra("poi") != null) {
			this.singlePoi = true;
			
			// create a marker for a single POI
			String poiData = intent.getStringExtra("poi");
			
			JSONObject poiObject;
			try {
				// Needs "lat", "long" and "id" (or "itemId"). A missing key throws JSONException,
				// which is logged, and no marker is added.
				poiObject = new JSONObject(poiData);
				this.singleLat = poiObject.getDouble("lat");
				this.singleLon = poiObject.getDouble("long");

				// Whichever of the two id keys is present is used.
				this.poiId = poiObject.getInt(poiObject.has("id") ? "id" : "itemId");
				this.poiType = intent.getIntExtra("poiType", 0);
				
				LatLng position = new LatLng(this.singleLat, this.singleLon);
				
				String title = null;
				// A brand name takes precedence over the plain name in the marker title.
				if (poiObject.has("brand")) {
					title = poiObject.getString("brand");
				} else {
					title = poiObject.getString("name");
				}
				String snippet = PoiListBase.joinStreetArea(poiObject.has("street") ? poiObject.getString("street") : null, 
						poiObject.has("area") ? poiObject.getString("area") : null);
				
				// create marker and center the map on it
				if (this.map != null) {
					this.map.addMarker(new MarkerOptions().position(position)
							.title(title)
							.snippet(snippet))
							.showInfoWindow();
					// Centres the camera on the single POI at zoom level 15; no bounds are
					// computed in this mode.
					this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// this will build the clusterer
			this.singlePoi = false;
			
			// Initialize the manager with the context and the map.
			// (Activity extends context, so we can pass 'this' in the constructor.)
			this.clusterManager = new ClusterManager<PoiClusterItem>(this, this.map);
			
			// Point the map's listener at the cluster manager.
			this.map.setOnCameraChangeListener(this.clusterManager);
			
			// set custom renderer
			this.clusterManager.setRenderer(new PoiClusterRenderer(this, this.map, this.clusterManager));
			
			// Sentinels lie outside every valid coordinate, so the first point replaces all four.
			// With no points no bounds are set.
			double maxLatitude = -200.0;
			double minLatitude = 200.0;
			double maxLongitude = -200.0;
			double minLongitude = 200.0;
			
			// this is where the MyLists button sends you (just in case)
			String listId = intent.getStringExtra("listId");
			
			if (listId != null) {
				// populate from required list
				List<PoiRecord> bookmarks = ListsDatabase.getInstance(this).getBookmarks(listId);
				
				// With no bookmarks the method returns before setting bounds or fitting the
				// camera.
				if (bookmarks == null) return;
				
				for (PoiRecord item : bookmarks) {	
							double lat = item.getLatitude();
							double lon = item.getLongitude();
							
							if (lat > maxLatitude) maxLatitude = lat;
							if (lat < minLatitude) minLatitude = lat;
							if (lon > maxLongitude) maxLongitude = lon;
							if (lon < minLongitude) minLongitude = lon;
							
							String title = item.getName();
							String snippet = PoiListBase.joinStreetArea(item.getStreet(), item.getArea());
							
							// create a cluster marker
							if (this.map != null) this.clusterManager.addItem(new PoiClusterItem(lat, lon)
									.setTitle(title)
									.setSnippet(snippet));

					}
					
					// In this branch the corners take no margin and are set even when the list is
					// empty.
					this.northEast = new LatLng(maxLatitude, maxLongitude);
					this.southWest = new LatLng(minLatitude, minLongitude);
			} else {
				// The JSON is either a plain array of POIs or an array whose first element has a
				// non-zero "sev" and whose second element holds the POIs.
				String poiListJson = NetworkManager.getInstance(this.getApplicationContext()).getPoiListJson();
				JSONArray pois;

					try {
						pois = new JSONArray(poiListJson);
						JSONObject poiObject;
						
						try {
			        		// If the first element is missing, is not an object or has no "sev",
			        		// the exception is caught and the array is used as it stands.
			        		poiObject = pois.getJSONObject(0);
							if (poiObject.getInt("sev") != 0) {
								// the POIs are in the second element
								pois = pois.getJSONArray(1);
							}
							
			        	} catch (JSONException ex) {
			        		// leave as is
			        	}

						for (int i=0; i<pois.length(); i++) {
							poiObject = pois.getJSONObject(i);
							double lat = poiObject.getDouble("lat");
							double lon = poiObject.getDouble("long");
							
							if (lat > maxLatitude) maxLatitude = lat;
							if (lat < minLatitude) minLatitude = lat;
							if (lon > maxLongitude) maxLongitude = lon;
							if (lon < minLongitude) minLongitude = lon;
							
							String title = null;
							// Title precedence is "fbrand", then "brand", then "name".
							if (poiObject.has("fbrand")) {
								title = poiObject.getString("fbrand");
							} else if (poiObject.has("brand")) {
								title = poiObject.getString("brand");
							} else {
								title = poiObject.getString("name");
							}
							String snippet = PoiListBase.joinStreetArea(poiObject.has("street") ? poiObject.getString("street") : null, 
									poiObject.has("area") ? poiObject.getString("area") : null);
							
								// add a cluster marker, coloured if a pin colour is given
								if (this.map != null) {
									// A missing or null "pincolor" gives the renderer's default
									// marker, -1 gives the gray pin drawable, and any other value
									// is used as a marker hue, e.g. 120.0 for green.
									if (poiObject.isNull("pincolor")) {
										this.clusterManager.addItem(new PoiClusterItem(lat, lon)
												.setTitle(title)
												.setSnippet(snippet));
									} else {
										if (poiObject.getDouble("pincolor") == -1) {
											this.clusterManager.addItem(new PoiClusterItem(lat, lon)
													.setTitle(title)
													.setSnippet(snippet)
													.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pingray)));
										} else {
											this.clusterManager.addItem(new PoiClusterItem(lat, lon)
													.setTitle(title)
													.setSnippet(snippet)
													.setIcon(BitmapDescriptorFactory.defaultMarker((float)poiObject.getDouble("pincolor"))));
										}
									}
								}
							}
						
						// Each side is widened by 0.01 degrees, e.g. latitudes 37.90 to 38.00
						// become 37.89 to 38.01.
						if (pois.length() > 0) {
							this.northEast = new LatLng(maxLatitude+0.01, maxLongitude+0.01);
							this.southWest = new LatLng(minLatitude-0.01, minLongitude-0.01);
						}
					} catch (JSONException e) {
						// A malformed element stops the loop; markers already added stay, but no
						// bounds are set.
						e.printStackTrace();
					}
			}
		
			// otherwise the bounds are fitted once the layout is done
			if (this.layoutDone) this.fitBounds();
		}
	}

}
