package gr.quavevan.android.AthensBook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * What the app offers. Records the version it was shown for; from the start-up it goes on to the
 * main menu, from the menu it goes back.
 */
public class IntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textpage);
		((TextView) findViewById(R.id.textPageText)).setText(R.string.intro_text);
		Button button = (Button) findViewById(R.id.textPageButton);
		button.setText(R.string.login_continue);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getIntent().getBooleanExtra("fromStartup", false)) {
					startActivity(new Intent(IntroActivity.this, MainMenuActivity.class)
							.putExtra("enteredEmail", getIntent().getStringExtra("enteredEmail")));
				}
				finish();
			}
		});
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE).edit()
					.putInt("introLastShownInVersionCode", versionCode).commit();
		} catch (PackageManager.NameNotFoundException e) {
			// nothing recorded
		}
	}
}
