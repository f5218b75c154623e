/*
 * Styles each row of a string-array list: the base ArrayAdapter builds the row, then getView gives
 * it a fixed background, padding scaled to screen density, grey text and a Roboto font loaded from
 * the app's assets.
 */
package gr.quavevan.android.AthensBook.lists;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;

public class OptionsItemAdapter extends ArrayAdapter<String> {
	
	Context context;
	String [] items;
	
	public OptionsItemAdapter(Context context, int resource, int textViewResourceId, String [] items) {
		super(context, resource, textViewResourceId, items);
		
		this.context = context;
		this.items = items;
	}

	/**
	 * The context must be an Activity, because it is cast to read the window's density. The
	 * padding of 20 and 10 scales with that density, for example to 30 and 15 px at density 1.5.
	 * The font is loaded from the assets again on every call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View listitem = super.getView(position, convertView, parent);
		listitem.setBackgroundResource(R.drawable.listbookmarks_optionsitem_bg);
		TextView textItem = (TextView) listitem.findViewById(android.R.id.text1);
        float scale = UiUtils.getDisplayDensity(((Activity)context).getWindow());
        Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        textItem.setPadding((int)(20*scale), 0, (int)(10*scale), 0);
        textItem.setText(items[position]);
        textItem.setTextColor(Color.parseColor("#444444"));
        textItem.setTypeface(roboto);
        return listitem;

	}
}
