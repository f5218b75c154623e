package gr.quavevan.android.AthensBook.network;

import gr.quavevan.android.AthensBook.StartupListener;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract API request with parsing callbacks.
 */
public abstract class ApiRequest {
	
	private long timestamp = 0;
	
	private StartupListener host = null;
	private String url = null;
	private boolean background = false;
	private boolean timed = false;
	private HttpMethod method = null;
	private ResponseType responseType = ResponseType.STRING;
	private String body = null;
    private HashMap<String, String> headers = null;
	private Map<String, Object> extras = null;
    private RequestCallback primaryCallback = null;
    private RequestCallback secondaryCallback = null;
    
    
    /**
     * Constructs a new API request.
     * 
     * @param host The listener to attach to the callbacks.
     * @param url The URL to GET or POST the request to.
     * @param background Whether this is a background request.
     * @param timed Whether the request is timer-based or not.
     * @param method The HTTP GET or POST method to use for the request.
     * @param responseType The expected HTTP response type (String or byte array).
     * @param body The body of a POST request (null for none).
     * @param headers Optional HTTP headers to send with the request.
     * @param primaryCallback The primary data payload callback to react on (if any).
     * @param secondaryCallback The secondary data payload callback to react on (if any).
     */
    public ApiRequest(StartupListener host, String url, boolean background, boolean timed, HttpMethod method, ResponseType responseType, 
    						String body, HashMap<String, String> headers, RequestCallback primaryCallback, RequestCallback secondaryCallback) {
    	super();    	
    	
    	timestamp = timed ? System.currentTimeMillis() : 0;        
    	this.host = host;
    	this.url = url;
    	this.background = background;
    	this.timed = timed;
    	this.method = method;
    	this.responseType = responseType;
    	this.body = body;
    	this.headers = headers;
    	this.primaryCallback = primaryCallback;
    	this.secondaryCallback = secondaryCallback;
    	
    	if (host != null) {
    		if (this.primaryCallback != null)
    			this.primaryCallback.setHost(host);
    		if (this.secondaryCallback != null)
    			this.secondaryCallback.setHost(host);
    	}
    	
    }
    
    public final void setTimestamp(long timestamp) {    	
    	if (timed) {
        	this.onRefresh();
        	this.timestamp = timestamp;
    	}    	
    }
    
    
    public abstract void onRefresh();

    
	/**
     * @return the timestamp
     */
    public long getTimestamp() {
    	return timestamp;
    }

	/**
     * @return the url
     */
    public String getUrl() {
    	return url;
    }
    
    /**
     * Sets the request URL.
     * 
     * @param url The URL to set.
     */
    public void setUrl(String url) {
    	this.url = url;
    }

	/**
     * @return the background
     */
    public boolean isBackground() {
    	return background;
    }

	/**
     * @return the timed
     */
    public boolean isTimed() {
    	return timed;
    }

	/**
     * @return the method
     */
    public HttpMethod getMethod() {
    	return method;
    }

    public ResponseType getResponseType() {
    	return responseType;
    }

	/**
     * @return the body
     */
    public String getBody() {
    	return body;
    }
    
    /**
     * Sets the body of a POST request.
     * 
     * @param body The body to set.
     */
    public void setBody(String body) {
    	this.body = body;
    }

	/**
     * @return the headers
     */
    public HashMap<String, String> getHeaders() {
    	return headers;
    }
    
	/**
     * @return the primaryCallback
     */
    public RequestCallback getPrimaryCallback() {
    	return primaryCallback;
    }

	/**
     * @return the secondaryCallback
     */
    public RequestCallback getSecondaryCallback() {
    	return secondaryCallback;
    }
    
    public void putExtra(String key, Object value) {
    	if (this.extras == null) {
    		extras = new HashMap<String, Object>();
    		if (this.primaryCallback != null)
    			this.primaryCallback.setData(extras);
    		if (this.secondaryCallback != null)
    			this.secondaryCallback.setData(extras);
    	}
    	this.extras.put(key, value);
		if (this.primaryCallback != null)
			this.primaryCallback.putValue(key, value);
		if (this.secondaryCallback != null)
			this.secondaryCallback.putValue(key, value);
    }
    
    public void clearData() {
    	if (this.extras != null) {
    		this.extras.clear();
    		this.extras = null;
    	}
    	if (this.primaryCallback != null && this.primaryCallback.getData() != null) {
    		this.primaryCallback.getData().clear();
    	}
    	if (this.secondaryCallback != null && this.secondaryCallback.getData() != null) {
    		this.secondaryCallback.getData().clear();
    	}
    }
    
}
