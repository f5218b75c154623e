/*
 * Collects analytics events in memory and posts them in batches from a dedicated looper thread.
 * Each event is tagged with session, device, Wi-Fi state, location, sequence and UTC time. attach
 * must run first, after setContext when no AppService is given: it resets the sequence, reloads
 * any events saved in the internal file and starts the sender thread. recordEvent appends to the
 * shared pendingEvents list and hands it to the sender once it holds five events; session start
 * and end record their own event and may dispatch too. The sender copies the list, posts it as a
 * form, and removes only the copied events when the server answers with success.
 */
package gr.quavevan.android.AthensBook.network;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import gr.quavevan.android.AthensBook.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * A singleton Analytics manager. Buffers up events, and flushes them to the backend in a single JSON transaction.
 * Previously serialized, undispatched events are loaded from the internal storage of the device on initialization.
 * Each event carries the current sessionId, as reported by the AppService.
 * A sequence counter is used to tie events together.
 * 
 */
public class AnalyticsManager {
	
	private static AnalyticsManager instance = null;
	
	/**
	 * Shared buffer between recordEvent and the sender thread; both lock on this list object, and
	 * dispatchEvents hands the list itself, not a copy, to the sender.
	 */
	private ArrayList<AnalyticsEvent> pendingEvents = null;
	
	private Context context = null;
	private AppService appState = null;
	
	private String sessionId = null;
	/**
	 * Reset to 0 by each attach through fillDeviceInfo and advanced only when an event is actually
	 * recorded, so events dropped for lack of a session leave no gap in the numbers.
	 */
	private int sequence = 0;
	private String deviceName = null;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Started by the first initialize; later attaches find it alive and reuse it.
     */
    private final EventSenderThread senderThread;

    
    private AnalyticsManager() {
    	pendingEvents = new ArrayList<AnalyticsEvent>();
        // Derives a client from the default one with 120-second read, connect and write timeouts;
        // the sender thread posts through this client.
        this.httpClient = httpClient.newBuilder()
                .readTimeout(120L, TimeUnit.SECONDS)
                .connectTimeout(120L, TimeUnit.SECONDS)
                .writeTimeout(120L, TimeUnit.SECONDS)
                .build();
        senderThread = new EventSenderThread("lThread");        
    }
	
	public static AnalyticsManager getInstance() {
		if (instance == null)
			instance = new AnalyticsManager();
		return instance;
	}
	
    public void attach(AppService appState) {
    	// With no AppService given, the NetworkManager instance for the stored context is used, so
    	// setContext must come before attach in that case; recordEvent and initialize both
    	// dereference appState.
    	this.appState = appState == null ? NetworkManager.getInstance(this.context) : appState;
    	initialize();
    }
	
	public synchronized void recordEvent(Integer type, String subtype, Integer poiCat, Integer poiId) {    	    
    	String sessionId = appState.getSessionId();
		// A null session id from the service keeps the last known one; if none was ever known the
		// event is dropped below and the sequence does not advance.
		this.sessionId = sessionId == null ? this.sessionId : sessionId;  
    	if (this.sessionId != null) {    		
    		Location loc = appState.getLocation();
    		// Without a location fix the event is stored at 0,0.
    		double cLat = 0, cLon = 0;
    		if (loc != null) {
    			cLat = loc.getLatitude();
    			cLon = loc.getLongitude();
    		}
    		AnalyticsEvent event = new AnalyticsEvent();    		
    		boolean wifi = appState.isOnWifi();

    		event.sessionId = this.sessionId;
    		event.devName = this.deviceName;
    		event.type = type;
    		event.subtype = subtype;
    		event.poiCat = poiCat;
    		event.poiId = poiId;
    		event.wifi = wifi ? 1 : 0;
    		event.seq = this.sequence;
    		event.lat = cLat;
    		event.lon = cLon;
    		event.timestamp = currentUtcTime();

    		synchronized (pendingEvents) {
    			if (pendingEvents == null) {    				
    				pendingEvents = new ArrayList<AnalyticsEvent>();
    			}
    			// Adding the fifth event makes the size 5, above 4, so the whole list is handed to
    			// the sender; the list is only emptied later, when the post succeeds, so each
    			// further event triggers another dispatch until then.
    			pendingEvents.add(event);

    			// Buffer cap.
    			if (pendingEvents.size() > 4)
    				this.dispatchEvents();
    		}
    		this.sequence++;    		    		
    	} 
    }

