package gr.quavevan.android.AthensBook.network;

import android.content.Context;
import android.location.Location;

import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.branding.AssetDownloader;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.spotlight.ImageLoader;

import java.util.HashMap;

/**
 * Interface to the application logic service.
 */
public interface AppService extends StartupListener {

    void reportPoiProblem(int poiType, int poiId);
    void startAppUpdate(int currentVersion, int latestVersion, String url);
	void checkVersion(StartupListener listener, int versionCode);
	void loadPoiData(StartupListener listener, int dataKind, Integer... ids);
	void searchPois(StartupListener listener, String keyword);
	void loadByNameAndType(StartupListener listener, String name, String type);
	void loadByNameTypeAndKey(StartupListener listener, String name, String type, String key);
	void removeKey(String key);
	void subscribeToTreats(String email);
	void setPoiListJson(String json);
	String getTrafficMessage();
	void setBrandedSections(HashMap<Integer, BrandedSection> sections);
	void loadLikedTips(StartupListener listener, int poiType);
	void unloadByName(StartupListener listener, String caller);

	
	/**
	 * Fetches the count of unviewed spotlight videos and broadcasts it.
	 */
	void refreshUnviewedCount();

	
	/**
	 * Syncs the user's lists and bookmarks with the server.
	 */
	void syncLists();

	
	/**
	 * Sends the requests held while there was no session.
	 */
	void resumeRequests();

	
	/**
	 * Renews the session and tells every registered listener whether it worked.
	 */
	void renewSessionAndNotify();
	
	
	/**
	 * Cancels the pending POI request, so that no late reply arrives.
	 */
	void cancelPoiRequest();	
	
	
	/**
	 * Registers a callback.
	 * 
	 * @param callback The callback to register.
	 */
	void registerCallback(StartupListener callback);
	
	
	/**
	 * Unregisters a callback.
	 * 
	 * @param callback The callback to unregister.
	 */
	void unregisterCallback(StartupListener callback);


	/**
	 * Removes a listener for events for this specific resource.
	 */
	void removeListener(StartupListener listener);
	
	
	/**
	 * Removes a listener for events for this specific resource by name.
	 */
	void removeListenerByName(StartupListener listener, String name);
	
	
	/**
     * @return A human-readable and easily distinguishable device name.
     */
    String getDeviceName();

    
	/**
     * @return the current POI list as JSON
     */
	String getPoiListJson();
	
	
	/**
	 * @return true once per launch, when the start (session and branding) is complete.
	 */
	boolean tryPassStartup();

	
	/**
	 * @return the spotlight image loader
	 */
	ImageLoader getSpotlightImages();
	
	/**
	 * @return the spotlightDetails
	 */
	ImageLoader getSpotlightDetails();

	
	/**
	 * @return the branding asset downloader.
	 */
	AssetDownloader getBrandingAssets();

	
	/**
	 * @return the branded sections by id
	 */
	HashMap<Integer, BrandedSection> getBrandedSections();
	


	/**
	 * Adds a new API request to the given queue.
	 * 
	 * @param requestType The queue to add the request to.
	 * @param request The request to add to the queue.
	 */
	void enqueueRequest(int requestType, ApiRequest request);
	
		

	/**
	 * Adds a new task to the task queue of the service.
	 */
	void scheduleTask(int viewId, StartupListener task);
	
	
	/**
	 * Updates the current location of the user.
	 */
	public void updateLocation(Location loc);

	
	/**
	 * Likes (1) or unlikes (0) a review (kind 0) or a tip (kind 1).
	 * 
	 * @param kind Review (0) or tip (1).
	 * @param values The review or tip id and the like status.
	 */
    void sendLikeStatus(int kind, Integer... values);
    
    
    /**
     * @return The latest sessionId from the API service.
     */
    String getSessionId();

	
	/**
	 * @return The current location, if available.
	 */
	Location getLocation();
	
	
	/**
	 * @return false while a lists sync runs.
	 */
	boolean isListSyncIdle();
	
	
	/**
	 * @return Whether the device is on Wi-Fi.
	 */
	boolean isOnWifi();	
	

	/**
	 * Sets the language id of the displayed content.
	 * 
	 * @param language The language id to switch the UI to.
	 */
	void setLanguage(String language);	
	

	/**
	 * Sets whether the branding load has ended.
	 */
	void setBrandingLoaded(boolean loaded);


	/**
	 * Sets whether no lists sync runs.
	 */
	void setListSyncIdle(boolean idle);
	
	
	/**
	 * If debug is enabled, then log the arguments to the console.
	 */
	void logDebugValues(Object... args);
	

	/**
	 * Posts the ratings: poiType, poiId and the four values.
	 */
	void submitRatings(Object... args);
		
	
	/**
	 * @return Whether the device is on a mobile data connection.
	 */
	boolean isOnMobileData();
	
	
	/**
	 * Attaches a listener for events for this specific resource.
	 */
	@SuppressWarnings("UnusedDeclaration")
    void attachListener(StartupListener listener);
	
	
	/**
	 * Detaches a listener for events for this specific resource.
	 */
	@SuppressWarnings("UnusedDeclaration")
    void detachListener(StartupListener listener);

	
	/**
	 * Cancels a pending request; code 21 is the search.
	 */
	void cancelRequest(Context ctx, int code);
	
	
	/**
	 * Updates the traffic data; the listener hears when it is ready or failed.
	 */
	void updateTraffic(StartupListener listener);
	
	
	/**
	 * Remove a subscriber from the AppService, to stop executing a callback in a timed fashion.
	 * 
	 * @param subscriber to remove from the subscribers map.
	 */
	void unsubscribe(StartupListener subscriber);
	
	
	/**
	 * Signs in with the given account.
	 */
	void signInWithAccount(com.google.android.gms.auth.api.signin.GoogleSignInResult account, StartupListener callback);
	void signInWithoutAccount(StartupListener callback);
	void loadBranding(StartupListener listener);
	void submitTipMessage(int poiType, int poiId, String tip);
	void setTrafficMessage(String message);
	void loadPois(int poiType, StartupListener listener);
	void getTipDisplayedName(StartupListener listener);
	void setTipDisplayedName(StartupListener listener, String name);

}
