/*
 * Opens the screen reached when an ad is clicked. It reads the targetUri extra, adds a 50 dp
 * header image and picks a handler by the URI's form. YouTube links go to another app through
 * ACTION_VIEW, and the activity stays open with only the header. URIs containing video: play in
 * the gavideo layout, and maps.google.com links with q=…@lat,lng&z=zoom show a centred map
 * fragment. Other http(s) links open in an in-app WebView after placeholder substitution, and any
 * remaining scheme is handed off and the activity finishes. Header drawables and the placeholder
 * values come from static AdLoader methods.
 */
package gr.quavevan.android.geoads;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import gr.quavevan.android.geoads.video.VideoPlayerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Activity to show an advertiser's HTML link. The Activity handles any required
 * format and encoding on the target url and then simply opens a webview to it.
 */
public class GATargetActivity extends FragmentActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A null or empty value skips the whole dispatch below, so no content view is ever set.
		String targetUri = getIntent().getStringExtra("targetUri");

		// Both window settings must come before setContentView, because requestWindowFeature
		// throws once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Density turns dp into pixels. At a density of 2.0, the 50 dp header below becomes 100
		// px.
		float scale = getResources().getDisplayMetrics().density;

		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setClickable(true);

		LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		headerParams.height = (int) (50 * scale);

		final ImageView imageView = new ImageView(this);

		// Any failure to load or tint the header is swallowed, which leaves a plain header instead
		// of crashing. A null background from getBackground also lands here.
		try {
			Drawable logo = AdLoader.getLogoDrawable();
			Drawable backHead = AdLoader.getBackheadDrawable();

			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				imageView.setBackground(backHead);
			} else {
				imageView.setBackgroundDrawable(backHead);
			}
			imageView.setImageDrawable(logo);
			imageView.getBackground().setColorFilter(Color.BLACK,
					PorterDuff.Mode.SCREEN);

		} catch (Exception e) {
		}

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mainView.addView(imageView, headerParams);

		/** Youtube url */
		// 1. http://www.youtube.com/watch?v=0cKnyb7jHRg (normal youtube url)
		// 2. https://www.youtube.com/watch?v=0cKnyb7jHRg (normal youtube url
		// (ssl))
		if (targetUri != null && !targetUri.equals("")) {

			if (targetUri.contains("youtube.com")) {

				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
				startActivity(viewIntent);
			} else
			/** VideoUrl */
			if (targetUri.contains("video:")) {
				// Drops six characters, the length of "video:". For "video:clip.mp4" this gives
				// "clip.mp4".
				String videoTargetUri = targetUri.substring(6);
				setContentView(R.layout.gavideo);
				VideoPlayerHelper videoPlayer = new VideoPlayerHelper();
				videoPlayer.playVideo(GATargetActivity.this, videoTargetUri);

				// Returning here skips the setContentView(mainView) at the end, which would
				// replace the video layout.
				return;
			} else if (targetUri.startsWith("http://maps.google.com") && targetUri.matches(".*q=.*@.*&z=.*")) {
				String[] urlParts = targetUri.split("q=");
				String query = urlParts[1];
				String[] queryParts = query.split("@");
				final String position = queryParts[1];
				final String[] positionParts = position.split("&z=");
				final String coordinates = positionParts[0];
				final String[] latLng = coordinates.split(",");

				FrameLayout mapView = new FrameLayout(this);
				// The fragment transaction needs a container with an id. A generated id cannot
				// collide with ids from layout resources.
				mapView.setId(View.generateViewId());

				SupportMapFragment mapFragment = new SupportMapFragment();
				getSupportFragmentManager().beginTransaction().add(mapView.getId(), mapFragment).commit();

				// The camera can be moved only after the map is ready, so the centre and zoom are
				// applied in this callback.
				mapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap googleMap) {

						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(Double.parseDouble(latLng[0]),
										Double.parseDouble(latLng[1])),
								Integer.parseInt(positionParts[1])));
					}
				});

				mainView.addView(mapView, mapParams);

			} else if (targetUri.startsWith("http")
					|| targetUri.startsWith("https")) {

				// Placeholders are filled in before the first load, so the page receives the
				// substituted values.
				String targetUrl = substitutePlaceholders(targetUri);

				final WebView webView = new WebView(this);
				webView.getSettings().setJavaScriptEnabled(true);

				webView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onGeolocationPermissionsShowPrompt(
							final String origin,
							final GeolocationPermissions.Callback callback) {
						// Every dialog path calls callback.invoke, so the page always gets an
						// answer. Passing false as the retain flag means the choice is not
						// remembered and the page asks again next time.
						new AlertDialog.Builder(GATargetActivity.this)
								.setMessage(origin
										+ " would like to use your location.")
								.setPositiveButton("Allow",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												callback.invoke(origin, true,
														false);
											}
										})
								.setNegativeButton("Deny",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												callback.invoke(origin, false,
														false);
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												// Dismissing the dialog counts as a denial.
												callback.invoke(origin, false,
														false);
											}
										}).show();
					}
				});

				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {

						// tel: goes to the dialer intent, mailto: to a mail app, market: to a viewer,
						// and all else loads in this WebView; true is always returned because the
						// load is handled here.
						if (url != null
								&& (url.startsWith("tel:") || url
										.startsWith("mailto:"))) {
							// mailto: opens a composer through SENDTO, while tel: opens the dialer
							// prefilled through DIAL rather than placing the call.
							Intent intent = new Intent(url.startsWith("mailto:") ? Intent.ACTION_SENDTO
									: Intent.ACTION_DIAL, Uri.parse(url));
							GATargetActivity.this.startActivity(intent);
						} else if (url != null && url.startsWith("market://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(url));
							GATargetActivity.this.startActivity(intent);
						} else {
							view.loadUrl(url);
						}

						return true;
					}
				});

				// Without multiple-window support, links that target a new window have no second
				// window to open in.
				webView.getSettings().setSupportMultipleWindows(false);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				mainView.addView(webView, webParams);
				// The view is added to the layout before loading starts, and setContentView at the
				// end shows it.
				webView.loadUrl(targetUrl);
			} else {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
				startActivity(viewIntent);
				finish();
				return;
			}
			/** Set Content View */
			setContentView(mainView);

		}
	}

	/**
	 * Each AdLoader extra with key K replaces every "[:K:]" in the URL with the URL-encoded value.
	 * For example, key lat with value "37.9 N" turns "[:lat:]" into "37.9+N".
	 */
	private String substitutePlaceholders(String targetUri) {
		String target = targetUri;
		/**
		 * Replaces any present placeholders in the target url with the values
		 * set in the Extras.
		 */
		for (Map.Entry<String, String> extra : AdLoader.getExtras().entrySet()) {
			try {
				// URLEncoder output holds no $ or \, so replaceAll inserts the encoded value
				// literally.
				target = target.replaceAll(
						Pattern.quote("[:") + extra.getKey()
								+ Pattern.quote(":]"),
						URLEncoder.encode(extra.getValue(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}

		return target;
	}

}
