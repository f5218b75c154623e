package gr.quavevan.android.AthensBook;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.traffic.TrafficDatabaseHelper;
import gr.quavevan.android.geoads.AdLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * The application: the user's location (live from the location providers, or a fixed point
 * chosen in the main menu), handed to NetworkManager with every change, and the start-up of the
 * services that nothing else starts.
 */
public class AthensBook extends Application implements LocationListener {

	private static final long TWO_MINUTES = 2 * 60 * 1000;

	private LocationManager locationManager;
	private LocationListener extraListener;
	private Location bestLocation = null;
	private Location fixedLocation = null;
	private boolean updating = false;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		NetworkManager service = NetworkManager.getInstance(this);
		AnalyticsManager.getInstance().setContext(this);
		AnalyticsManager.getInstance().attach(service);
		AdLoader.init(this);
		seedTrafficSegments();
	}

	/** Creates traffic.sqlite with the shipped segments, once. */
	private void seedTrafficSegments() {
		if (getDatabasePath("traffic.sqlite").exists()) {
			return;
		}
		try {
			InputStream in = getAssets().open("traffic_segments.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			UiUtils.copyStream(in, out);
			in.close();
			new TrafficDatabaseHelper("traffic.sqlite", this, new JSONArray(out.toString("UTF-8"))).getWritableDatabase().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True until the main menu has been reached once; kept across starts. */
	public boolean isFirstStart() {
		return getSharedPreferences("gr.quavevan.android.AthensBook", MODE_PRIVATE).getBoolean("needsDbCopy", true);
	}

	public void setFirstStart(boolean firstStart) {
		getSharedPreferences("gr.quavevan.android.AthensBook", MODE_PRIVATE).edit().putBoolean("needsDbCopy", firstStart).commit();
	}

	/** True while the live location is used, false while a fixed point is. */
	public boolean usesLiveLocation() {
		return fixedLocation == null;
	}

	/** Back to the live location. */
	public void useLiveLocation() {
		fixedLocation = null;
		NetworkManager.getInstance(this).updateLocation(bestLocation);
	}

	/** Uses the given point instead of the live location until useLiveLocation. */
	public void setFixedLocation(float lat, float lng) {
		fixedLocation = new Location("fixed");
		fixedLocation.setLatitude(lat);
		fixedLocation.setLongitude(lng);
		fixedLocation.setTime(System.currentTimeMillis());
		NetworkManager.getInstance(this).updateLocation(fixedLocation);
	}

	/** Starts the location updates from every enabled provider; listener also hears of each fix. */
	public void startLocationUpdates(LocationListener listener) {
		if (listener != null) {
			extraListener = listener;
		}
		if (updating || locationManager == null) {
			return;
		}
		try {
			for (String provider : locationManager.getProviders(true)) {
				onLocationChanged(locationManager.getLastKnownLocation(provider));
				locationManager.requestLocationUpdates(provider, 30000, 20, this, Looper.getMainLooper());
			}
			updating = true;
		} catch (SecurityException e) {
			// not permitted yet: the main menu asks for it
		}
	}

	public void stopLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		updating = false;
	}

	public void onActivityPaused() {
		stopLocationUpdates();
	}

	public boolean hasLocationProvider() {
		return locationManager != null && !locationManager.getProviders(true).isEmpty();
	}

	/** The best live fix, or null. */
	public Location getBestLocation() {
		return bestLocation;
	}

	/** "GPS" when the best fix came from GPS, else the provider's name in capitals, or null. */
	public String getProviderName() {
		return bestLocation == null ? null : bestLocation.getProvider().toUpperCase(java.util.Locale.US);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null || !isBetterLocation(location)) {
			return;
		}
		bestLocation = location;
		if (usesLiveLocation()) {
			NetworkManager.getInstance(this).updateLocation(location);
		}
		if (extraListener != null) {
			extraListener.onLocationChanged(location);
		}
	}

	/** A newer fix wins unless it is much less accurate; one more than two minutes newer always wins. */
	private boolean isBetterLocation(Location location) {
		if (bestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - bestLocation.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		}
		if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		float accuracyDelta = location.getAccuracy() - bestLocation.getAccuracy();
		return accuracyDelta <= 0 || (timeDelta > 0 && accuracyDelta <= 200);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
