/*
 * Holds one section's branding in serializable form: a tint colour, a map of downloadable assets
 * keyed by name, and flags for which kinds of branding are pending and whether its download pass
 * has started. Assets under the reserved keys "interstitial" and "header" are judged apart from
 * all other assets, so section branding and badge branding can become ready separately.
 * loadSection reads a section from the shared map and turns these states into LoadFlags.
 */
package gr.quavevan.android.AthensBook.branding;

import android.content.Context;

import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class BrandedSection implements Serializable {
	public class BrandedAsset implements Serializable {
		public String url;						// Used to store the contents of the JSON field mapping to this asset
		public String jsonField;
		public Boolean needsDownload;
		
		/**
		 * assetKey is not stored; the asset is found by its key in the assets map.
		 */
		public BrandedAsset(String assetKey, String url, Boolean needsDownload, String jsonField) {
			this.url = url;
			this.needsDownload = needsDownload;
			this.jsonField = jsonField;
		}
	}
	
	private static String[] RESERVED_KEYS = {"interstitial", "header"};
	
	private static List<String> reservedKeyList = Arrays.asList(RESERVED_KEYS);
	
	public Integer tintColor;
	public HashMap<String, BrandedAsset> assets;
	// The two names are stored in BrandingMeta.ser. pendingHeader is set for a section listed in
	// brandedSections (its interstitial and header), pendingInterstitial for one listed in
	// badgedSections (its badges).
	public Boolean pendingHeader;
	public Boolean pendingInterstitial;
	/**
	 * Set to true once BrandingSync has queued this section's downloads; both readiness checks
	 * return false until then.
	 */
	public Boolean ready;
	
	public BrandedSection() {
		assets = new HashMap<String, BrandedSection.BrandedAsset>();
		pendingHeader = false;
		pendingInterstitial = false;
		ready = false;
	}
	
	public void removeAsset(String key) {
		// Removing either reserved asset also clears pendingHeader, so loadSection stops offering
		// section branding for this section.
		if (reservedKeyList.contains(key)) {
			pendingHeader = false;
			if (assets.get(key) != null) {
				assets.remove(key);
			}
		} else {
			// The "tint" key only clears tintColor; an asset stored under that key is left in
			// place.
			if (key.equals("tint")) {
				tintColor = null;
			} else if (assets.get(key) != null) {
				assets.remove(key);
			}
		}
	}
	
	public void resetAssetFlags() {
		for (HashMap.Entry<String, BrandedAsset> asset : assets.entrySet()) {
			// Null flags stay null, keeping those assets out of the readiness checks.
			if  (asset.getValue().needsDownload != null) {
				asset.getValue().needsDownload = false;
			}
		}
	}
	
	public boolean areReservedAssetsReady() {
		// A null needsDownload means the asset takes no part. With no reserved asset taking part,
		// atDefaultState stays true and the result is false. Example: header false and
		// interstitial true gives false until the interstitial download completes.
		boolean isReady = true;
		boolean atDefaultState = true;
		boolean isInList = false;
		
		for (HashMap.Entry<String, BrandedAsset> asset : assets.entrySet()) {
			isInList = reservedKeyList.contains(asset.getKey());
			if (isInList && asset.getValue().needsDownload != null) {
				isReady = isReady && !asset.getValue().needsDownload;
				atDefaultState = false;
			}
		}
		
		if (!atDefaultState && isReady && ready) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same rule as areReservedAssetsReady, applied to every asset whose key is not reserved, such
	 * as badges.
	 */
	public boolean areOtherAssetsReady() {
		boolean isReady = true;
		boolean atDefaultState = true;
		boolean isInList = false;
		
		for (HashMap.Entry<String, BrandedAsset> asset : assets.entrySet()) {
			isInList = reservedKeyList.contains(asset.getKey());
			if (!isInList && asset.getValue().needsDownload != null) {
				isReady = isReady && !asset.getValue().needsDownload;
				atDefaultState = false;
			}
		}
		
		if (!atDefaultState && isReady && ready) {
			return true;
		}
		
		return false;
	}
	
	
	
	public static BrandedSection loadSection(Context context, int sectionId, LoadFlags loadFlags) {
		BrandedSection brandedSection = null;
		// Cleared first so a missing section leaves both flags false for the caller.
		loadFlags.showSectionBranding = false;
		loadFlags.showBadgeBranding = false;
		
		AppService appService = NetworkManager.getInstance(context);
		brandedSection = appService.getBrandedSections().get(sectionId);
		if (brandedSection == null) {
			return null;
		} else {
			// Example: pendingHeader true and pendingInterstitial false shows section branding
			// once the reserved assets are ready, and never shows badges.
			if (brandedSection.pendingHeader) {
				if (brandedSection.pendingInterstitial) {
					loadFlags.showSectionBranding = brandedSection.areReservedAssetsReady() && brandedSection.areOtherAssetsReady();
					loadFlags.showBadgeBranding = loadFlags.showSectionBranding;
				} else {
					loadFlags.showSectionBranding = brandedSection.areReservedAssetsReady();
					loadFlags.showBadgeBranding = false;
				}
			} else {
				if (brandedSection.pendingInterstitial) {
					loadFlags.showSectionBranding = false;
					loadFlags.showBadgeBranding = brandedSection.areOtherAssetsReady();
				} else {
					loadFlags.showSectionBranding = false;
					loadFlags.showBadgeBranding = false;
				}
			}
		}
		
		return brandedSection;
	}
}
