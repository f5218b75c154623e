/*
 * Reuses the shared text page layout; tapping the button asks the system for location, and the
 * system's answer, whatever it is, leads straight back to the main menu.
 */
package gr.quavevan.android.AthensBook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Says why the location is needed and asks for it again; then back to the main menu.
 */
public class PermissionsExplanationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textpage);
		((TextView) findViewById(R.id.textPageText)).setText(R.string.permissions_explanation);
		Button button = (Button) findViewById(R.id.textPageButton);
		button.setText(R.string.permissions_allow);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code 0 and the grant results are never checked, so a denial ends
				// here exactly like a grant.
				ActivityCompat.requestPermissions(PermissionsExplanationActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Intent menu = new Intent(this, MainMenuActivity.class);
		// CLEAR_TOP clears the activities above an existing main menu in the task, this one
		// included, instead of stacking a second menu.
		menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(menu);
		finish();
	}
}
