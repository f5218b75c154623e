/*
 * Runs the start-up screen: it scales the background image across the bottom of the screen, shows
 * the version name, prepares Google sign-in, starts location updates when permitted and registers
 * with the NetworkManager as a StartupListener. The network side then drives it through
 * onStartupEvent: a gotNet result leads to a version check, and the version result leads to a
 * silent Google sign-in. handleSignInResult then signs in, continues without an account or opens
 * the login screen. Branding and login-success events go to proceedToMain, which opens the intro
 * or the main menu. Bad credentials delete the stored token and open the login screen.
 */
package gr.quavevan.android.AthensBook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import gr.quavevan.android.AthensBook.auth.LoginSignupActivity;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener, StartupListener {

	private GoogleApiClient apiClient;

	private AthensBook app;

	/**
	 * The screen rectangle the background image is drawn into, plus the image's intrinsic size;
	 * both are passed to the login screen as extras.
	 */
	private float
		rectLeft, rectTop, rectRight, rectBottom, imageWidth, imageHeight;
	private int versionCode;
	/**
	 * firstStart is copied from the application in onCreate, and playServicesMissing is set when
	 * checkPlayServices fails.
	 */
	private boolean firstStart = true, playServicesMissing = false;
	private SharedPreferences prefs;

	/**
	 * The NetworkManager instance, seen through AppService; it delivers startup events to this
	 * activity until removeListener is called.
	 */
	private AppService startupController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup wallpaper
		final Point currentScreenSize = UiUtils.getScreenSize(getWindowManager());
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splash);
		// Must setup wallpaper here not in Theme or Manifest!
		ImageView logoImageView = (ImageView) findViewById(R.id.splashBackgroundImage);
		Drawable drawable = logoImageView.getDrawable();
		imageWidth = drawable.getIntrinsicWidth();
		imageHeight = drawable.getIntrinsicHeight();
		// Fits the image to the full screen width, keeps its aspect ratio and anchors it to the
		// bottom. For a 1000 by 500 image on a 1080 by 1920 screen, aspect is 0.5, desiredHeight
		// is 540 and rectTop is 1380, so the image fills the lowest 540 pixels.
		float aspect = imageHeight / imageWidth;
		float desiredHeight = aspect * currentScreenSize.x;
		rectLeft = 0;
		rectTop = currentScreenSize.y - desiredHeight;
		rectRight = currentScreenSize.x;
		rectBottom = currentScreenSize.y;
		RectF imageRect = new RectF(0, 0, imageWidth, imageHeight);
		RectF screenRect = new RectF(rectLeft, rectTop, rectRight, rectBottom);
		Matrix transform = logoImageView.getImageMatrix();
		// FILL maps the image rectangle exactly onto the screen rectangle; since the two share an
		// aspect ratio, the image scales evenly.
		transform.setRectToRect(imageRect, screenRect, Matrix.ScaleToFit.FILL);
		logoImageView.setImageMatrix(transform);

		// Stays null if the package lookup fails, and the concatenation below then shows the text
		// null after the label.
		String version = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		TextView versionNameView = (TextView) findViewById(R.id.VersionTextView);
		versionNameView.setText(getResources().getString(R.string.sversion) + " " + version);

		// Asks for the email and an ID token as part of the sign-in result later handed to
		// signInWithAccount.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
			.build();

		// enableAutoManage ties connecting and disconnecting the client to this activity's
		// lifecycle and routes connection failures to onConnectionFailed.
		apiClient = new GoogleApiClient.Builder(this)
			.enableAutoManage(this, this)
			.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
			.build();

		app = (AthensBook) getApplication();
		firstStart = app.isFirstStart();
		if (!app.usesLiveLocation()) {
			app.useLiveLocation();
		}

		try {
			// versionCode stays 0 if the lookup fails; it is sent with the version check and
			// compared with the server's latest release.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// checkPlayServices may already have shown an error dialog or finished the activity, but
		// the rest of onCreate still runs.
		if (!checkPlayServices()) {
			playServicesMissing = true;
		}

		// Before Android 6.0 location permissions are granted at install, so updates start at
		// once; from 6.0 on they start only if both coarse and fine location are granted.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			|| ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			&& (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
			app.startLocationUpdates(null);
		}
		// Named preferences file; proceedToMain reads the intro version from it.
		prefs = getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		startupController = NetworkManager.getInstance((Context) this);
		// Registered last, after prefs and the other fields used by the event handlers are set.
		startupController.registerCallback(this);
	}

	private boolean checkPlayServices() {
		boolean result = true;
		GoogleApiAvailability gmsApi = GoogleApiAvailability.getInstance();
		int playServicesAvail = gmsApi.isGooglePlayServicesAvailable(this);
		// Any status other than SUCCESS gives false. A resolvable one shows the system dialog with
		// request code 9000 and keeps the activity; any other logs and finishes it.
		if (playServicesAvail != ConnectionResult.SUCCESS) {
			result = false;
			if (gmsApi.isUserResolvableError(playServicesAvail)) {
				// the user can resolve it, show the error dialog
				gmsApi.getErrorDialog(this, playServicesAvail, 9000).show();
			} else {
				Log.e("AthensBook", "Missing Google play services.");
				finish();
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the location updates started in onCreate whenever the splash leaves the
		// foreground.
		app.stopLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports an app activation to the Facebook SDK each time the splash resumes.
		AppEventsLogger.activateApp(this);
	}

	@Override
	public synchronized void onStartupEvent(String event, Object param) {
		if (event == "gotNet") {
			// For gotNet the payload is a Boolean; unboxing a null payload would throw
			// NullPointerException.
			boolean hasNet = (Boolean) param;
			if (hasNet) {
				startupController.checkVersion(this, versionCode);
			} else {
				showStatus(getString(R.string.neednet));
			}
		} else if (event == "versionCheck") {
			// A null or empty version response skips the update check, but the silent sign-in
			// below starts either way.
			if (param != null) {
				if (!((String) param).equals("")) {
					handleVersionResponse((String) param);
				}
			}
			
			OptionalPendingResult<GoogleSignInResult> opRes = Auth.GoogleSignInApi.silentSignIn(apiClient);
			// isDone is true when a cached sign-in is available; otherwise the result arrives
			// later through the callback.
			if (opRes.isDone()) {
				Log.d("AthensBook", "Got cached Google sign-in!");
				handleSignInResult(opRes.get());
			} else {
				opRes.setResultCallback(new ResultCallback<GoogleSignInResult>() {
					@Override
					public void onResult(GoogleSignInResult result) {
						handleSignInResult(result);
					}
				});
			}
		} else if (event == "gotBrandingSuccess" || event == "gotBrandingFail") {
			proceedToMain();
		} else if (event == "userLoginSuccess") {
			proceedToMain();
		} else if (event == "userLoginBadCredentials") {
			// Delete token
			File reggedFile = new File(getFilesDir(), "registrationToken");
			if (reggedFile.exists()) {
				reggedFile.delete();
			}
			// Show login activity.
			Intent launchLoginIntent = new Intent(this, LoginSignupActivity.class);
			// Passes the splash image geometry; handleSignInResult sends the same six extras.
			launchLoginIntent.putExtra("left", rectLeft);
			launchLoginIntent.putExtra("top", rectTop);
			launchLoginIntent.putExtra("right", rectRight);
			launchLoginIntent.putExtra("bottom", rectBottom);
			launchLoginIntent.putExtra("imageWidth", this.imageWidth);
			launchLoginIntent.putExtra("imageHeight", this.imageHeight);
			launchLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Unregistered before leaving, so no further startup events reach the finishing
			// activity.
			startupController.removeListener(this);
			startActivity(launchLoginIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
		}
		
	}

	/**
	 * Connection failures of the auto-managed client are ignored.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
	}
	
	/**
	 * When result.isSuccess() is true, sign-in continues with the account and this listener is removed.
	 * Otherwise firstStart decides between the login screen and continuing without an
	 * account.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		Log.i("AthensBook", result.toString());
		if (result.isSuccess()) {
			startupController.signInWithAccount(result, this);
			startupController.removeListener(this);
		} else {
			if (firstStart) {
				// Same login intent, extras and flags as the userLoginBadCredentials branch.
				Intent launchLoginIntent = new Intent(this, LoginSignupActivity.class);
				launchLoginIntent.putExtra("left", rectLeft);
				launchLoginIntent.putExtra("top", rectTop);
				launchLoginIntent.putExtra("right", rectRight);
				launchLoginIntent.putExtra("bottom", rectBottom);
				launchLoginIntent.putExtra("imageWidth", this.imageWidth);
				launchLoginIntent.putExtra("imageHeight", this.imageHeight);
				launchLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startupController.removeListener(this);
				startActivity(launchLoginIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
			} else {
				startupController.signInWithoutAccount(this);
				startupController.removeListener(this);
			}
		}
	}
	
	private void showStatus(String message) {
		TextView statusTextView = (TextView) findViewById(R.id.splashStatusTxt);
		ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.ProgressBar01);
		// INVISIBLE hides the spinner but keeps its space, so the status text does not shift.
		progressSpinner.setVisibility(View.INVISIBLE);
		statusTextView.setText(message);
	}

	private void handleVersionResponse(String json) {
		try {
			JSONObject jRoot = new JSONObject(json);
			// Example: with versionCode 40, a latest_release_version of 42 shows error_message_gr
			// when the device language is el and that field is present and not null, and otherwise
			// shows error_message_en if present. A value of 40 or less changes nothing.
			if (jRoot.has("latest_release_version")) {
				int latestVersion = jRoot.getInt("latest_release_version");
				if (latestVersion > versionCode) {
					String errorMessage;
					if (Locale.getDefault().getLanguage().equals("el")
						&& jRoot.has("error_message_gr")
						&& !jRoot.isNull("error_message_gr")) {
						errorMessage = jRoot.getString("error_message_gr");
						showStatus(errorMessage);
					} else if (jRoot.has("error_message_en") && !jRoot.isNull("error_message_en")) {
						errorMessage = jRoot.getString("error_message_en");
						showStatus(errorMessage);
					}
					// The update starts through the controller with both version codes only when
					// no market app is installed and autoupdate_url is given.
					if (!UiUtils.hasMarketApp(getPackageManager())) {
						if (jRoot.has("autoupdate_url") && !jRoot.isNull("autoupdate_url")) {
							String downloadLink = jRoot.getString("autoupdate_url");
							startupController.startAppUpdate(versionCode, latestVersion, downloadLink);
						}
					}
				}
			}
		} catch (JSONException e) {
			// malformed response is ignored
		}
		
	}

	/**
	 * Synchronized like onStartupEvent. It does nothing unless tryPassStartup() is true, in which case
	 * the splash stays up.
	 */
	private synchronized void proceedToMain() {
		// Reached from the branding and login-success events; the screen changes only when
		// tryPassStartup returns true.
		if (startupController.tryPassStartup()) {
			startupController.refreshUnviewedCount();
			startupController.syncLists();
			startupController.unsubscribe(null); 
			
			// If the lookup fails, 99999 is used, so any intro version stored below it still shows
			// the intro.
			int currentVersionCode = 99999;
			try {
				currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
			}
			// Example: a stored 0, meaning no intro version was recorded, is below any positive
			// versionCode, so the intro shows; a stored value equal to the current code goes
			// straight to the main menu.
			boolean shouldShowIntroScreens = prefs.getInt("introLastShownInVersionCode", 0) < currentVersionCode;
			
			if (!shouldShowIntroScreens) {
				Intent finishIntent = new Intent(this, MainMenuActivity.class);
				startActivity(finishIntent);
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
				finish();
			} else {
				Intent finishIntent = new Intent(this, IntroActivity.class);
				// Marks the intro as opened from startup.
				finishIntent.putExtra("fromStartup", true);
				startActivity(finishIntent);
				finish();				
			}
		}
	}

}
