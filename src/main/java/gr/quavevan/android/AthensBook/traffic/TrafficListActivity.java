/*
 * Shows a scrolling list of traffic events handed over in the launching Intent, each row giving
 * street, description and a type icon. onCreate tints the status bar, sets up the ad view, then
 * binds the parcelled events to a RecyclerView through an inner adapter that reads the activity's
 * events field.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.poi.DividerItemDecoration;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;

public class TrafficListActivity extends Activity {

	private ArrayList<TrafficEvent> events;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller may pass a tintColor extra; without it the status bar uses the grey colour
		// resource.
		int color = getIntent().getIntExtra("tintColor",
				getResources().getColor(R.color.cosmicalgrey));
		UiUtils.setStatusBarColor(getWindow(), color, true);

		// Android accepts window features only before content is set, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.listview);
		GAView geoads = (GAView) findViewById(R.id.geoadsView);
		ArrayList<String> poiTypes = new ArrayList<String>();
		poiTypes.add("22");
		geoads.setPoiType(poiTypes);

		// Without extras the layout still appears, but no adapter is attached, so the list stays
		// empty.
		if (getIntent() != null && getIntent().getExtras() != null) {
			events = getIntent().getExtras().getParcelableArrayList("events");
			// An absent or empty list closes the activity at once; the return keeps the list setup
			// below from running.
			if (events == null || events.size() <= 0) {
				finish();
				return;
			}
			RecyclerView poiListView = (RecyclerView) findViewById(R.id.thePoiList);
			// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
			// resizing itself when data changes.
			poiListView.setHasFixedSize(true);
			LinearLayoutManager lm = new LinearLayoutManager(this,
					LinearLayoutManager.VERTICAL, false);
			poiListView.setLayoutManager(lm);
			poiListView.addItemDecoration(
					new DividerItemDecoration(this, R.drawable.listview_main_divider));
			TrafficAdapter adapter = new TrafficAdapter();
			poiListView.setAdapter(adapter);
		}
	}

	/**
	 * Reads the enclosing activity's events list directly, so that field must be filled before
	 * this adapter is set.
	 */
	private class TrafficAdapter extends RecyclerView.Adapter<TrafficAdapter.EventViewHolder> {

		public TrafficAdapter() {
			super();
		}

		@Override
		public EventViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View cellView = inflater.inflate(R.layout.cell_trafficevent,
					parent, false);
			EventViewHolder vh = new EventViewHolder(cellView);
			vh.cellView.setLongClickable(false);
			vh.cellView.setClickable(true);
			vh.cellView.setFocusable(true);
			return vh;
		}

		@Override
		public void onBindViewHolder(EventViewHolder holder, int position) {
			TrafficEvent event = events.get(position);
			if (event != null) {
				holder.streetView.setText(event.getStreet());
				holder.descriptionView.setText(event.getDescription());
				// The raw Greek type is passed because it is the icon table's key; the English
				// label would not match and would always fall back to caution.
				holder.iconView.setImageDrawable(getResources().getDrawable(
						TrafficEvent.iconResourceFor(event.getType(true))));
			}
		}

		@Override
		public int getItemCount() {
			// Returns zero while events is still null, so an early layout pass does not fail.
			return events != null ? events.size() : 0;
		}

		public class EventViewHolder extends RecyclerView.ViewHolder {
			protected View cellView;
			protected TextView descriptionView;
			protected TextView streetView;
			protected ImageView iconView;

			/**
			 * Looks up the three child views once per holder, so each bind reuses them instead of
			 * calling findViewById again.
			 */
			public EventViewHolder(View cellView) {
				super(cellView);
				this.cellView = cellView;
				descriptionView = (TextView) cellView
						.findViewById(R.id.TrafficEventDesc);
				streetView = (TextView) cellView
						.findViewById(R.id.TrafficEventStreet);
				iconView = (ImageView) cellView
						.findViewById(R.id.TrafficEventIcon);
			}
		}
	}
}
