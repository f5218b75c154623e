/*
 * Shows the tip terms layout with no title bar; its discard button only closes the screen and
 * returns nothing to the caller.
 */
package gr.quavevan.android.AthensBook.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;

public class TipTermsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, since window features cannot be requested once
		// content is set.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView (R.layout.details_tipterms);

		TextView discardButton = (TextView) findViewById(R.id.detailsTipTermsDiscardButton);
		discardButton.setOnClickListener(new DiscardClickListener());
		
	}
	
	private class DiscardClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v)
			{
				TipTermsActivity.this.finish();
			}
	}

}