	public void onSessionEnd() {
		synchronized (this) {
			// The event is recorded first so it joins the final batch; dispatch is skipped when
			// nothing is buffered, for example when no session id was ever known and the buffer
			// was empty.
			this.recordEvent(28, null, null, null);
			if (pendingEvents == null || pendingEvents.isEmpty())
	    		return;
			dispatchEvents();
		}
	}

	public void onSessionStart() {
		synchronized (this) {
			// Re-attaching resets the sequence and replaces the buffer with the events saved on
			// disk, if any; those are sent right away only on Wi-Fi, and then the type 29 event is
			// recorded with sequence 0.
			this.attach(appState);
			if (!pendingEvents.isEmpty() && appState.isOnWifi()) {
				if (pendingEvents != null)
					dispatchEvents();
			}
			this.recordEvent(29, null, null, null);
		}
	}
	
	public void restart() {
		// Runs the same re-initialization as attach, with the current service.
		this.attach(this.appState);
	}
	
    public void setContext(Context ctx) {
    	this.context = ctx;
    }
    
    synchronized public void setSessionId(String id) {
    	sessionId = id;
    }
    
	
    /**
     * Dispatches the collection of events to the service endpoint. Clears buffer upon success.
     */
	private void dispatchEvents() {
		// Blocks the caller, which may hold the manager lock, until the sender thread's run has
		// created its handler and called notifyAll on the thread object; an interrupt returns
		// without queuing anything.
		synchronized(senderThread) {
			// The handler exists once the sender thread has started its loop.
			while (senderThread.handler == null) {
				try {
					senderThread.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
	        Message msg = senderThread.handler.obtainMessage();
	        // The live list is posted; the handler copies it under the list's lock before building
	        // JSON.
	        msg.obj = pendingEvents;
	        senderThread.handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Loads and parses any previously stored, undispatched events from the local cache.
	 */
	private void loadEvents() {
		boolean exists = hasSavedEvents();	    	
    	boolean failed = false;
    	
    	try {    		
    		if (exists) {
    			FileInputStream fis = context.openFileInput("AnalyticsEvents.ser");
    			ObjectInput in = new ObjectInputStream(fis);
    			try {
    				if (pendingEvents == null)
    					pendingEvents = new ArrayList<AnalyticsEvent>();
    				// The saved list replaces the buffer outright rather than being merged into
    				// it.
    				pendingEvents = (ArrayList<AnalyticsEvent>) in.readObject();
    			} catch (ClassNotFoundException e) {
    				failed = true;
				} finally {  					
  					in.close();    										
    			}
    			// The file is deleted only after a successful read; a missing class keeps it, and
    			// an IOException skips the delete as well.
    			if (!failed)
					deleteSavedEvents();
    		}    		
		} catch (IOException e) {
			// Ignore.
		}	    	
	}
	
    
    private void initialize() {
    	fillDeviceInfo();
    	setSessionId(appState.getSessionId());
    	// Events still buffered in memory are cleared here and then replaced by whatever the saved
    	// file holds.
    	synchronized (pendingEvents) {
        	if (pendingEvents == null)
        		pendingEvents = new ArrayList<AnalyticsEvent>();
        	else
        		pendingEvents.clear();
        	loadEvents();
    	}
    	// A Thread can start only once, so this check keeps repeated attaches from starting it
    	// again.
    	if (!senderThread.isAlive())
    		senderThread.start();
    }
	
	
	private void fillDeviceInfo() {		
		sequence = 0;
		// Manufacturer and model joined by one space; this becomes the devName of every later
		// event.
		deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;		
	}
	

	private boolean hasSavedEvents() {
		// getFileStreamPath points at the same app-private file that openFileInput reads.
		return context.getFileStreamPath("AnalyticsEvents.ser").exists();
	}

	
	private JSONArray toJsonArray(ArrayList<AnalyticsEvent> pendingEvents) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < pendingEvents.size(); i++) {
			result.put(pendingEvents.get(i).toJson());
		}
		return result;
	}
	
	
    private String currentUtcTime() { 
        // Seconds precision, with the formatter's time zone set to UTC so the literal Z suffix is
        // accurate; a new formatter is built on each call, so none is shared between threads.
        final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";        
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        df.setTimeZone(tz);
        return df.format(new Date());
    }
    
	
	private void deleteSavedEvents() {
		context.getFileStreamPath("AnalyticsEvents.ser").delete();
	}

	
	/**
	 * POSTs the serialized pending events in the background.
	 * 
	 */
	private class EventSenderThread extends Thread {        
		/**
		 * Assigned inside run once the looper exists; dispatchEvents waits on this thread object
		 * until it is non-null.
		 */
		@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"}) public Handler handler;

        public EventSenderThread(String name) {
	        super(name);
	    }

        public void run() {
	        // prepare must come before the Handler is created so the handler binds to this
	        // thread's looper and handleMessage runs here, off the caller's thread.
	        Looper.prepare();

	        handler = new Handler() {
	            @SuppressWarnings("unchecked")
	            public void handleMessage(Message msg) {

					ArrayList<AnalyticsEvent> eventQueue;
					synchronized (msg.obj) {
						// Copying under the list's lock fixes the batch while recordEvent keeps
						// adding to the original list.
						eventQueue = new ArrayList<AnalyticsEvent>((ArrayList<AnalyticsEvent>) msg.obj);
					}
	            	String events = AnalyticsManager.getInstance().toJsonArray(eventQueue).toString();
	            	
	            	HashMap<String, String> event = new HashMap<String, String>();
	            	// The manager's current session id is sent once for the batch; each event also
	            	// carries the id it was recorded with.
	            	event.put("sessionId", sessionId);
	            	event.put("events", events);
	                
	                FormBody.Builder formBody = new FormBody.Builder();  
	                Set<Entry<String, String>> set = event.entrySet();
	                Iterator<Entry<String, String>> iterator = set.iterator();
	                while(iterator.hasNext()) {
	                    Map.Entry<String, String> entry = (Map.Entry<String, String>)iterator.next();
	                    formBody.add(entry.getKey(), entry.getValue());
	                }
	                
	                FormBody body = formBody.build();
	                
	                // The base URL comes from the analyticsBaseUrl preference, falling back to the
	                // app resource, with /insight/spray appended.
	                Request request = new Request.Builder()
	                                            .url(PreferenceManager.getDefaultSharedPreferences(context).getString("analyticsBaseUrl", context.getString(R.string.analytics_base_url)) + "/insight/spray")
	                                            .post(body)
					                            .header("User-Agent", appState.getDeviceName())
	                                            .build();
	                Response response = null;
	                try {
	                	response = httpClient.newCall(request).execute();

		                // Only the events sent go; those recorded meanwhile, or refused by the server,
		                // wait for the next batch.
		                if (response.isSuccessful()) synchronized (pendingEvents) {
		                	// AnalyticsEvent does not override equals, so removeAll matches by
		                	// object identity against the copied events.
		                	pendingEvents.removeAll(eventQueue);
		                }
	                } catch (IOException e) {
	                    // A network failure leaves the whole buffer in place for the next
	                    // dispatch.
	                    e.printStackTrace();
	                } finally {
		                if (response != null)
			                response.body().close();
	                }
	            }	            
	        };
	        synchronized (this) {
	        	// Wakes any dispatchEvents call waiting for the handler; that call locks on this
	        	// same thread object.
	        	notifyAll();
	        }

	        // Runs until the looper quits, handling one batch message at a time, so posts never
	        // overlap.
	        Looper.loop();
	    }
		
	}
		
}
