/*
 * Screen where the user picks a display name for tips. The Set button checks the text locally. If
 * it passes, the button shows a busy state and NetworkManager submits the name. The server's
 * answer comes back through onStartupEvent, which either closes the screen with a success flag or
 * shows an error and re-enables the button.
 */
package gr.quavevan.android.AthensBook.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.NetworkManager;

public class DisplayNameActivity extends Activity implements StartupListener
{

	EditText nameEditText;
	ViewSwitcher okSwitcher;
	LinearLayout setButton;

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView (R.layout.details_tipdisplayname);
	
		nameEditText = (EditText) findViewById(R.id.detailsTipDisplayNameEditText);
		// Clears any error shown on the field as soon as it is touched. Returning false lets the
		// touch go on to its normal handling, such as focus and cursor placement.
		nameEditText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				nameEditText.setError(null);
				return false;
			}
		});
		
		okSwitcher = (ViewSwitcher) findViewById(R.id.detailsTipDisplayNameOkSwitcher);
		okSwitcher.setDisplayedChild(0);
		
		setButton = (LinearLayout) findViewById(R.id.detailsTipDisplayNameSetButton);
		setButton.setOnClickListener(new SetButtonClickListener());
	}
	
	@Override
	public void onBackPressed() {
		finishWithStatus(false);
	}
	
	private void finishWithStatus(boolean success) {
		okSwitcher.setDisplayedChild(0);
		Intent intent = new Intent();
		intent.putExtra("displayNameStatus", success);
		setResult(RESULT_OK, intent);
        finish();
	}
	
	private class SetButtonClickListener implements View.OnClickListener {

		// Latin and Greek letters (with their accented forms), digits and spaces
		String allowedPattern = 
			"^"+"[\u0391-\u03a9\u03b1-\u03c9\u0386\u0388-\u038a\u038c\u038e-\u0390\u03aa-\u03b0\u03ca-\u03ce"+"A-Za-z"+"0-9 ]*$";
		
		@Override
		public void onClick(View v)
		{
            String dname = nameEditText.getText().toString();
            // Checks run in order and only the first failure is shown. For example, "Ann" (3
            // characters) gets the too-short error before the character check runs, and 41
            // characters gets too-long. Accepted lengths are 5 to 40 inclusive.
            if (dname == null || dname.equals("")) {
            	showError(nameEditText, R.string.detailsTipDisplayNameIsEmptyError);
            } else if (dname.length() < 5) {
            	showError(nameEditText, R.string.detailsTipDisplayNameTooShortError);
            } else if (dname.length() > 40) {
            	showError(nameEditText, R.string.detailsTipDisplayNameTooLongError);
            } else if (!dname.matches(allowedPattern)) {
            	showError(nameEditText, R.string.detailsTipDisplayNameInvalidCharsError);
            } else {
        		// Child 1 of the switcher is the busy state, and disabling the button blocks a
        		// second submit until onStartupEvent re-enables it.
        		okSwitcher.setDisplayedChild(1);
				setButton.setEnabled(false);
				NetworkManager.getInstance(DisplayNameActivity.this).setTipDisplayedName(DisplayNameActivity.this, dname);
            }
		}
		
	}

	/**
	 * The view is cast to EditText, so callers must pass one.
	 */
	private void showError(View viewComponent, int errorStringId) {
		UiUtils.setErrorBackground(viewComponent);
		((EditText) viewComponent).setError(getString(errorStringId));
	}
	

	@Override
	public void onStartupEvent(String eventName, Object eventArg)
	{
		// Ignores events with any other name. For this event, "success" closes the screen, "fail"
		// means the name is taken, and any other argument, including null, is reported as a
		// network or other error.
		if (eventName != null && eventName.equals("setTipDisplayedName"))
		{
			if (eventArg != null && ((String)eventArg).equals("success")) {
				
				finishWithStatus(true);
				
			} else if (eventArg != null && ((String)eventArg).equals("fail")) {
				
				showError(nameEditText, R.string.detailsTipDisplayNameNotAvailableError);
				
			} else {

				showError(nameEditText, R.string.detailsTipDisplayNameNetworkOrOtherError);
				
			}
			
			// Also runs after a successful finish, where it only resets views on a closing screen.
			setButton.setEnabled(true);
    		okSwitcher.setDisplayedChild(0);
		}
	}
	
}
