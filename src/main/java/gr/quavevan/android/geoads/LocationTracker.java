/*
 * Keeps one process-wide location listener and remembers the best fix it has seen, which callers
 * read through getLastLocation. startLocationUpdates registers for GPS and network updates,
 * falling back to passive if network is refused, and updatesRequested keeps it from registering
 * twice. onLocationChanged stops all updates after a fix under 800 m that has a nonzero accuracy.
 * It keeps a new fix only if isBetterLocation ranks it above the stored one, judging first by age
 * and then by accuracy and provider.
 */
package gr.quavevan.android.geoads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class LocationTracker implements LocationListener {

	/**
	 * Static, and set by the first getInstance call, so every later call uses that same context.
	 */
	private static Context appContext = null;
	/**
	 * True while a registration is in place. It is reset only when no provider could be
	 * registered.
	 */
	private boolean updatesRequested = false;
	private boolean noProviderAvailable;
	private Location lastLocation = null;
	/**
	 * Created on the thread that builds the instance, so that thread needs a Looper.
	 */
	private final Handler handler = new Handler();
	private LocationManager locationManager;
	private String bestProvider;

	private static LocationTracker instance;

	/**
	 * Process-wide singleton. The first context's application context is kept and later ones are
	 * ignored; updates start only if both location permissions are granted when the instance is created.
	 */
	public static LocationTracker getInstance(Context context) {

		// The application context is stored so the static field never holds an Activity alive.
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}

		if (instance == null) {

			instance = new LocationTracker();

			Log.d("GEO|ADS", "Creating new GALocationMgr instance.");

			// Without both permissions no updates start and getLastLocation stays null. Because
			// the instance already exists, later getInstance calls do not retry, but a direct
			// startLocationUpdates call can.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				instance.startLocationUpdates();
			}
		}

		return instance;
	}

	@Override
	public void onLocationChanged(Location location) {

		/**
		 * Check for valid location (accuracy < 800m)
		 */

		if (location.getAccuracy() < 800) {

			// An accuracy of 0.0 means the fix reports none. Such fixes can still be stored but do
			// not stop updates.
			if (location.getAccuracy() != 0.0) {

				try {

					// updatesRequested stays true after this, so later startLocationUpdates calls
					// return without registering.
					locationManager.removeUpdates(this);

				} catch (IllegalArgumentException iae) {
				}
			}

			if (isBetterLocation(location, lastLocation)) {
				lastLocation = location;
			}

		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		Log.d("GEO|ADS", "onProviderDisabled called: " + provider);
		startLocationUpdates();

	}

	@Override
	public void onProviderEnabled(String provider) {

		Log.d("GEO|ADS", "onProviderEnabledCalled: " + provider);
		startLocationUpdates();

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		/**
		 * Not implemented
		 */
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {

		if (currentBestLocation != null) {

			// Trace: a fix 3 minutes newer wins outright. A fix 30 s newer with accuracy 150 m
			// against 100 m gives a delta of 50. That fix is less accurate but not by more than
			// 200 m, so it wins only if both come from the same provider.
			long timeDelta = location.getTime()
					- currentBestLocation.getTime();
			final int TWO_MINUTES = 1000 * 60 * 2;
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {

				return true;

			} else if (isSignificantlyOlder) {

				return false;
			}

			// The difference is truncated to an int, so 100.7 against 100.2 gives 0 and counts as
			// equally accurate.
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());

			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			String provider = location.getProvider();

			boolean isFromSameProvider = isSameProvider(provider,
					currentBestLocation.getProvider());

			if (isMoreAccurate) {

				return true;

			} else if (isNewer && !isLessAccurate) {

				return true;

			} else if (isNewer && !isSignificantlyLessAccurate
					&& isFromSameProvider) {

				return true;
			}

		} else {

			return true;
		}

		return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {

		// Two null providers count as the same provider.
		if (provider1 == null) {

			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	/**
	 * Returns true when no provider could be used. It returns false when updates were registered
	 * or had already been requested.
	 */
	public boolean startLocationUpdates() {

		Log.d("GEO|ADS", "Checking for location services...");

		if (updatesRequested) {

			return false;
		}

		updatesRequested = true;

		/**
		 * Assume a location provider is available until we know otherwise
		 */

		noProviderAvailable = false;

		locationManager = (LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		criteria.setCostAllowed(true);

		// Passing true limits the choice to enabled providers. A null result means none is
		// enabled, and updatesRequested is cleared so a later call can try again.
		bestProvider = locationManager.getBestProvider(criteria, true);

		Log.d("GEO|ADS", "Best Provider: " + bestProvider);

		if (bestProvider == null) {

			noProviderAvailable = true;

			Log.e("GEO|ADS", "No Location provider available!");

			updatesRequested = false;

		} else {

			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				// GPS is registered only when it is enabled, with updates at most every 4 s and
				// after 50 m of movement.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 4000, 50.0f, this);
			}

			try {

				// Network updates can come every 1 s. If the network provider is rejected, the
				// passive provider is tried, and if that is rejected too the request is abandoned.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 50.0f, this);

			} catch (IllegalArgumentException iae) {

				try {

					locationManager.requestLocationUpdates(
							LocationManager.PASSIVE_PROVIDER, 1000, 50.0f, this);

				} catch (IllegalArgumentException iae2) {

					noProviderAvailable = true;
					updatesRequested = false;

				}
			}

			handler.postDelayed(new Runnable() {

				public void run() {
				}
			}, 15000);
		}

		return noProviderAvailable;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

}
