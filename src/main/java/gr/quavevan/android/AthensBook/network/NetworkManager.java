package gr.quavevan.android.AthensBook.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.SplashActivity;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.branding.AssetDownloader;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.branding.BrandingLoader;
import gr.quavevan.android.AthensBook.lists.ListSync;
import gr.quavevan.android.AthensBook.spotlight.ImageLoader;
import gr.quavevan.android.AthensBook.traffic.TrafficUpdater;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one service: the session with the API server, the request queues, the current POI
 * list, the branding map, the image caches and the events sent to the screens. Events reach
 * the listeners on the main thread, under the literal names they compare with ==.
 */
public class NetworkManager implements AppService {

	/** Unviewed spotlight videos, as last broadcast; null until known. */
	public static Integer unviewedCount = null;
	/** The user already subscribed to the treats newsletter; kept in the app's preferences across starts. */
	public static boolean alreadyTreated = false;

	private static NetworkManager instance = null;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<Integer, ExecutorService> queues = new HashMap<Integer, ExecutorService>();
	private final Set<StartupListener> listeners = Collections.newSetFromMap(new WeakHashMap<StartupListener, Boolean>());
	private final ArrayList<Runnable> heldRequests = new ArrayList<Runnable>();

	private final ImageLoader spotlightImages;
	private final AssetDownloader brandingAssets;
	private HashMap<Integer, BrandedSection> brandedSections = new HashMap<Integer, BrandedSection>();

	private volatile String sessionId = null;
	private volatile long sessionRenewedAt = 0;
	private String accountEmail = null;
	private String accountToken = null;
	private volatile Location location = null;
	private String poiListJson = null;
	private String trafficMessage = null;
	private boolean brandingLoaded = false;
	private boolean syncIdle = true;
	private boolean startupPassed = false;

	/** The POI request waiting for a location fix, and the search that a new one cancels. */
	private PoiQuery pendingPoi = null;
	private Object pendingSearch = null;
	private BroadcastReceiver networkWaiter = null;

