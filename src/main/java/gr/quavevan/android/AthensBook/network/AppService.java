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

    void recordMetric(int code, int state);
    void recordMetricNamed(int code, int state, String name);
	void loadWithCode(StartupListener listener, int id);
	void loadWithCodes(StartupListener listener, int viewCode, Integer... ids);
	void loadByName(StartupListener listener, String name);
	void loadByNameAndType(StartupListener listener, String name, String type);
	void loadByNameTypeAndKey(StartupListener listener, String name, String type, String key);
	void removeKey(String key);
	void clearKey(String key);
	void setCurrentUser(String email);
	String getCurrentUser();
	void setRequestMap(HashMap<Integer, BrandedSection> idMap);
	void unloadWithCode(StartupListener listener, int id);
	void unloadByName(StartupListener listener, String caller);

	
	/**
	 * Refreshes the basic info, for the currently logged in user.
	 */
	void refresh();

	
	/**
	 * Disconnects any ongoing requests.
	 */
	void pause();

	
	/**
	 * Resumes application flow if any requests were active when the application was paused.
	 */
	void resume();

	
	/**
	 * Reconnects to the network.
	 */
	void reconnect();
	
	
	/**
	 * Disables network connectivity.
	 */
	void disconnect();	
	
	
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
     * @return the appVersion
     */
	String getAppVersion();
	
	
	/**
	 * @return Whether there is an application update available.
	 */
	boolean hasUpdate();

	
	/**
	 * @return the spotlight
	 */
	ImageLoader getSpotlight();
	
	/**
	 * @return the spotlightDetails
	 */
	ImageLoader getSpotlightDetails();

	
	/**
	 * @return the categories data.
	 */
	AssetDownloader getCategory();

	
	/**
	 * @return the requestMap
	 */
	HashMap<Integer, BrandedSection> getRequests();
	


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
	 * Explicitly logs a set of values (i.e. the viewCode and an poiId).
	 * 
	 * @param viewCode The enclosing view's code.
	 * @param values The additional values to log.
	 */
    void logEvent(int viewCode, Integer... values);
    
    
    /**
     * @return The latest sessionId from the API service.
     */
    String getSessionId();

	
	/**
	 * @return The current location, if available.
	 */
	Location getLocation();
	
	
	/**
	 * @return Whether the user is currently logged in.
	 */
	boolean isLoggedIn();
	
	
	/**
	 * @return Whether network connectivity is enabled or disabled.
	 */
	boolean isConnected();	
	

	/**
	 * Sets the language id of the displayed content.
	 * 
	 * @param language The language id to switch the UI to.
	 */
	void setLanguage(String language);	
	

	/**
	 * Sets whether or not payload data can be cached locally.
	 */
	void setEnabled(boolean enabled);


	/**
	 * Sets the debug mode.
	 */
	void setDebug(boolean debug);
	
	
	/**
	 * If debug is enabled, then log the arguments to the console.
	 */
	void logDebugValues(Object... args);
	

	/**
	 * Logs the arguments for tracing purposes.
	 */
	void logValues(Object... args);
		
	
	/**
	 * @return whether the application is run in verbose mode.
	 */
	boolean isActive();
	
	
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
	 * Show the application notification on the Android system tray. 
	 */
	void showNotification(Context ctx, int codeId);
	
	
	/**
	 * Add a subscriber to the AppService, to execute a callback in a timed fashion.
	 * 
	 * @param subscriber to add to the subscribers map.
	 */
	void subscribe(StartupListener subscriber);
	
	
	/**
	 * Remove a subscriber from the AppService, to stop executing a callback in a timed fashion.
	 * 
	 * @param subscriber to remove from the subscribers map.
	 */
	void unsubscribe(StartupListener subscriber);
	
	
	/**
	 * Signs in with the given account.
	 */
	void signInWithAccount(com.google.android.gms.auth.api.signin.b_2 account, StartupListener callback);
	void signInWithoutAccount(StartupListener callback);
	void loadBranding(StartupListener listener);
	void submitTipMessage(int poiType, int poiId, String tip);
	void setServerMessage(String message);
	void enqueueRequest(int poiType, StartupListener listener);
	void getTipDisplayedName(StartupListener listener);
	void setTipDisplayedName(StartupListener listener, String name);

}
