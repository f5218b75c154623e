/*
 * Loads ads from a server and keeps them in a static cache keyed by keyword lists, handing each ad
 * to the GAView that asked for it. requestAd serves a cache hit at once. Otherwise it records the
 * view in pendingViews and calls fetchAd, which marks the keywords in pendingRequests and starts
 * FetchAdTask. That task builds a URL with AdUrlBuilder, reads JSON through HttpHelper and parses
 * an Ad. LoadImageTask then downloads the image and, on the main thread, caches the Ad and shows
 * it in the waiting view. init fills the device fields sent with every request; without it they
 * keep their defaults.
 */
package gr.quavevan.android.geoads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
	/**
	 * Kept from the first init or requestAd call that finds it unset; later contexts are ignored.
	 */
	private static Context context;
	private static LocationTracker locationTracker;
	private static HttpHelper httpHelper;
	
	private static boolean disabled = false;

	private static String mapsKey;
	public static String adZone;
	private static int versionCode = 0;
	private static int connectionType = 0; //0: N/A, 1:WiFi
	/**
	 * Only this hash, never the raw ANDROID_ID, goes into the request URLs; it stays null until
	 * init runs.
	 */
	private static String deviceId = null;
	private static Drawable logoDrawable = null;
	private static Drawable backheadDrawable = null;

	/**
	 * getExtras returns this same map, so changes made through it land here.
	 */
	private static HashMap<String, String> extras = new HashMap<String, String>();
	
	/**
	 * Lookups use ArrayList equality, meaning the same strings in the same order: ["a","b"] and
	 * ["b","a"] are different keys. A list changed after being stored can no longer be found.
	 */
	private static HashMap<ArrayList<String>, Ad> adCache = new HashMap<ArrayList<String>, Ad>();
	/**
	 * Holds one waiting view per keyword list; an entry is dropped once its ad is shown or its
	 * fetch fails.
	 */
	private static HashMap<ArrayList<String>, GAView> pendingViews = new HashMap<ArrayList<String>, GAView>();

	/**
	 * Synchronized because FetchAdTask removes entries on its background thread, while the other
	 * methods use it from the calling thread.
	 */
	private static List<ArrayList<String>> pendingRequests = Collections.synchronizedList(new ArrayList<ArrayList<String>>());
	
	private static int screenHeight = 0;
	private static int screenWidth = 0;

	public static void init(Context ctx) {
		if (context == null) {
			context = ctx;
		}
		
		locationTracker = LocationTracker.getInstance(context);
        httpHelper = HttpHelper.getInstance(context);
        loadDeviceInfo();
        
        if (!isAssetCached("geoadslogo.png")) {
            downloadAsset("geoadslogo.png");
        }
        if (!isAssetCached("backhead.png")) {
            downloadAsset("backhead.png");
        }
        
        // The downloads above run asynchronously, so a missing asset loads as null here;
        // downloadAsset's onPostExecute reloads both drawables later.
        logoDrawable = loadAssetDrawable("geoadslogo.png");
        backheadDrawable = loadAssetDrawable("backhead.png");
	}
	
	/**
	 * Requests an ad for the specified keywords.
	 * @param view The GAView who requested the ad.
	 * @param keywords The keywords of the ad.
	 */
	public static void requestAd(GAView view, ArrayList<String> keywords) {
		requestAd(view, keywords, null);
	}
	/**
	 * Requests an ad for the specified keywords and location.
	 * @param view The GAView who requested the ad.
	 * @param keywords The keywords of the ad.
	 * @param location The location hint for the ad.
	 */
	public static void requestAd(GAView view, ArrayList<String> keywords, Location location) {
		if (disabled) {
			return;
		}
		// Lets requestAd work before init, although the device fields then keep their defaults.
		if (context == null) {
			context = view.getContext().getApplicationContext();
		}
		
		// The default ad is only fetched into the cache under ["0"]; this view is neither
		// registered nor shown anything.
		if (keywords == null) {
			fetchAd(null, location, true);
			return;
		}
		
		// If a fetch for these keywords is already in flight, this view is not recorded; only the
		// view registered first receives the fetched ad.
		if (adCache.containsKey(keywords)) {
			// We already have an ad in cache. Show it.
			view.showAd(adCache.get(keywords), true);
		} else if (!pendingViews.containsKey(keywords)) {
			// No pending request found; show the ad in the view when fetched.
			pendingViews.put(keywords, view);
			fetchAd(keywords, location, true);
		}
	}
	
	public static void requestDefaultAd() {
		fetchAd(null, null, true);
	}
	
	/**
	 * Fetches an ad to the cache, replacing an ad already cached for the
	 * specified keywords.
	 * @param keywords The keywords of the ad.
	 */
	public static void fetchAd(ArrayList<String> keywords) {
		fetchAd(keywords, null, true);
	}
	
	/**
	 * Fetches an ad to the cache.
	 * @param keywords The keywords of the ad.
	 * @param refreshIfFound If this is true and an ad for the specified keywords has already been
	 * fetched, the cache is refreshed for that ad; if false, the request is ignored.
	 */
	public static void fetchAd(ArrayList<String> keywords, boolean refreshIfFound) {
		fetchAd(keywords, null, refreshIfFound);
	}
	
	/**
	 * Fetches an ad to the cache.
	 * @param keywords The keywords of the ad.
	 * @param location The location hint for the ad.
	 * @param refreshIfFound If this is true and an ad for the specified keywords has already been
	 * fetched, the cache is refreshed for that ad; if false, the request is ignored.
	 */
	public static void fetchAd(ArrayList<String> keywords, Location location, boolean refreshIfFound){
		// Passed to FetchAdTask as a single list: index 0 holds the keywords, index 1 the
		// location, which may be null.
		ArrayList<Object> params = new ArrayList<Object>();
		
		if (keywords == null) {
			// Special case for default ad
			keywords = new ArrayList<String>();
			// This list is the cache key for the default ad, and AdUrlBuilder turns it into the
			// path segment /0.
			keywords.add("0");
		}
		
		// The cached ad is dropped before refetching, so until the new one arrives requestAd waits
		// on the fetch instead of showing the old ad.
		if (adCache.containsKey(keywords)) {
			if (!refreshIfFound) {
				return;
			}
			adCache.remove(keywords);
		}
		
		// Only one fetch per keyword list runs at a time; repeat calls return here until a task
		// removes the list from pendingRequests.
		if (pendingRequests.contains(keywords)) {
			return;
		}
		
		if (locationTracker == null) {
			locationTracker = LocationTracker.getInstance(context);
		}
		if (httpHelper == null) {
			httpHelper = HttpHelper.getInstance(context);
		}
		Location adLocation = location;
		// Without a hint, the tracker's last location is used; it may still be null, and
		// AdUrlBuilder then sends 0/0.
		if (adLocation == null) {
			adLocation = locationTracker.getLastLocation();
		}
		
		params.add(0, keywords);
		params.add(1, adLocation);
		
		// Marked before the task starts, so a call arriving in the meantime is stopped by the
		// check above.
		pendingRequests.add(keywords);
		new FetchAdTask().execute(params);
	}
	
	/**
	 * Sends a click event for the specified ad to the advertisement server.
	 * @param ad
	 */
	public static void registerClick(Ad ad) {
        new SendEventTask().execute(ad.getId());
    }
	
	private static void showPendingAd(ArrayList<String> keywords) {
		if (pendingViews.containsKey(keywords)) {
			pendingViews.get(keywords).showAd(adCache.get(keywords), false);
		}
	}
	
	/**
	 * Removes the cached ad for the specified keywords
	 * @param keywords
	 */
	public static void removeCachedAd(ArrayList<String> keywords) {
		adCache.remove(keywords);
	}
	
	/**
	 * Removes all cached ads.
	 */
	public static void clearCache() {
		adCache.clear();
	}
	
	/**
	 * Hex-encodes the SHA-1 digest of the text's default-charset bytes. Each byte is masked with
	 * 0xFF so negative values map to 0..255 and is padded to two digits: -1 gives "ff" and 10
	 * gives "0a". A 20-byte digest yields 40 characters, and the result is an empty string if
	 * SHA-1 is unavailable.
	 */
	private static final String sha1Hex(String text) {
	    try {
	      MessageDigest md = MessageDigest.getInstance("SHA-1");
	      md.update(text.getBytes());
	      byte[] digest = md.digest();
	      StringBuffer buf = new StringBuffer();
	      for (int i = 0; i < digest.length; ++i) {
	          String hex = Integer.toHexString(digest[i] & 0xFF);
	          while(hex.length() < 2) {
	              hex = "0" + hex;
	          }
	          buf.append(hex);
	      }
      return buf.toString();
	    }
	    catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    }
	    return "";
	  }
	
	/**
	 * Reads the values every ad and click URL carries. connectionType is only ever raised to 1
	 * here, for an active WiFi network; otherwise it keeps its earlier value.
	 */
	private static void loadDeviceInfo() {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		if (ninfo != null && ninfo.getType() == ConnectivityManager.TYPE_WIFI) {
			connectionType = 1; // 1: WiFi connected
		}
		
		deviceId = sha1Hex(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "GEO|ADSevent");
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}
	
	/**
	 * Fetches one asset on a background thread from the adMediaUrl preference, or the ad_media_url
	 * string if that is unset, followed by geoads/assets/ and the name. The asset is stored as an
	 * app-private file of the same name, and afterwards both drawables are reloaded, whichever
	 * asset this call fetched.
	 */
	private static void downloadAsset(String assetName) {
        try {
            new AsyncTask<String, Void, Void>() {
                protected Void doInBackground(String... params) {
                    String fileName = params[0];
                    String fileUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("adMediaUrl", context.getString(R.string.ad_media_url)) + "geoads/assets/" + fileName;
                    byte[] assetBytes;
                    try {
                        assetBytes = httpHelper.fetchBytes(fileUrl, null, false, false);
                        InputStream is = new ByteArrayInputStream(assetBytes);
                        byte[] buffer = new byte[1024];
                        try {
                            OutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                            while (true) {
                                int count = is.read(buffer);
                                if (count <= 0) break;
                                fos.write(buffer, 0, count);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                        } catch(Exception e) {
                        	e.printStackTrace();
                            Log.e("GEO|ADS", "Error storing ad banner.");
                        }
                    } catch (IOException e) {
                    	Log.e("GEO|ADS", "Error downloading ad banner.");
                    	e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(Void result) {
                    logoDrawable = loadAssetDrawable("geoadslogo.png");
                    backheadDrawable = loadAssetDrawable("backhead.png");
                }
            }.execute(assetName);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Checks existence only, so an empty or partly written file counts as cached and is not
	 * downloaded again.
	 */
	private static boolean isAssetCached(String assetName) {
        File file = context.getFileStreamPath(assetName);
        return file.exists();
    }
	
	/**
	 * Returns null if the file is missing or cannot be decoded; the stream is closed whenever it
	 * was opened.
	 */
	private static Drawable loadAssetDrawable(String assetName) {
        Drawable drawable = null;
        InputStream is = null;
        try {
            is = context.openFileInput(assetName);
            drawable = Drawable.createFromStream(is, null);
        } catch (Exception e) {
            // Missing or unreadable asset; the drawable stays null
        } finally {
        	if (is != null) {
        		try {
					is.close();
				} catch (IOException e) {
				}
        	}
        }
        return drawable;
    }
	
	public static void setMapsKey(String mapsKey) {
		AdLoader.mapsKey = mapsKey;
	}

	public static void setAdZone(String adZone) {
		AdLoader.adZone = adZone;
	}
	
	public static Drawable getLogoDrawable() {
		return logoDrawable;
	}
	
	public static Drawable getBackheadDrawable() {
		return backheadDrawable;
	}
	
	public static void putExtra(String key, String value) {
		extras.put(key, value);
	}
	
	public static HashMap<String, String> getExtras() {
		return AdLoader.extras;
	}
	
	
	/**
	 * Builds the event URL with the ad id as the only keyword plus the last known location; the
	 * server's reply is ignored.
	 */
	private static class SendEventTask extends AsyncTask<Integer, Void, Void> {
        protected Void doInBackground(Integer... params) {
        	ArrayList<String> keywords = new ArrayList<String>();
        	keywords.add(params[0].toString());
        	
        	Location location = null;
        	
        	if (locationTracker == null) {
    			locationTracker = LocationTracker.getInstance(context);
    		}
    		if (httpHelper == null) {
    			httpHelper = HttpHelper.getInstance(context);
    		}
    		location = locationTracker.getLastLocation();
    		
			String trackingUrl = new AdUrlBuilder(context, keywords, location, adZone, versionCode, screenWidth, screenHeight, connectionType, deviceId).buildUrl(true);
			
			try {
				httpHelper.fetchText(trackingUrl, null, false, false);
			} catch (IOException e) {
				Log.e("GEO|ADS", "Error sending event to server: " + e.getStackTrace());
			}
			return null;
        }
    }
	
	private static class LoadImageTask extends AsyncTask<Ad, Void, Ad> {
		private ArrayList<String> keywords;

        protected Ad doInBackground(Ad... params) {
        	Ad ad = params[0];
        	// This key must equal the list the fetch started with, or the pendingRequests,
        	// pendingViews and adCache entries will not match.
        	keywords = ad.getPoiTypes();
        	
			String imageUrl = ad.getImageUrl();
			
			Ad result = new Ad(ad.getId(), ad.getPoiTypes(), ad.getTargetUrl(), ad.getImageUrl());
			
            try {
				byte[] imageBytes = httpHelper.fetchBytes(imageUrl, null, false, false);
				
				if (imageBytes != null) {
					result.setImageData(imageBytes);
				}

			} catch (IOException e) {
				result = null;
			}
			
			return result;
        }
		
        protected void onPostExecute(Ad result) {
            cacheAd(result);
        }
        
        /**
         * The pending mark is cleared first so that the retry below is not blocked by fetchAd's
         * in-flight check.
         */
        protected void cacheAd(Ad ad) {
        	pendingRequests.remove(keywords);

        	if (ad == null) {
        		// Something went wrong here
        		pendingViews.remove(keywords);
        		return;
        	}

        	// An ad without image data is fetched again from scratch; its view stays in
        	// pendingViews and is shown the retried ad.
        	if (ad.getImageData() == null) {
        		fetchAd(keywords);
        	} else {
        		adCache.put(keywords, ad);
            	
            	showPendingAd(keywords);
            	pendingViews.remove(keywords);
        	}
        }
    }
	
	private static class FetchAdTask extends AsyncTask<ArrayList<Object>, Void, Ad> {
		private ArrayList<String> keywords;

        protected Ad doInBackground(ArrayList<Object>... params) {
        	keywords = (ArrayList<String>) params[0].get(0);
        	Location location = (Location) params[0].get(1);
        	
        	// buildUrl runs here on the background thread, which its advertising-id lookup needs.
        	String serverUrl = new AdUrlBuilder(context, keywords, location, adZone, versionCode, screenWidth, screenHeight, connectionType, deviceId).buildUrl(false);
        	
        	JSONObject json = null;
        	String serverResult = null;

            try {
				serverResult = httpHelper.fetchText(serverUrl, null, false, false);
				
				if (serverResult == null) {
					// Something bad happened
					pendingRequests.remove(keywords);
					return null;
				}
				
				// Parse the result
				json = new JSONObject(serverResult);
		        
		        // The reply must hold an int adId plus linkURL and imgURL; a missing or mistyped
		        // field raises JSONException and the fetch yields null.
		        int adId = json.getInt("adId");
		        String adLink = json.getString("linkURL");
		        String adImage = json.getString("imgURL");
		        
		        return new Ad(adId, keywords, adLink, adImage);
			} catch (IOException e) {
				// Clearing the mark here, together with startImageLoad dropping the waiting view,
				// lets a later request try again.
				pendingRequests.remove(keywords);
			} catch (JSONException e) {
				pendingRequests.remove(keywords);
			}
			return null;
        }
		
        protected void onPostExecute(Ad result) {
            startImageLoad(result);
        }
        
        protected void startImageLoad(Ad ad) {
        	if (ad == null) {
        		pendingViews.remove(keywords);
        		return;
        	}
        	
        	new LoadImageTask().execute(ad);
        }
    }
}
