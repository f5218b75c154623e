/*
 * Builds the ad server URLs for ad requests and click events. The constructor turns the location
 * into text and stores every input in an AdParams holder. buildUrl joins these values into
 * slash-separated path segments, adding the device model and an advertising id looked up at build
 * time.
 */
package gr.quavevan.android.geoads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Locale;

public class AdUrlBuilder {
	private Context context;
	private AdParams params;
	private Location location;
	
	class AdParams {
		private ArrayList<String> keywords = null;
		private String latitude = null;
		private String longitude = null;
		private String adZone = null;
		private int versionCode = 0;
		private int screenHeight = 0;
		private int screenWidth = 0;
		private int connectionType = 0;
		private String deviceId = null;
	}
	
	public AdUrlBuilder(Context context, ArrayList<String> keywords, Location location, String zone, int versionCode, int screenWidth, int screenHeight, int connectionType, String deviceId) {
		this.context = context;
		this.params = new AdParams();
		
		this.location = location;
		if (this.location != null) {
			// Uses two decimals in Locale.US so the separator is always a dot: 37.98372 becomes
			// "37.98". Without a location, both values are "0".
			params.latitude = String.format(Locale.US, "%.2f", this.location.getLatitude());
			params.longitude = String.format(Locale.US, "%.2f", this.location.getLongitude());
		} else {
			params.latitude = "0";
			params.longitude = "0";
		}
		params.keywords = keywords;
		params.adZone = zone;
		params.versionCode = versionCode;
		params.screenWidth = screenWidth;
		params.screenHeight = screenHeight;
		params.connectionType = connectionType;
		params.deviceId = deviceId;
	}

	public String buildUrl(boolean isEvent) {
		// The path is appended directly, so the base URL has to end with a slash.
		String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("adServerUrl", context.getString(R.string.ad_server_url));
		// Event URLs put adZone right after the path, while ad requests put it after latitude and
		// longitude.
		String path = isEvent ? "servepromo/registerClick/3" : "servepromo/getMeta/3";
		
		// Build the keywords part of the query
		String poiKeywordString = "";
		// Keywords are URL-encoded and joined as /first+second, so ["cafe","bar"] gives
		// "/cafe+bar". A null list gives "/0", and an empty list adds nothing.
		if (params.keywords == null) {
			// Special case for default ad
			poiKeywordString = "/0";
		} else {
			int keywordCount = 0;
			for (String k : params.keywords) {
				poiKeywordString += keywordCount++ == 0 ? "/" + Uri.encode(k) : "+" + Uri.encode(k);
			}
		}
		
		// URL encode the device model
		String model = Uri.encode(Build.MODEL);
		
		AdvertisingIdClient.Info adInfo = getAdvertisingIdInfo();
		
		String advertisingId = null;
		boolean isLatEnabled = false;
		
		// Without an id, the URL ends in the text null and the tracking flag is sent as 0.
		if (adInfo != null) {
			advertisingId = adInfo.getId();
			isLatEnabled = adInfo.isLimitAdTrackingEnabled();
		}
		
		// Build the URL
		return serverUrl + path + (isEvent ? 
				"/" + params.adZone + poiKeywordString + "/" + params.latitude + "/" + params.longitude + "/" + params.versionCode + "/" + params.screenWidth + "/" + params.screenHeight + "/" + "Android/" + model + "/" + model + "/" + params.connectionType + "/" + (isLatEnabled ? 1 : 0) + "/" + params.deviceId + "/" + advertisingId :
				poiKeywordString + "/" + params.latitude + "/" + params.longitude + "/" + params.adZone + "/" + params.versionCode + "/" + params.screenWidth + "/" + params.screenHeight + "/" +"Android/" + model + "/" + model + "/" + params.connectionType + "/" + (isLatEnabled ? 1 : 0) + "/" + params.deviceId+ "/" + advertisingId);
	}
	
	/**
	 * Returns null on any failure, including a call made on the main thread, which
	 * AdvertisingIdClient rejects.
	 */
	private AdvertisingIdClient.Info getAdvertisingIdInfo() {
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
        	// The advertising id is optional
        }
        return info;
    }
}