	private NetworkManager(Context ctx) {
		context = ctx.getApplicationContext();
		alreadyTreated = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).getBoolean("alreadyTreated", false);
		spotlightImages = new ImageLoader(context, "spotlight", 20L * 1024 * 1024, 7L * 24 * 3600 * 1000);
		brandingAssets = new AssetDownloader(context, "branding", 10L * 1024 * 1024, 30L * 24 * 3600 * 1000);
		LocalBroadcastManager.getInstance(context).registerReceiver(new UnreadCountReceiver(), new IntentFilter("unviewed-spotlight-videos"));
	}

	/**
	 * The one instance. A null context returns the instance made before (or null if none was).
	 */
	public static synchronized NetworkManager getInstance(Context ctx) {
		if (instance == null && ctx != null) {
			instance = new NetworkManager(ctx);
		}
		return instance;
	}

	/** The API base address: the "apiBaseUrl" setting, else the default in the resources. */
	public String getBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("apiBaseUrl", context.getString(R.string.api_base_url));
	}

	/*
	 * Requests
	 */

	@Override
	public void enqueueRequest(int requestType, final ApiRequest request) {
		ExecutorService queue;
		synchronized (queues) {
			queue = queues.get(requestType);
			if (queue == null) {
				queue = Executors.newSingleThreadExecutor();
				queues.put(requestType, queue);
			}
		}
		queue.execute(new Runnable() {
			@Override
			public void run() {
				// A timed request made before the session was renewed is rebuilt with the new id.
				if (request.isTimed() && request.getTimestamp() < sessionRenewedAt) {
					request.setTimestamp(System.currentTimeMillis());
				}
				Object body = execute(request);
				// An unknown session is renewed once and a timed request sent again with the new id.
				if (request.isTimed() && "-42".equals(body) && renewSession()) {
					request.setTimestamp(System.currentTimeMillis());
					body = execute(request);
				}
				request.putExtra("responseBody", body);
				if (request.getPrimaryCallback() != null) {
					request.getPrimaryCallback().run();
				}
				if (request.getSecondaryCallback() != null) {
					mainHandler.post(request.getSecondaryCallback());
				}
			}
		});
	}

	/**
	 * Runs one request at once on the calling thread. A relative url goes to the API base, an
	 * absolute one as it is. Returns the body as a String or byte[] by
	 * the request's response type, or null on any failure.
	 */
	Object execute(ApiRequest request) {
		String url = request.getUrl();
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = getBaseUrl() + url;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("User-Agent", getDeviceName());
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (request.getMethod() == HttpMethod.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write((request.getBody() == null ? "" : request.getBody()).getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			byte[] bytes = IOUtils.toByteArray(in);
			in.close();
			return request.getResponseType() == ResponseType.BYTE ? bytes : new String(bytes, "UTF-8");
		} catch (Exception e) {
			Log.w("AthensBook", "Request failed: " + url + " " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A plain String request whose reply goes to the callback on the main thread. */
	private void call(int queue, final String url, final String postBody, final Reply reply) {
		RequestCallback done = new RequestCallback() {
			@Override
			public void run() {
				reply.onReply((String) getValue("responseBody"));
			}
		};
		enqueueRequest(queue, new ApiRequest(null, url, false, false, postBody == null ? HttpMethod.GET : HttpMethod.POST,
				ResponseType.STRING, postBody, null, null, done) {
			@Override
			public void onRefresh() {
			}
		});
	}

	private interface Reply {
		void onReply(String body);
	}

	/** A POST with a JSON body holding the session id and the given pairs, whose reply is not read. */
	private void post(String path, Object... pairs) {
		call(5, path, jsonBody(pairs), new Reply() {
			@Override
			public void onReply(String body) {
			}
		});
	}

	private String jsonBody(Object... pairs) {
		JSONObject body = new JSONObject();
		try {
			body.put("sessionId", sessionId);
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				body.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			// keys are never null
		}
		return body.toString();
	}

	private void send(final StartupListener listener, final String event, final Object param) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStartupEvent(event, param);
			}
		});
	}

	private void sendToAll(String event, Object param) {
		ArrayList<StartupListener> all;
		synchronized (listeners) {
			all = new ArrayList<StartupListener>(listeners);
		}
		for (StartupListener listener : all) {
			send(listener, event, param);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}

	/*
	 * Start: network, version check, sign-in, branding
	 */

	@Override
	public void registerCallback(StartupListener callback) {
		boolean added;
		synchronized (listeners) {
			added = listeners.add(callback);
		}
		// A listener that arrives before there is a session drives the start chain, and so does
		// each launch of the splash, which the app's process may outlive.
		boolean launch = callback instanceof SplashActivity;
		if (launch) {
			synchronized (this) {
				startupPassed = false;
			}
		}
		if (added && (sessionId == null || launch)) {
			send(callback, "gotNet", Boolean.valueOf(hasNetwork()));
		}
	}

	@Override
	public void unregisterCallback(StartupListener callback) {
		removeListener(callback);
	}

	@Override
	public void removeListener(StartupListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void attachListener(StartupListener listener) {
		registerCallback(listener);
	}

	private boolean hasNetwork() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Sends "gotNet" true to the listener once the device is connected. */
	public void waitForNetwork(final StartupListener listener) {
		if (hasNetwork()) {
			send(listener, "gotNet", Boolean.TRUE);
			return;
		}
		if (networkWaiter != null) {
			context.unregisterReceiver(networkWaiter);
		}
		networkWaiter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (hasNetwork()) {
					context.unregisterReceiver(this);
					networkWaiter = null;
					listener.onStartupEvent("gotNet", Boolean.TRUE);
				}
			}
		};
		context.registerReceiver(networkWaiter, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void checkVersion(final StartupListener listener, int versionCode) {
		call(1, "/clientauth/versionCheck/android/" + versionCode, null, new Reply() {
			@Override
			public void onReply(String body) {
				listener.onStartupEvent("versionCheck", body);
			}
		});
	}

	@Override
	public void startAppUpdate(int currentVersion, int latestVersion, String url) {
		new AppUpdater(context, this, currentVersion, latestVersion, url).execute(new Void[0]);
	}

	@Override
	public void signInWithAccount(com.google.android.gms.auth.api.signin.GoogleSignInResult account, StartupListener callback) {
		accountEmail = account.getSignInAccount() == null ? null : account.getSignInAccount().getEmail();
		accountToken = account.getSignInAccount() == null ? null : account.getSignInAccount().getIdToken();
		signIn(callback);
	}

	@Override
	public void signInWithoutAccount(StartupListener callback) {
		accountEmail = null;
		accountToken = null;
		signIn(callback);
	}

	/** Logs in, then loads the branding; the callback hears of both. */
	private void signIn(final StartupListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (login()) {
					send(callback, "userLoginSuccess", null);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							loadBranding(callback);
						}
					});
				} else {
					send(callback, "userLoginBadCredentials", null);
				}
			}
		}).start();
	}

	/** One login request on the calling thread; true when the server gave a session. */
	private synchronized boolean login() {
		String body = (String) execute(new ApiRequest(null, "/clientauth/login", false, false, HttpMethod.POST, ResponseType.STRING,
				jsonBody("deviceId", getDeviceId(), "email", accountEmail == null ? JSONObject.NULL : accountEmail,
						"idToken", accountToken == null ? JSONObject.NULL : accountToken), null, null, null) {
			@Override
			public void onRefresh() {
			}
		});
		try {
			JSONObject reply = new JSONObject(body);
			if (reply.has("sessionId")) {
				sessionId = reply.getString("sessionId");
				AnalyticsManager.getInstance().setSessionId(sessionId);
				AnalyticsManager.getInstance().onSessionStart();
				return true;
			}
		} catch (Exception e) {
			// no session
		}
		return false;
	}

	/** Renews the session after the server refused it; true when a new one was given. */
	private boolean renewSession() {
		sessionRenewedAt = System.currentTimeMillis();
		if (login()) {
			return true;
		}
		sessionId = null;
		return false;
	}

	private String getDeviceId() {
		SharedPreferences prefs = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	@Override
	public void loadBranding(StartupListener listener) {
		BrandingLoader.loadBranding(context, this, listener);
	}

	/** True once the session exists and the branding load has ended. */
	public boolean isReady() {
		return sessionId != null && brandingLoaded;
	}

	@Override
	public synchronized boolean tryPassStartup() {
		// Lets the start go on once a launch, when its chain is complete.
		if (!startupPassed && isReady()) {
			startupPassed = true;
			return true;
		}
		return false;
	}

	@Override
	public void renewSessionAndNotify() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendToAll(renewSession() ? "userLoginSuccess" : "userLoginBadCredentials", null);
			}
		}).start();
	}

	@Override
	public void cancelPoiRequest() {
		synchronized (this) {
			pendingPoi = null;
		}
	}

	/** Sends the requests held while there was no session. */
	@Override
	public void resumeRequests() {
		ArrayList<Runnable> held;
		synchronized (heldRequests) {
			held = new ArrayList<Runnable>(heldRequests);
			heldRequests.clear();
		}
		for (Runnable request : held) {
			request.run();
		}
	}

	/*
	 * Places, spotlight, search
	 */

	/** A POI list (poiType) or the spotlight videos (poiType 668), sent once there is a session and a fix. */
	private class PoiQuery implements Runnable {
		final StartupListener listener;
		final int poiType;

		PoiQuery(StartupListener listener, int poiType) {
			this.listener = listener;
			this.poiType = poiType;
		}

		@Override
		public void run() {
			int lang = SBPrefs.getSelectedPoiLang(context);
			String url;
			if (poiType == 668) {
				url = String.format(Locale.US, "/spotlight/videos/%s/%d", sessionId, lang);
			} else {
				url = String.format(Locale.US, "/poi/nearby/%s/%d/%f/%f/%d", sessionId, poiType, location.getLatitude(), location.getLongitude(), lang);
			}
			call(2, url, null, new Reply() {
				@Override
				public void onReply(String body) {
					synchronized (NetworkManager.this) {
						if (pendingPoi != PoiQuery.this) {
							return;		// cancelled or replaced
						}
						pendingPoi = null;
					}
					if (body == null) {
						body = "error";
					} else if (!body.equals("-42") && !body.equals("false")) {
						setPoiListJson(body);
					}
					listener.onStartupEvent("poidata", body);
				}
			});
		}
	}

	/** The POI list of a category around the current or chosen location, or the spotlight videos (668). */
	@Override
	public void loadPois(int poiType, StartupListener listener) {
		startPoiQuery(new PoiQuery(listener, poiType));
	}

	@Override
	public void detachListener(StartupListener listener) {
		removeListener(listener);
	}

	private void startPoiQuery(final PoiQuery query) {
		if (sessionId == null) {
			synchronized (heldRequests) {
				heldRequests.add(new Runnable() {
					@Override
					public void run() {
						startPoiQuery(query);
					}
				});
			}
			return;
		}
		boolean waitForFix;
		synchronized (this) {
			pendingPoi = query;
			waitForFix = query.poiType != 668 && location == null;
		}
		if (!waitForFix) {
			query.run();
		} else if (!((AthensBook) context).hasLocationProvider()) {
			synchronized (this) {
				pendingPoi = null;
			}
			send(query.listener, "poidata", "-1");
		}
		// else it runs from updateLocation when the first fix arrives
	}

	@Override
	public void updateLocation(Location loc) {
		PoiQuery waiting;
		synchronized (this) {
			boolean first = location == null;
			location = loc;
			waiting = (first && loc != null) ? pendingPoi : null;
		}
		if (waiting != null) {
			mainHandler.post(waiting);
		}
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public synchronized void setPoiListJson(String json) {
		poiListJson = json;
	}

	@Override
	public synchronized String getPoiListJson() {
		return poiListJson;
	}

	@Override
	public void searchPois(final StartupListener listener, String keyword) {
		final Object search = new Object();
		pendingSearch = search;
		Location loc = location;
		String url = String.format(Locale.US, "/poi/search/%s/%s/%f/%f/%d", sessionId, encode(keyword),
				loc == null ? 0.0 : loc.getLatitude(), loc == null ? 0.0 : loc.getLongitude(), SBPrefs.getSelectedPoiLang(context));
		call(4, url, null, new Reply() {
			@Override
			public void onReply(String body) {
				if (pendingSearch == search) {
					listener.onStartupEvent("searchresults", body == null ? "error" : body);
				}
			}
		});
	}

	@Override
	public void loadByNameAndType(StartupListener listener, String name, String type) {
		searchPois(listener, name);
	}

	@Override
	public void loadByNameTypeAndKey(StartupListener listener, String name, String type, String key) {
		searchPois(listener, name);
	}

	/** Code 21 cancels the pending search. */
	@Override
	public void cancelRequest(Context ctx, int code) {
		if (code == 21) {
			pendingSearch = null;
		}
	}

	@Override
	public void reportPoiProblem(int poiType, int poiId) {
		post("/poi/report", "poiType", poiType, "poiId", poiId);
	}

	/*
	 * Details, reviews, ratings, tips
	 */

	@Override
	public void loadPoiData(final StartupListener listener, int dataKind, Integer... ids) {
		String url;
		if (dataKind == 0) {
			url = String.format(Locale.US, "/poi/details/%s/%d/%d/%d", sessionId, ids[0], ids[1], SBPrefs.getSelectedPoiLang(context));
		} else if (dataKind == 1) {
			url = String.format(Locale.US, "/poi/reviews/%s/%d/%d/%d", sessionId, ids[0], ids[1], ids.length > 2 ? ids[2] : 0);
		} else {
			url = String.format(Locale.US, "/poi/review/%s/%d", sessionId, ids[0]);
		}
		call(6, url, null, new Reply() {
			@Override
			public void onReply(String body) {
				listener.onStartupEvent("jsonpoidata", body);
			}
		});
	}

	/** The ids of the tips the user liked, as "favourites". */
	@Override
	public void loadLikedTips(final StartupListener listener, int poiType) {
		call(6, String.format(Locale.US, "/poi/likedTips/%s/%d", sessionId, poiType), null, new Reply() {
			@Override
			public void onReply(String body) {
				ArrayList<Integer> ids = null;
				try {
					JSONArray array = new JSONArray(body);
					ids = new ArrayList<Integer>();
					for (int i = 0; i < array.length(); i++) {
						ids.add(array.getInt(i));
					}
				} catch (Exception e) {
					ids = null;
				}
				listener.onStartupEvent("favourites", ids);
			}
		});
	}

	@Override
	public void unloadByName(StartupListener listener, String caller) {
		removeListener(listener);
	}

	/** Ratings: poiType, poiId and the four values. */
	@Override
	public void submitRatings(Object... args) {
		post("/poi/rate", "poiType", args[0], "poiId", args[1], "ratings", new JSONArray(java.util.Arrays.asList(args).subList(2, args.length)));
	}

	@Override
	public void logDebugValues(Object... args) {
		Log.d("AthensBook", java.util.Arrays.toString(args));
	}

	/** Like (1) or unlike (0) a review (kind 0) or a tip (kind 1). */
	@Override
	public void sendLikeStatus(int kind, Integer... values) {
		post("/poi/like", "kind", kind, "id", values[0], "status", values[1]);
	}

	@Override
	public void submitTipMessage(int poiType, int poiId, String tip) {
		post("/poi/tip", "poiType", poiType, "poiId", poiId, "tip", tip);
	}

	@Override
	public void unsubscribe(StartupListener subscriber) {
		removeListener(subscriber);
	}

	/** Whether the user has a tip display name, as "getTipDisplayedName". */
	@Override
	public void getTipDisplayedName(final StartupListener listener) {
		call(6, "/social/getDisplayName/" + sessionId, null, new Reply() {
			@Override
			public void onReply(String body) {
				boolean hasName = false;
				try {
					hasName = !new JSONObject(body).isNull("displayName");
				} catch (Exception e) {
					// no name known
				}
				if (listener != null) {
					listener.onStartupEvent("getTipDisplayedName", hasName);
				}
			}
		});
	}

	@Override
	public void removeListenerByName(StartupListener listener, String name) {
		removeListener(listener);
	}

	/** Sets the tip display name; "setTipDisplayedName" says "success" or "fail". */
	@Override
	public void setTipDisplayedName(final StartupListener listener, String name) {
		call(6, "/social/setDisplayName", jsonBody("name", name), new Reply() {
			@Override
			public void onReply(String body) {
				String status = "error";
				try {
					status = new JSONObject(body).getString("status");
				} catch (Exception e) {
					// stays "error"
				}
				listener.onStartupEvent("setTipDisplayedName", status);
			}
		});
	}

	/** Subscribes the e-mail to the treats newsletter. */
	@Override
	public void subscribeToTreats(String email) {
		alreadyTreated = true;
		context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit().putBoolean("alreadyTreated", true).commit();
		post("/clientauth/subscribeTreats", "email", email);
	}

	@Override
	public void removeKey(String key) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
	}

	/*
	 * Spotlight count, lists, traffic
	 */

	/** Fetches the count of unviewed spotlight videos and broadcasts it. */
	@Override
	public void refreshUnviewedCount() {
		call(6, "/spotlight/unviewed/" + sessionId, null, new Reply() {
			@Override
			public void onReply(String body) {
				try {
					Intent broadcast = new Intent("unviewed-spotlight-videos");
					broadcast.putExtra("unviewedCount", new JSONObject(body).getInt("unviewedCount"));
					LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
				} catch (Exception e) {
					// count stays unknown
				}
			}
		});
	}

	/** Syncs the user's lists and bookmarks with the server. */
	@Override
	public void syncLists() {
		ListSync.syncBookmarks(context, this);
	}

	@Override
	public void updateTraffic(StartupListener listener) {
		TrafficUpdater.updateTraffic(listener, context, this, "traffic.sqlite");
	}

	@Override
	public synchronized void setTrafficMessage(String message) {
		trafficMessage = message;
	}

	@Override
	public synchronized String getTrafficMessage() {
		return trafficMessage;
	}

	@Override
	public void scheduleTask(int viewId, final StartupListener task) {
		send(task, "scheduledTask", Integer.valueOf(viewId));
	}

	/*
	 * State
	 */

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** On Wi-Fi. */
	@Override
	public boolean isOnWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** On a mobile data connection. */
	@Override
	public boolean isOnMobileData() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** False while a lists sync runs. */
	@Override
	public synchronized boolean isListSyncIdle() {
		return syncIdle;
	}

	@Override
	public synchronized void setListSyncIdle(boolean idle) {
		syncIdle = idle;
	}

	/** False while the branding loads. */
	@Override
	public synchronized void setBrandingLoaded(boolean loaded) {
		brandingLoaded = loaded;
	}

	@Override
	public void setLanguage(String language) {
		// The places' language id, as the settings screen stores it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedPoiLang", language).commit();
	}

	@Override
	public ImageLoader getSpotlightImages() {
		return spotlightImages;
	}

	@Override
	public ImageLoader getSpotlightDetails() {
		return spotlightImages;
	}

	@Override
	public AssetDownloader getBrandingAssets() {
		return brandingAssets;
	}

	@Override
	public synchronized HashMap<Integer, BrandedSection> getBrandedSections() {
		return brandedSections;
	}

	@Override
	public synchronized void setBrandedSections(HashMap<Integer, BrandedSection> sections) {
		brandedSections = sections == null ? new HashMap<Integer, BrandedSection>() : sections;
	}

	/** Events sent to the service itself go on to every registered listener. */
	@Override
	public void onStartupEvent(String event, Object param) {
		sendToAll(event, param);
	}
}
