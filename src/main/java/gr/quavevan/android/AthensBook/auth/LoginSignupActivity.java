package gr.quavevan.android.AthensBook.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.IntroActivity;
import gr.quavevan.android.AthensBook.MainMenuActivity;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

/**
 * First-start screen: the splash's background where the splash drew it, an optional e-mail, and
 * a start without an account; then, as after the splash, the intro or the main menu, which gets
 * the e-mail as "enteredEmail".
 */
public class LoginSignupActivity extends Activity implements StartupListener {

	private String enteredEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		Intent intent = getIntent();
		ImageView background = (ImageView) findViewById(R.id.loginBackgroundImage);
		Matrix transform = new Matrix();
		transform.setRectToRect(new RectF(0, 0, intent.getFloatExtra("imageWidth", 1), intent.getFloatExtra("imageHeight", 1)),
				new RectF(intent.getFloatExtra("left", 0), intent.getFloatExtra("top", 0),
						intent.getFloatExtra("right", 1), intent.getFloatExtra("bottom", 1)), Matrix.ScaleToFit.FILL);
		background.setImageMatrix(transform);

		findViewById(R.id.loginContinueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				String email = ((EditText) findViewById(R.id.loginEmailEditText)).getText().toString().trim();
				enteredEmail = email.length() == 0 ? null : email;
				NetworkManager.getInstance(LoginSignupActivity.this).signInWithoutAccount(LoginSignupActivity.this);
			}
		});
	}

	@Override
	public void onStartupEvent(String event, Object param) {
		if (event == "gotBrandingSuccess" || event == "gotBrandingFail") {
			// The start ends as the splash ends it: the unviewed count, the lists sync, the display
			// name check, then the intro when it was not shown for this version, else the main menu.
			AppService service = NetworkManager.getInstance(this);
			if (!service.tryPassStartup()) {
				return;
			}
			service.refreshUnviewedCount();
			service.syncLists();
			service.unsubscribe(null);
			int versionCode = 99999;
			try {
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// the intro is shown
			}
			boolean showIntro = getSharedPreferences("gr.quavevan.android.AthensBook", MODE_PRIVATE)
					.getInt("introLastShownInVersionCode", 0) < versionCode;
			Intent next = new Intent(this, showIntro ? IntroActivity.class : MainMenuActivity.class);
			next.putExtra("fromStartup", true);
			next.putExtra("enteredEmail", enteredEmail);
			startActivity(next);
			if (!showIntro) {
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			}
			finish();
		} else if (event == "userLoginBadCredentials") {
			Toast.makeText(this, R.string.neednet, Toast.LENGTH_LONG).show();
			findViewById(R.id.loginContinueButton).setEnabled(true);
		}
	}
}
