/*
 * Shared base for screens that show eight amenities, each as an image/text pair. onCreate inflates
 * the layout, lets the subclass set up its views through initViews, then reads the "amenitiesMap"
 * extra and dims every pair whose key has no value or a value of 0. Subclasses supply the keys
 * through getAmenityKeys, matched by index with imageIds and textIds. If no amenity is present, a
 * "no additional info" view is made visible.
 */
package gr.quavevan.android.AthensBook.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AmenitiesActivity extends Activity
{

	/**
	 * Index i here, in textIds and in the key array from getAmenityKeys all refer to the same
	 * amenity, so the three must stay in the same order.
	 */
	protected int[] imageIds = new int[] { R.id.detailsAmenitiesImage1, R.id.detailsAmenitiesImage2, 
		R.id.detailsAmenitiesImage3, R.id.detailsAmenitiesImage4, R.id.detailsAmenitiesImage5,
		R.id.detailsAmenitiesImage6, R.id.detailsAmenitiesImage7, R.id.detailsAmenitiesImage8 };
	protected int[] textIds =  new int[] { R.id.detailsAmenitiesText1, R.id.detailsAmenitiesText2, 
		R.id.detailsAmenitiesText3, R.id.detailsAmenitiesText4, R.id.detailsAmenitiesText5,
		R.id.detailsAmenitiesText6, R.id.detailsAmenitiesText7, R.id.detailsAmenitiesText8 };
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView (R.layout.details_amenities);

		TextView discardButton = (TextView) findViewById(R.id.detailsAmenitiesDiscardButton);
		discardButton.setOnClickListener(new DiscardButtonListener());
		
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> amenitiesMap = (HashMap<String,Integer>) getIntent().getSerializableExtra("amenitiesMap");
		// A missing extra becomes an empty map, so all eight pairs are dimmed and the no-info
		// notice is shown.
		if (amenitiesMap == null) {
			amenitiesMap = new HashMap<String, Integer>();
		}
		
		// Runs after setContentView so that subclass lookups find the inflated views, and before
		// the dimming so any setup it does is not applied after it.
		initViews();
		
		updateAmenityViews(amenitiesMap);
		
	}

	private void updateAmenityViews(HashMap<String, Integer> amenitiesMap)
	{
		ArrayList<Integer> imagesToDim = new ArrayList<Integer>();
		ArrayList<Integer> textsToDim = new ArrayList<Integer>();
		boolean noAdditionalInfo = true;
		String[] amenityKeys = getAmenityKeys();
		// Fixed bound of 8, so getAmenityKeys must return at least eight keys. Example: a value of
		// 0 for keys[2] dims detailsAmenitiesImage3 and detailsAmenitiesText3.
		for (int i = 0; i < 8; i++) {
			if (amenitiesMap.get(amenityKeys[i]) == null || amenitiesMap.get(amenityKeys[i]).equals(0) ) {
				imagesToDim.add(imageIds[i]);
				textsToDim.add(textIds[i]);
			} else {
				noAdditionalInfo = false;
			}
		}
		
		// Child 0 of the content frame is the root of the inflated layout, and the id lists are
		// resolved under it.
		UiUtils.setImageAlphaByIds(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), imagesToDim, 55);
		UiUtils.setTextColorByIds(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), textsToDim, getResources().getColor(R.color.lightGray));
		
		// Still true only if all eight lookups were null or 0.
		if (noAdditionalInfo) {
			findViewById(R.id.detailsAmenitiesNoAdditionalInfo).setVisibility(View.VISIBLE);
		}
		
	}
	
	private class DiscardButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			AmenitiesActivity.this.finish();
		}
	}
	
	protected abstract void initViews();
	protected abstract String[] getAmenityKeys();
	
}
