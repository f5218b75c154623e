/*
 * Holds one ad's id, point-of-interest types, target and image URLs and its construction time. The
 * image bytes start out null and are filled in later through setImageData. The type list is stored
 * by reference and the getter returns that same list.
 */
package gr.quavevan.android.geoads;

import java.util.ArrayList;
import java.util.Date;

/**
 * Ad object holds the minimal required information of a single ad.
 */
public class Ad {
	
	/**
	 * Null until setImageData is called. After that, getImageData returns the array last set.
	 */
	private byte[] imageData;
	private int id;
	private ArrayList<String> poiTypes;
	private Date createdDate;
	private String targetUrl;
	private String imageUrl;
	
	public Ad(int id, ArrayList<String> poiTypes, String targetUrl, String imageUrl) {
		this.id = id;
		this.poiTypes = poiTypes;
		this.targetUrl = targetUrl;
		this.imageUrl = imageUrl;
		
		this.createdDate = new Date();
	}

	public ArrayList<String> getPoiTypes() {
		return poiTypes;
	}

	public int getId() {
		return id;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
