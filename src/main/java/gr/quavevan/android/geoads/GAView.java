package gr.quavevan.android.geoads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * View objects of type GAView are used to show GeoAds, from within an XML view.
 * View objects of type GAView will do their initialization when they are
 * created during the inflation of the XML they are part of. The appid and
 * mapskey need to be provided as attributes on the XML.
 */
public class GAView extends ImageButton {

	private Context theContext;
	private Ad theAd;
	private boolean showingAd;
	private ArrayList<String> poiTypeList;

	public GAView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	/**
	 * Creates a new GAView instance with the specified context, attributes, and
	 * style. The view will be initialized during inflation with the appid and
	 * mapskey XML attributes.
	 * */
	public GAView(final Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		this.theContext = context;

		if (attrs != null) {

			String appId = attrs.getAttributeValue(
					"http://schemas.android.com/apk/lib/gr.quavevan.android.geoads",
					"appid");
			String mapsKey = attrs
					.getAttributeValue(
							"http://schemas.android.com/apk/lib/gr.quavevan.android.geoads",
							"mapskey");

			// These setters are static on AdLoader, so each inflated GAView overwrites them and
			// the last one wins.
			AdLoader.setAdZone(appId);
			AdLoader.setMapsKey(mapsKey);

		}

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (showingAd) {

					// Clicks do nothing until showAd has run; a null or blank target URL is also
					// ignored.
					String targetUrl = theAd == null ? null : theAd
							.getTargetUrl();

					if (targetUrl != null && !targetUrl.trim().equals("")) {

						// The click is registered before the target screen opens.
						AdLoader.registerClick(theAd);

						Intent clickIntent = new Intent(context,
								GATargetActivity.class);

						clickIntent.putExtra("targetUri", targetUrl);

						context.startActivity(clickIntent);
					}

				}
			}

		});
	}

	public void setPoiType(ArrayList<String> poiTypeList) {
		// A null list becomes ["0"]; an earlier list is cleared in place, including one that a
		// caller passed in. Every call requests a new ad.
		if (poiTypeList == null) {
			if (this.poiTypeList != null) {
				this.poiTypeList.clear();
			} else {
				this.poiTypeList = new ArrayList<String>();
			}
			this.poiTypeList.add("0");
		} else {
			this.poiTypeList = poiTypeList;
		}
		AdLoader.requestAd(this, this.poiTypeList);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/**
		 * Screen Height
		 */
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		/**
		 * Screen Width
		 */
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// Sizes scale from a 320 px reference width and ignore the measure specs, always filling
		// the screen width.
		double scale = ((double) screenWidth) / 320;

		/**
		 * Normal Height
		 */
		int normalHeight = (int) Math.round(95 * scale);

		int normalWidth = screenWidth;

		/**
		 * LargeDevice Height
		 */
		int largeHeight = (int) Math.round(47 * scale);

		/**
		 * LargeDevice Width
		 */
		int largeWidth = screenWidth;

		/**
		 * Large Device
		 */
		if (normalHeight > 0.2 * screenHeight) {

			setMeasuredDimension(largeWidth, largeHeight);

		}

		/**
		 * Normal Device
		 */
		else {

			setMeasuredDimension(normalWidth, normalHeight);

		}
	}

	/**
	 * Displays the passed in ad on the view.
	 * The ad will fade-in gradually instead of suddenly appearing.
	 * 
	 * @param ad
	 *            for the Ad to show.
	 */
	public void showAd(Ad ad) {
		showAd(ad, false);
	}

	/**
	 * Displays the passed in ad on the view.
	 * 
	 * @param ad
	 *            for the Ad to show.
	 * @param withoutFade
	 *            true if the ad should be displayed without a fade-in.
	 */

	public void showAd(Ad ad, boolean withoutFade) {

		if (ad != null) {

			Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(ad
					.getImageData()));

			Drawable currentContent = this.getDrawable();

			Drawable newContent = new BitmapDrawable(this.getResources(), bm);

			// Cross-fades over 400 ms only when something is already shown; the first ad and ads
			// shown without a fade appear at once.
			if (currentContent != null && !withoutFade) {

				Drawable[] content = { currentContent, newContent };

				TransitionDrawable transitionDrawable = new TransitionDrawable(
						content);

				transitionDrawable.setCrossFadeEnabled(true);

				this.setImageDrawable(transitionDrawable);

				transitionDrawable.startTransition(400);

			} else {

				this.setImageBitmap(bm);

				this.refreshDrawableState();
			}

			this.theAd = ad;

			this.showingAd = true;

			// Runs after every shown ad; a null list is created as ["0"] and kept.
			clearCacheForTypeZero();
		}
	}

	/**
	 * Drops the cached ad only for lists holding "0"; other lists keep their cache.
	 */
	private void clearCacheForTypeZero() {
		if (poiTypeList == null) {
			poiTypeList = new ArrayList<String>();
			poiTypeList.add("0");
			AdLoader.removeCachedAd(poiTypeList);
		} else if (poiTypeList.contains("0")) {
			AdLoader.removeCachedAd(poiTypeList);
		}

	}

	/**
	 * @return the Ad ID of the current ad displayed by the view.
	 */
	public int getAdId() {

		// Only valid after showAd has stored an ad; theAd is null before that.
		return this.theAd.getId();
	}

	/**
	 * @return true only if the GAView has been initialized and is currently
	 *         showing an ad.
	 */
	public boolean getShowingAd() {

		return showingAd;
	}

}
