/*
 * A Runnable that carries a host listener and a key/value map. ApiRequest gives its callbacks its
 * extras map through setData, then puts each extra with putValue, and run reads the values back
 * with getValue.
 */
package gr.quavevan.android.AthensBook.network;

import gr.quavevan.android.AthensBook.StartupListener;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestCallback implements Runnable {
	
	StartupListener host = null;
	Map<String, Object> data = null;


	/**
     * @return the host
     */
    public StartupListener getHost() {
    	return host;
    }


	/**
     * @param host the host to set
     */
    public void setHost(StartupListener host) {
    	this.host = host;
    }


	/**
     * @return the data
     */
    public Map<String, Object> getData() {
    	return data;
    }


	/**
     * @param data the data to set
     */
    public void setData(Map<String, Object> data) {
    	this.data = data;
    }
    
    
    /**
     * Returns null both for a missing key and when no map was ever set.
     */
    public Object getValue(String key) {
    	return data == null ? null : data.get(key); 
    }
    
    
    public void putValue(String key, Object value) {
    	if (this.data == null)
    		this.data = new HashMap<String, Object>();
    	this.data.put(key, value);
    }

}
