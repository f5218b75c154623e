/*
 * Application subclass the tests run under. Before AthensBook.onCreate it sets static fields of
 * the app and ad classes back to fresh values by reflection, and points the API, analytics and ad
 * URLs at ApiServer. That order matters: super.onCreate and everything after it see empty
 * singletons and the server's URLs. server() starts the server lazily and keeps it in a static
 * field, so all tests in one JVM share it.
 */
package gr.quavevan.android.AthensBook;

import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import stubserver.ApiServer;

/**
 * The application as the tests run it: the singletons of an earlier test are dropped, and the API,
 * analytics and ad settings point at the server stand-in, started once on a free port of this machine.
 */
public class TestApp extends AthensBook {

	private static ApiServer server;

	/**
	 * Synchronized, so two callers racing on the first call cannot start two servers.
	 */
	public static synchronized ApiServer server() {
		if (server == null) {
			try {
				// Port 0 binds a free port. baseUrl() then carries the real port.
				server = ApiServer.start(0);
			} catch (java.io.IOException e) {
				// Wrapped in an unchecked exception so that callers, onCreate among them, need not
				// declare IOException.
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	@Override
	public void onCreate() {
		// The singletons and caches are set back before the app starts, so no state from an
		// earlier test reaches this one.
		reset("gr.quavevan.android.AthensBook.network.NetworkManager", "instance", null);
		reset("gr.quavevan.android.AthensBook.network.NetworkManager", "unviewedCount", null);
		reset("gr.quavevan.android.AthensBook.network.NetworkManager", "alreadyTreated", false);
		reset("gr.quavevan.android.AthensBook.network.AnalyticsManager", "instance", null);
		reset("gr.quavevan.android.AthensBook.lists.ListsDatabase", "instance", null);
		reset("gr.quavevan.android.geoads.AdLoader", "context", null);
		// Collection fields get new empty instances instead of null. pendingRequests again gets a
		// synchronized list.
		reset("gr.quavevan.android.geoads.AdLoader", "adCache", new java.util.HashMap<Object, Object>());
		reset("gr.quavevan.android.geoads.AdLoader", "pendingViews", new java.util.HashMap<Object, Object>());
		reset("gr.quavevan.android.geoads.AdLoader", "pendingRequests", java.util.Collections.synchronizedList(new java.util.ArrayList<Object>()));
		reset("gr.quavevan.android.geoads.LocationTracker", "instance", null);
		reset("gr.quavevan.android.geoads.LocationTracker", "appContext", null);
		reset("gr.quavevan.android.geoads.HttpHelper", "appContext", null);
		// commit() writes synchronously, so the URLs are stored before super.onCreate reads
		// settings. The two ad URLs end in a slash.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("apiBaseUrl", server().baseUrl())
				.putString("analyticsBaseUrl", server().baseUrl()).putString("adServerUrl", server().baseUrl() + "/")
				.putString("adMediaUrl", server().baseUrl() + "/").commit();
		super.onCreate();
	}

	/**
	 * Sets a static field by name, so the target is null and setAccessible allows private fields.
	 * A missing class or field fails at once with its name, instead of leaving old state in place.
	 */
	static void reset(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}
}
