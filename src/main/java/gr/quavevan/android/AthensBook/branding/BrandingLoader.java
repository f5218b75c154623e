/*
 * Fetches branding metadata from the server and rebuilds the shared map of branded sections from
 * it. The stored map is first restored from BrandingMeta.ser with all flags reset; if that works,
 * the request asks only for changes since the saved brandingLastUpdatedDate, otherwise it asks
 * from 0. Parsing the response sets each listed section's pending flags and drops sections listed
 * nowhere; the completion callback then reports success or failure to the host and hands sections
 * and updated assets to BrandingSync for downloading.
 */
package gr.quavevan.android.AthensBook.branding;

import android.content.Context;
import android.content.SharedPreferences;

import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.network.ApiRequest;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.HttpMethod;
import gr.quavevan.android.AthensBook.network.RequestCallback;
import gr.quavevan.android.AthensBook.network.ResponseType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingLoader {
	public static void loadBranding(final Context context, final AppService appService, StartupListener host) {
		// Cleared here and set again only in the completion callback, whether parsing worked or
		// not.
		appService.setBrandingLoaded(false);
		final SharedPreferences prefs = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		long brandingDate = prefs.getLong("brandingLastUpdatedDate", 0);
		
		/*
		 * Prepare request
		 */
		String url = "/clientauth/getBranding/";
		// restoreFromDisk must run before the URL is built, since its result picks the
		// since-value. Example: a restored map with brandingDate 5000 gives
		// /clientauth/getBranding/5000/android; no file gives /clientauth/getBranding/0/android.
		if (restoreFromDisk(context, appService)) {
			url +=  brandingDate + "/android";
		} else {
			url +=  "0/android";
		}
		
		/*
		 * Build callbacks
		 */
		RequestCallback parseResponse = new RequestCallback() {
			@Override
			public void run() {
				String result = (String) getValue("responseBody");
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					JSONArray sectionsWithBranding = null;
					// A missing or null list is left null; applySections then skips it.
					if (jsonObject.has("brandedSections")) {
						if (!jsonObject.isNull("brandedSections")) {
							sectionsWithBranding = (JSONArray) jsonObject.get("brandedSections");
						}
					}
					
					JSONArray sectionsWithBadges = null;
					if (jsonObject.has("badgedSections")) {
						if (!jsonObject.isNull("badgedSections")) {
							sectionsWithBadges = (JSONArray) jsonObject.get("badgedSections");
						}
					}
					
					JSONObject updatedAssets = null;
					if (jsonObject.has("updatedAssets")) {
						if (!jsonObject.isNull("updatedAssets")) {
							updatedAssets = (JSONObject) jsonObject.get("updatedAssets");
						}
					}
					
					ArrayList<Integer> currentSectionIds = new ArrayList<Integer>();
					ArrayList<BrandedSection> sectionsWithExistingAssets = new ArrayList<BrandedSection>();
					// Branded sections are applied before badged ones, sharing currentSectionIds.
					// A section in both lists gets both flags but is added to
					// sectionsWithExistingAssets only once, on the first pass.
					applySections(context, appService, sectionsWithBranding, currentSectionIds, true, sectionsWithExistingAssets, updatedAssets);
					applySections(context, appService, sectionsWithBadges, currentSectionIds, false, sectionsWithExistingAssets, updatedAssets);
					
					// Keys are copied first so sections can be removed from the map while looping;
					// any id absent from both lists is dropped.
					ArrayList<Integer> currentRequestKeys = new ArrayList<Integer>(appService.getBrandedSections().keySet());
					for (Integer key : currentRequestKeys) {
						if (!currentSectionIds.contains(key)) {
							appService.getBrandedSections().remove(key);
						}
					}
					
					if (updatedAssets != null) {
						putValue("updatedAssetsJObject", updatedAssets);
					}
					
					if (sectionsWithExistingAssets != null) {
						putValue("brandedSectionsWithExistingAssets", sectionsWithExistingAssets);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse failure, including a non-JSON body or a list that is not an array,
					// clears responseBody; the completion callback treats a null responseBody as
					// failure.
					putValue("responseBody", null);
				}
			}
		};
		
		RequestCallback callback = new RequestCallback() {
			@Override
			public void run() {
				// Set before the host check, so branding counts as loaded even with no host
				// attached.
				appService.setBrandingLoaded(true);
				if (getHost() != null) {
					String result = (String) getValue("responseBody");
					
					if (result == null) {
						getHost().onStartupEvent("gotBrandingFail", null);
					} else {
						JSONObject updatedAssets = (JSONObject) getValue("updatedAssetsJObject");
						ArrayList<BrandedSection> sectionsWithExistingAssets = (ArrayList<BrandedSection>) getValue("brandedSectionsWithExistingAssets");
						// The host hears of success before asset downloads start; BrandingSync
						// then works in the background on the sections kept for re-download and
						// the updated-asset JSON.
						getHost().onStartupEvent("gotBrandingSuccess", null);									// Fetch also the assets that must be downloaded
						new BrandingSync(context, appService, sectionsWithExistingAssets, updatedAssets, prefs).execute();
					}
				}
			}
		};
		
		ApiRequest request = new ApiRequest(host, url, false, false, HttpMethod.GET, ResponseType.STRING, null, null, parseResponse, callback) {
			@Override
			public void onRefresh() { }
		};
		
		appService.enqueueRequest(22, request);
	}
	
	/**
	 * When forSectionBranding is true, pendingHeader is set; otherwise pendingInterstitial is set. A
	 * known section with no entry in updatedAssets keeps its stored assets and is collected so
	 * they are downloaded again. An unknown id gets an empty BrandedSection.
	 */
	private static void applySections(Context context, AppService appService, JSONArray sections, ArrayList<Integer> currentSectionIds, boolean forSectionBranding, ArrayList<BrandedSection> sectionsWithExistingAssets, JSONObject updatedAssets) throws JSONException {
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				Integer sectionId = sections.getInt(i);
				BrandedSection section = appService.getBrandedSections().get(sectionId);
				if (section != null) {
					if (forSectionBranding) {
						section.pendingHeader = true;
					} else {
						section.pendingInterstitial = true;
					}
					
					if (!currentSectionIds.contains(sectionId)) {
						if (updatedAssets == null || (updatedAssets != null && !updatedAssets.has(sectionId.toString()))) {
							sectionsWithExistingAssets.add(section);
						}
					}
				} else {
					// A new section starts with no assets; it gains some only if updatedAssets has
					// an entry for its id.
					BrandedSection newSection = new BrandedSection();
					if (forSectionBranding) {
						newSection.pendingHeader = true;
					} else {
						newSection.pendingInterstitial = true;
					}
					appService.getBrandedSections().put(sectionId, newSection);
				}
				if (!currentSectionIds.contains(sectionId)) {
					currentSectionIds.add(sectionId);
				}
			}
		}
	}

	private static boolean restoreFromDisk(Context context, AppService appService) {
		// The map is cleared before reading, so a missing or unreadable file leaves an empty map
		// and the caller requests all branding from 0.
		if (appService.getBrandedSections() == null) {
			appService.setBrandedSections(new HashMap<Integer, BrandedSection>());
		} else {
			appService.getBrandedSections().clear();
		}
		
		if (context.getFileStreamPath("BrandingMeta.ser").exists()) {
			FileInputStream fileIn = null;
			try {
				fileIn = context.openFileInput("BrandingMeta.ser");
				ObjectInput in = new ObjectInputStream(fileIn); 
				try {
					appService.setBrandedSections((HashMap<Integer, BrandedSection>) in.readObject());
					// State from the last run is reset: assets lose pending downloads, and pending
					// and ready flags must be set again by the new response and BrandingSync.
					for (Integer id : appService.getBrandedSections().keySet()) {
						BrandedSection section = appService.getBrandedSections().get(id);
						section.resetAssetFlags();
						section.pendingHeader = false;
						section.pendingInterstitial = false;
						section.ready = false;
					}
				} catch (Exception e) {
					// If readObject fails, setBrandedSections is never called and the cleared map stays
					// in place.
					return false;
				} finally {
					in.close();
				}
				// True only after the stored map was read and reset.
				return true;
			} catch (Exception e) {
				// A header that cannot be read fails before the inner finally, so the file is
				// closed here.
				try {
					if (fileIn != null) fileIn.close();
				} catch (IOException e2) {
				}
			}
		}
		
		return false;
	}
}
