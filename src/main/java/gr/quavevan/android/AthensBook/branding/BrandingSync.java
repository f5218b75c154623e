/*
 * Runs the asset download pass that follows a branding response, then writes the section map to
 * BrandingMeta.ser. The connection type is read on the main thread before the background work; in
 * the background, stored assets of known sections are queued first, and only off a slow cellular
 * link are updated assets parsed and the sync time saved. Downloads go through the shared
 * AssetDownloader, which clears each asset's needsDownload when its file arrives; saving runs
 * after the background step has finished.
 */
package gr.quavevan.android.AthensBook.branding;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.branding.BrandedSection.BrandedAsset;
import gr.quavevan.android.AthensBook.network.AppService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandingSync extends AsyncTask<Void, Void, Void> {
	Context context;
	AppService appService;
	AssetDownloader assetDownloader;
	ArrayList<BrandedSection> sections;
	JSONObject updatedAssets;
	SharedPreferences prefs;
	String connectionType;
	
	public BrandingSync(Context context, AppService appService, ArrayList<BrandedSection> sections, JSONObject updatedAssets, SharedPreferences prefs) {
		this.context = context;
		this.appService = appService;
		assetDownloader = appService.getBrandingAssets();
		this.sections = sections;
		this.updatedAssets = updatedAssets;
		this.prefs = prefs;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Read before doInBackground starts; both steps there depend on it.
		connectionType = UiUtils.getConnectionType(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		/*
		 * First, let's download any available *existing* assets.
		 * Then, let's see what assets have updated and download them as well.
		 */
		applyPendingAssets(sections, connectionType);
		// On "slowcell" updatedAssets are skipped and brandingLastUpdatedDate is not advanced, so
		// the next loadBranding asks again from the old date. The stored value is in seconds.
		if (!connectionType.equals("slowcell")) {
			parseUpdatedAssets(updatedAssets);
			long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
			prefs.edit().putLong("brandingLastUpdatedDate", currentTime).commit();
		}
		
		return null;
	}
	
	@Override 
	protected void onPostExecute(Void results) {
		super.onPostExecute(results);
	
		saveToDisk();
	}
	
	private void applyPendingAssets(ArrayList<BrandedSection> sectionList, String connectionType) {
		if (sectionList != null && !sectionList.isEmpty()) {
			for (BrandedSection section : sectionList) {
				ArrayList<String> queuedAssets = new ArrayList<String>();
				if (section.assets != null && !section.assets.isEmpty()) {
					boolean ready = true;
					for (Map.Entry<String, BrandedAsset> asset : section.assets.entrySet()) {
						// Every stored asset is marked pending first, so readiness checks fail
						// until AssetDownloader reports each one done.
						asset.getValue().needsDownload = true;
						queuedAssets.add(asset.getKey());
						// isCached is evaluated before ready, so every asset is checked even after
						// one is found missing.
						ready = assetDownloader.isCached(asset.getValue().url) && ready;
					}
					
					// Example: on "slowcell" with one asset uncached, the section is marked ready
					// but nothing is queued, so its needsDownload flags stay true and loadSection
					// shows none of its branding.
					section.ready = true;
					if (ready || (!ready && !connectionType.equals("slowcell"))) {
						if (queuedAssets != null) {
							for (String key: queuedAssets) {
								BrandedAsset asset = section.assets.get(key);
								this.assetDownloader.queueDownload(asset.url, key, section);
							}
						}
					}
				}
			}
			
			// Emptying the list also empties the one passed to the constructor.
			sectionList.clear();
		}
	}
	
	private void parseUpdatedAssets(JSONObject newAssets) {
		if (newAssets != null) {
			for (Iterator<String> assetIterator = newAssets.keys(); assetIterator.hasNext(); ) {
				String stringId = assetIterator.next();					// The key contains section id
				final int sectionId = Integer.parseInt(stringId);
				try {
					JSONObject sectionAssets = newAssets.getJSONObject(stringId);				
					ArrayList<String> queuedAssets = new ArrayList<String>();
					BrandedSection section = appService.getBrandedSections().get(sectionId);
					if (section == null) {
						 Log.e("AthensBook", "Error in brandingMetaJson: section appearing in updatedAssets does not exist in brandedSections.");
						 continue;
					}
					
					// Fill the required fields with updated assets
					for (Iterator<String> keyIterator = sectionAssets.keys(); keyIterator.hasNext(); ) {
						String keyStr = keyIterator.next();				// The key contains the field name
	
						try {
							String value = sectionAssets.getString(keyStr);
							
							// An empty value removes the field: removeAsset drops the asset, or
							// clears tintColor for "tint".
							if (value != null && !value.equals("")) {
								if (keyStr.equals("tint")) {
									section.tintColor = Color.parseColor(value);
								}
								try {
									@SuppressWarnings("unused")
									URL url = new URL(value);
									String jsonFieldValue = null;
									// The asset's jsonField comes from a sibling key with
									// "JSONField" appended, e.g. "header" reads "headerJSONField".
									if (sectionAssets.has(keyStr + "JSONField")) {
										if (!sectionAssets.isNull(keyStr + "JSONField")) {
											jsonFieldValue = sectionAssets.getString(keyStr + "JSONField");
										}
									}
									
									BrandedAsset asset = section.new BrandedAsset(keyStr, value, true, jsonFieldValue);
									section.assets.put(keyStr, asset);
									queuedAssets.add(keyStr);
									
								} catch (MalformedURLException e1) {
		
								}
							} else {
								section.removeAsset(keyStr);
							}
						
						} catch (JSONException e2) {
						}	
					}
	
					/*
					 * Update fields in BrandedSection object. When finished, the existing assets must be marked appropriately.
					 */
					for (Map.Entry<String, BrandedAsset> entry : section.assets.entrySet()) {
						// Stored assets not in this update but with a URL are queued too, so the
						// whole section downloads again.
						if (!queuedAssets.contains(entry.getKey())) {
							if (entry.getValue().url != null) {
								entry.getValue().needsDownload = true;
								queuedAssets.add(entry.getKey());
							}
						}
					}
					
					section.ready = true;
					if (queuedAssets != null) {
						for (String key: queuedAssets) {
							BrandedAsset asset = section.assets.get(key);
							this.assetDownloader.queueDownload(asset.url, key, section);
						}
					}
					
				} catch (JSONException e) {
				}
			}
		}
					
	}
	
	private void saveToDisk() {
		try {
			// Mode 0 is Context.MODE_PRIVATE; the file is replaced each time and is what
			// restoreFromDisk reads on the next load.
			final FileOutputStream fos = context.openFileOutput("BrandingMeta.ser", 0);
    		final ObjectOutput out = new ObjectOutputStream(fos);
    		try {
    			/*
    			 * Prepare the new request map to be persisted.
    			 */
    			synchronized (appService.getBrandedSections()) {
        			out.writeObject(appService.getBrandedSections());
				}
    		} finally {
    			out.close();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
