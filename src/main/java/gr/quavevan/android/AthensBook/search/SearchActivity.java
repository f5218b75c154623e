/*
 * Runs a live point-of-interest search screen: typing at least four characters schedules a query
 * 800 ms after the last edit, the session sends it, and the reply comes back through
 * onStartupEvent. That reply is parsed, sorted by weight, distance and rating, and stored in
 * results, a field shared by the activity and its inner adapter. Each row shows name, type,
 * address and distance, builds a spoken description, and offers bookmark options on long press or
 * the options button. Tapping a restaurant, bar or supermarket (kinds 14, 17, 16) opens its
 * details screen through onItemClick; any other kind opens the map screen through onPoiData.
 */
package gr.quavevan.android.AthensBook.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.branding.LoadFlags;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.smarket.SmarketDetailsMainActivity;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;
import gr.quavevan.android.AthensBook.poi.PoiListBase;
import gr.quavevan.android.AthensBook.poi.PoiSorter;
import gr.quavevan.android.AthensBook.poi.PoiItemClickListener;
import gr.quavevan.android.AthensBook.poi.PoiClickListener;
import gr.quavevan.android.AthensBook.poi.MapPoiClickListener;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements StartupListener, PoiDataCallback, PoiItemClickListener {

	// POI kind -> [icon drawable, title string]
	private static final HashMap<Integer, ArrayList<Integer>> cellInfoByKind = new HashMap<Integer, ArrayList<Integer>>();

	static {
		// buildCellDescription reads index 1 of each list, the title string, so any kind that can
		// appear in results needs an entry here for the spoken description to be built.
		cellInfoByKind.put(1, new ArrayList<Integer>(Arrays.asList(R.drawable.button1, R.string.pharmtitle)));
		cellInfoByKind.put(2, new ArrayList<Integer>(Arrays.asList(R.drawable.button2, R.string.gastitle)));
		cellInfoByKind.put(3, new ArrayList<Integer>(Arrays.asList(R.drawable.button3, R.string.hosptitle)));
		cellInfoByKind.put(4, new ArrayList<Integer>(Arrays.asList(R.drawable.button4, R.string.atmtitle)));
		cellInfoByKind.put(16, new ArrayList<Integer>(Arrays.asList(R.drawable.button7, R.string.supermarketstitle)));
		cellInfoByKind.put(13, new ArrayList<Integer>(Arrays.asList(R.drawable.button14, R.string.museumstitle)));
		cellInfoByKind.put(17, new ArrayList<Integer>(Arrays.asList(R.drawable.button11, R.string.barstitle)));
		cellInfoByKind.put(14, new ArrayList<Integer>(Arrays.asList(R.drawable.button9, R.string.resttitle)));
		cellInfoByKind.put(11, new ArrayList<Integer>(Arrays.asList(R.drawable.button13, R.string.winecellarstitle)));
		cellInfoByKind.put(12, new ArrayList<Integer>(Arrays.asList(R.drawable.button8, R.string.pubservtitle)));
		cellInfoByKind.put(10, new ArrayList<Integer>(Arrays.asList(R.drawable.button10, R.string.pattitle)));
		cellInfoByKind.put(30, new ArrayList<Integer>(Arrays.asList(R.drawable.button16, R.string.doctorstitle)));
	}

	/**
	 * Obtained in onCreate; a null session id there ends the activity before any view is set up.
	 */
	private AppService session;

	/**
	 * Set by onPause and checked in onResume; pausedAt is always assigned together with paused, so
	 * it is non-null whenever paused is true.
	 */
	private boolean paused;
	private Date pausedAt;

	/**
	 * Text seen by the previous onTextChanged call, updated on every change so that an edit
	 * leaving the same text does not reschedule the search.
	 */
	private String lastQuery = null;
	private EditText searchInput;
	private FrameLayout searchVeil;
	private LinearLayout messageView;
	private ProgressBar progressBar;
	private TextView statusText;
	private RecyclerView resultsList;

	/**
	 * True from startSearch until onStartupEvent fires; cancelSearch only cancels anything while
	 * it is true.
	 */
	private boolean searchPending;
	private long lastSearchTime;

	/**
	 * Sorted results shared with SearchResultsAdapter, which reads its count and rows from here;
	 * null means an empty list.
	 */
	private JSONArray results;
	private PoiSorter distanceFormatter;
	private SearchResultsAdapter adapter;
	/**
	 * Created lazily on the first details tap and then reused for every later one.
	 */
	private LoadFlags displayOptions;

	private Handler handler;

	/**
	 * Runs 800 ms after the last qualifying edit and reads the field again, so the query sent is
	 * whatever the text is at that moment rather than the text when it was posted.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			String query = SearchActivity.this.searchInput.getText().toString();

			// Rechecks the length because a runnable already posted is not removed by cancelSearch
			// unless a request is pending; text shortened below four characters in the meantime
			// leads to a cancel here instead.
			if (query.length() > 3) {
				SearchActivity.this.lastSearchTime = SystemClock.elapsedRealtime();
				SearchActivity.this.startSearch(query);
			} else {
				SearchActivity.this.cancelSearch();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = NetworkManager.getInstance(this);
		// Without a session id nothing else in onCreate runs, so every view field stays null and
		// the activity just closes.
		if(session.getSessionId()==null){
			finish();
			return;
		}else{
			
		setContentView(R.layout.searchlayout);
		UiUtils.setStatusBarColor(this.getWindow(),this.getResources().getColor(R.color.cosmicalgrey), true);
		Toolbar toolbar = (Toolbar) findViewById(R.id.theToolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(this.getResources().getColor(R.color.cosmicalgrey));
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // setElevation exists only from API 21; the 8 dp value is scaled by display density,
            // so at density 2.0 the toolbar gets 16 px.
            if (Build.VERSION.SDK_INT >=21) {
                int elevation = (int) (8.0f * UiUtils.getDisplayDensity(this.getWindow()));
                toolbar.setElevation(elevation);
            }
        }

		distanceFormatter = new PoiSorter(this);

		searchInput = (EditText) findViewById(R.id.searchText);
		searchVeil = (FrameLayout) findViewById(R.id.searchVeilView);
		messageView = (LinearLayout) findViewById(R.id.searchMsgView);
		progressBar = (ProgressBar) findViewById(R.id.searchProgress);
		statusText = (TextView) findViewById(R.id.searchStatus);

		resultsList = (RecyclerView) findViewById(R.id.searchList);
		// Row sizes do not depend on the adapter contents, which lets the list skip relayout when
		// results change.
		resultsList.setHasFixedSize(true);
		resultsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		handler = new Handler();

		searchInput.setHint(R.string.searchadvice);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
		searchInput.setLines(1);
		searchInput.setMaxLines(1);
		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();

				// Fewer than four characters, including an emptied field, shows the hint and drops
				// any pending request instead of searching.
				if (s.length() < 4) {
					SearchActivity.this.showSearchHint();
					SearchActivity.this.cancelSearch();
				}

				else if ((SearchActivity.this.lastQuery == null) || ((SearchActivity.this.lastQuery != null) && !SearchActivity.this.lastQuery.equals(query))) {
					// Shows the veil with a spinner right away, while the real request waits for
					// the debounce delay.
					SearchActivity.this.searchVeil.setVisibility(View.VISIBLE);
					SearchActivity.this.messageView.setVisibility(View.VISIBLE);
					SearchActivity.this.progressBar.setVisibility(View.VISIBLE);

					// debounce: search only after typing pauses
					SearchActivity.this.statusText.setText(R.string.searchInProgress);
					// Removing the earlier post first means a burst of typing produces a single
					// search 800 ms after the final keystroke.
					SearchActivity.this.handler.removeCallbacks(SearchActivity.this.searchRunnable);
					SearchActivity.this.handler.postDelayed(SearchActivity.this.searchRunnable, 800);
				}

				SearchActivity.this.lastQuery = query;
			}

		});

		adapter = new SearchResultsAdapter(this);
		setResultsAdapter(adapter);

		// Hides the soft keyboard once the user touches the results; returning false leaves the
		// event to the list so scrolling and taps still work.
		resultsList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboard(searchInput, SearchActivity.this);
				return false;
			}

		});
		GAView view = (GAView) findViewById(R.id.GAView1);
		ArrayList<String> types = new ArrayList<String>();
		// The ad view gets a single type "0" as its only POI type.
		types.add("0");
		view.setPoiType(types);
		
		
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ends the activity if it has been paused for more than 300000 ms, that is five minutes; a
		// shorter pause just resumes with focus in the search box.
		if ((paused) && ((new Date().getTime() - pausedAt.getTime()) > 300000)) {
			finish();
		}

		searchInput.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();

		paused = true;
		pausedAt = new Date();
	}

	private void startSearch(String keyword) {
		// Only one search is tracked at a time, so an outstanding request is cancelled before the
		// new one is sent.
		if (searchPending) {
			cancelSearch();
		}

		searchPending = true;
		// The reply is delivered asynchronously to onStartupEvent under the name "searchresults".
		session.searchPois(this,keyword);
	}

	private void cancelSearch() {
		// With no request pending this does nothing, not even removing a posted runnable.
		if (searchPending) {

			handler.removeCallbacks(searchRunnable);
			// Asks the session to drop this activity's outstanding request before clearing the
			// flag.
			session.cancelRequest(this, 21);

			searchPending = false;
		}
	}

	/**
	 * Leaves the veil visible over the list with the spinner hidden and the four-character advice
	 * text.
	 */
	private void showSearchHint() {
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setText(R.string.search4chars);
		searchVeil.setVisibility(View.VISIBLE);
	}

	public void setResultsAdapter(RecyclerView.Adapter adapter) {
		resultsList.setAdapter(adapter);
	}

	@Override
	public void onStartupEvent(String eventName, Object data) {
		// Cleared for any event, so a later startSearch does not try to cancel a request that has
		// already answered.
		searchPending = false;

		if (eventName.equals("searchresults")) {
			
			if (data != null) {
				// The session replies with the string "false" for no matches; the message stays on
				// screen and the adapter is emptied.
				if (data.equals("false")) {
					statusText.setText(getResources().getString(R.string.searchNoresults));
					adapter.setResults((JSONArray) null);

					progressBar.setVisibility(View.INVISIBLE);
				} else if (data.equals("error")) {
					Log.e("AthensBook", "Error while searching!");

					// On error the screen falls back to the hint state; results from an earlier
					// search stay in the adapter.
					showSearchHint();
				} else {
					try {
						// Any other string is taken as a JSON array of rows; if it does not parse,
						// the exception is swallowed and the veil and spinner stay as they were.
						results = sortByWeight(new JSONArray((String) data));

						adapter.setResults(results);
						resultsList.invalidate();
						// Jumps back to the top so a new result set is not shown scrolled to the
						// old position.
						resultsList.scrollToPosition(0);

						searchVeil.setVisibility(View.INVISIBLE);
						resultsList.setVisibility(View.VISIBLE);
					} catch (JSONException e) {}
				}
			}
		}
	}

	/**
	 * Copies the rows into a list, sorts them with WeightDistanceComparator, and wraps them in a
	 * new JSONArray. If any element is not an object it returns null, which the adapter shows as
	 * zero rows.
	 */
	private JSONArray sortByWeight(JSONArray input) {
		JSONArray result = null;

		try {
			List<JSONObject> listOfResults = new ArrayList<JSONObject>();

			for (int i = 0; i < input.length(); i++) {
				listOfResults.add(input.getJSONObject(i));
			}

			Collections.sort(listOfResults, new WeightDistanceComparator<JSONObject>());
			result = new JSONArray(listOfResults);
		} catch (JSONException e) {
			result = null;
		}

		return result;
	}

	// Orders by weight (descending), then distance (ascending), then rating (descending).
	private class WeightDistanceComparator<T> implements Comparator<T> {

		@SuppressWarnings("unchecked")
		@Override
		public int compare(T lhs, T rhs) {
			// If either side lacks an integer weight or rating, the pair compares as -1 without
			// looking at distance.
			int comparison = -1;

			int weight1;
			int weight2;
			int rating1;
			int rating2;
			double distance1;
			double distance2;

			try {
				weight1 = ((JSONObject) lhs).getInt("weight");
				weight2 = ((JSONObject) rhs).getInt("weight");
				rating1 = ((JSONObject) lhs).getInt("rating");
				rating2 = ((JSONObject) rhs).getInt("rating");
			} catch (JSONException e) {
				return comparison;
			}

			// distance2 is preset so that, when the right side lacks a distance, both values end
			// up 0; a missing distance on either side therefore makes the pair tie on distance and
			// fall through to rating.
			distance2 = 0;
			try {
				distance1 = ((JSONObject) lhs).getDouble("distance");
				distance2 = ((JSONObject) rhs).getDouble("distance");
			} catch (JSONException e) {
				distance1 = 0;
			}

			// Example: weights 5 and 5, distances 1.2 and 0.4 give 1, so the nearer right-hand row
			// sorts first; with equal distances, ratings 4 and 3 give -1.
			comparison = (weight1 > weight2) ? -1 : (weight2 > weight1) ? 1 : (distance2 < distance1) ? 1 : (distance1 < distance2) ? -1
					: (rating1 > rating2) ? -1 : (rating2 > rating1) ? 1 : 0;

			return comparison;
		}

	}

	/**
	 * Keeps no list of its own: count and rows come from the activity's results field, which
	 * setResults replaces.
	 */
	private class SearchResultsAdapter extends RecyclerView.Adapter {

		Context context;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindCell((ResultViewHolder) holder, position);
		}

		public SearchResultsAdapter(Context context) {
			this.context = context;	
			
		}

		public ResultViewHolder createViewHolder(ViewGroup parent, @SuppressWarnings("UnusedParameters") int viewType) {
			View rowView;

			// Every row uses the same layout, so viewType is ignored.
			rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bookmarks_search, parent, false);

			rowView.setLongClickable(false);

			return new ResultViewHolder(rowView);
		}

		public void bindCell(ResultViewHolder holder, int position) {
			// Cleared first so that a recycled row whose binding fails does not keep the previous
			// row's description.
			holder.cellView.setContentDescription("");
			try {
				final JSONObject cell = results.getJSONObject(position);

				// getInt throws when kind is missing, which skips the whole bind and leaves the
				// recycled row's old text and listeners in place.
				final int kind = cell.getInt("kind");

				if (cell != null) {
					int iconResource;

					iconResource = UiUtils.getCategoryIcon(kind);

					UiUtils.showMarkerIcon(getWindow(),getResources(), holder.iconView, kind, 0,50, iconResource);

					final String name = cell.getString("name");
					// metadata is the type shown on the row; when absent or JSON null, the type
					// label is hidden.
					final String type = (cell.has("metadata") && !cell.isNull("metadata") ? cell.getString("metadata") : null);
					final String road = (cell.has("street") ? cell.getString("street") : null);
					final String city = (cell.has("area") ? cell.getString("area") : null);
					// Street and area are joined into one address string; either may be null.
					final String address = PoiListBase.joinStreetArea(road, city);
					String distance = "";

					if (cell.has("distance")) {
						// Rows without a distance show an empty distance label and get the
						// unknown-distance phrase in the description.
						distance = distanceFormatter.formatDistance(cell.getDouble("distance"));
					}

					holder.cellView.setContentDescription(buildCellDescription(kind, name, type, address, distance));

					if (holder.nameLabel != null) {
						holder.nameLabel.setText(name);
					}

					if (holder.distanceLabel != null) {
						holder.distanceLabel.setText(distance);
					}

					if (holder.addressLabel != null) {
						holder.addressLabel.setText(address);
					}

					if (type != null) {
						holder.typeLabel.setText(type);
						holder.typeLabel.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE rather than GONE keeps the label's space, so rows with and
						// without a type keep the same layout.
						holder.typeLabel.setVisibility(View.INVISIBLE);
					}

					if (holder.optionsButton != null) {
						Resources res = getResources();
						Drawable d = res.getDrawable(R.drawable.userlist_cellsettings_magenta);
						UiUtils.setBackgroundCompat(holder.optionsButton, d);

						holder.optionsButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// Missing fields default to 0 or null, so a bookmark can be
									// built from a partial row; any failure just shows no dialog.
									int itemId = (cell.has("itemId") && !cell.isNull("itemId") ? cell.getInt("itemId") : 0);
									String metadata2 = (cell.has("metadata2") && !cell.isNull("metadata2") ? cell.getString("metadata2") : null);
									String metadata3 = (cell.has("metadata3") && !cell.isNull("metadata3") ? cell.getString("metadata3") : null);
									String telephone = (cell.has("tel") && !cell.isNull("tel") ? cell.getString("tel") : null);
									String slug = (cell.has("slug") && !cell.isNull("slug") ? cell.getString("slug") : null);
									double latitude = (cell.has("lat") && !cell.isNull("lat") ? cell.getDouble("lat") : 0);
									double longitude = (cell.has("long") && !cell.isNull("long") ? cell.getDouble("long") : 0);
									PoiRecord bookmark;
									bookmark = new PoiRecord(null, kind, itemId, name, city, road, telephone, type, metadata2, metadata3, latitude, longitude, slug);
									AthensBookDialogs.showBookmarkOptionsDialog(0, SearchActivity.this, null, 0, bookmark);
								} catch (Exception e) {
									;
								}
							}

						});
					}

					// The long press opens the same bookmark dialog as the options button;
					// returning true stops a click from also firing.
					holder.cellView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							try {
								int itemId = (cell.has("itemId") && !cell.isNull("itemId") ? cell.getInt("itemId") : 0);
								String metadata2 = (cell.has("metadata2") && !cell.isNull("metadata2") ? cell.getString("metadata2") : null);
								String metadata3 = (cell.has("metadata3") && !cell.isNull("metadata3") ? cell.getString("metadata3") : null);
								String telephone = (cell.has("tel") && !cell.isNull("tel") ? cell.getString("tel") : null);
								String slug = (cell.has("slug") && !cell.isNull("slug") ? cell.getString("slug") : null);
								double latitude = (cell.has("lat") && !cell.isNull("lat") ? cell.getDouble("lat") : 0);
								double longitude = (cell.has("long") && !cell.isNull("long") ? cell.getDouble("long") : 0);
								PoiRecord bookmark;
								bookmark = new PoiRecord(null, kind, itemId, name, city, road, telephone, type, metadata2, metadata3, latitude, longitude, slug);
								AthensBookDialogs.showBookmarkOptionsDialog(0, SearchActivity.this, null, 0, bookmark);
							} catch (Exception e) {
								;
							}

							return true;
						}

					});

					// context is this activity, which implements both listener interfaces, so both
					// casts succeed. Kinds 14, 17 and 16 go to the PoiItemClickListener path with
					// the icon view for the transition; every other kind goes to the map path.
					if (kind == 14 || kind == 17 || kind == 16) holder.cellView.setOnClickListener(new PoiClickListener(cell, (PoiItemClickListener) context, kind, holder.iconView));
					else holder.cellView.setOnClickListener(new MapPoiClickListener(cell, (PoiDataCallback) context, kind));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// A null results array, from a "false" reply or a failed sort, is shown as an empty
			// list.
			return (SearchActivity.this.results != null ? SearchActivity.this.results.length() : 0);
		}

		public void setResults(@SuppressWarnings("hiding") JSONArray results) {
			// Writes the shared field rather than an adapter copy, so the activity and bindCell
			// always read the same array.
			SearchActivity.this.results = results;
			notifyDataSetChanged();
		}

		public class ResultViewHolder extends RecyclerView.ViewHolder {

			protected View cellView;
			protected TextView typeLabel;
			protected TextView nameLabel;
			protected TextView addressLabel;
			protected TextView distanceLabel;
			protected ImageView iconView;
			protected ImageButton optionsButton;

			public ResultViewHolder(View itemView) {
				super(itemView);

				// Each label is looked up once here so binding does not search the row again;
				// bindCell checks most of them for null.
				typeLabel = (TextView) itemView.findViewById(R.id.TypeLbl);
				nameLabel = (TextView) itemView.findViewById(R.id.NameLbl);
				addressLabel = (TextView) itemView.findViewById(R.id.AddressLbl);
				distanceLabel = (TextView) itemView.findViewById(R.id.DistanceLbl);
				iconView = (ImageView) itemView.findViewById(R.id.catIcon);
				optionsButton = (ImageButton) itemView.findViewById(R.id.OptionsButton);
				cellView = itemView.findViewById(R.id.UserBookmarksCell);

				// Makes the whole cell respond to taps, long presses and focus, which the click
				// listeners set in bindCell depend on.
				cellView.setLongClickable(true);
				cellView.setClickable(true);
				cellView.setFocusable(true);
			}
		}
	}

	/**
	 * Builds the spoken text for a row. Empty or null parts become fixed "unknown" phrases, and
	 * the kind's title from cellInfoByKind goes first. For kind 1, type "Night", name "Alpha", an
	 * address and "200 m", the result is the pharmacy title, "Night", then the name, the formatted
	 * address phrase and the formatted distance phrase, joined by commas and ending in a period.
	 */
	private String buildCellDescription(int kind, String name, String type, String address, String distance) {
		String nameDescription;
		String addressDescription;
		String distanceDescription;

		if ((name != null) && !name.equals("")) {
			nameDescription = name;
		} else {
			nameDescription = getString(R.string.acc_unknownCellName);
		}

		if ((type != null) && !type.equals("")) {
			// Whatever its value, type leaves this block as a non-null string: the metadata text,
			// or "" when it was null or empty.
			type = (type != null) ? type : "";
		} else {
			type = "";
		}

		if ((address != null) && !address.equals("")) {
			addressDescription = String.format(getString(R.string.acc_locatedAtCellAddress), address);
		} else {
			addressDescription = getString(R.string.acc_unknownCellAddress);
		}

		if ((distance != null) && !distance.equals("")) {
			distanceDescription = String.format(getString(R.string.acc_distanceAwayCellAddress), distance);
		} else {
			distanceDescription = getString(R.string.acc_unknownCellDistance);
		}

		int typeTextId = cellInfoByKind.get(kind).get(1);

		// Locale.US fixes only the pattern's formatting; the text pieces come from string
		// resources already resolved for the device locale.
		return String.format(Locale.US, "%s %s, %s, %s, %s.", getString(typeTextId), type, nameDescription, addressDescription, distanceDescription);
	}

	@Override
	public void onPoiData(JSONObject data, Integer kind) {
		// The map screen receives the whole row as a JSON string under "poi".
		Intent postIntent = new Intent(this, POIMapActivity.class);
		int itemId = 0;
		
		postIntent.putExtra("poi", data.toString());
		
		try {
			// A row without an integer itemId is recorded and sent with item id 0.
			itemId = data.getInt("itemId");
		} catch (JSONException e) {}
		
		AnalyticsManager.getInstance().recordEvent(Integer.valueOf(1), null, kind, Integer.valueOf(itemId));
		// The map screen's poiType is the kind offset by 98000, so kind 1 sends 98001 and kind 30
		// sends 98030.
		postIntent.putExtra("poiType", 98000 + kind.intValue());
		startActivity(postIntent);
	}

	@Override
	public void onItemClick(JSONObject data, Integer kind,View v) {
		
		if(kind==14 ||kind==17 || kind==16 ){
			try {
			// Working on a copy made from the string means the renamed fields below never change
			// the row held in results.
			JSONObject row = new JSONObject(data.toString());
			Class<?> detailsActivity = null;

			if (row.has("itemId") && !row.isNull("itemId")) {
				// The details screens read id and telephone rather than the search keys itemId and
				// tel, so both are copied under the new names.
				row.put("id", row.getInt("itemId"));
			}

			if (row.has("tel") && !row.isNull("tel")) {
				row.put("telephone", row.getString("tel"));
			}

			if (kind == 14) {
				detailsActivity = RestDetailsMainActivity.class;

				// For restaurants the three generic metadata fields become type, delivery and
				// pricerange.
				if (row.has("metadata") && !row.isNull("metadata")) {
					row.put("type", row.getString("metadata"));
				}

				if (row.has("metadata2") && !row.isNull("metadata2")) {
					row.put("delivery", row.getString("metadata2"));
				}

				if (row.has("metadata3") && !row.isNull("metadata3")) {
					row.put("pricerange", row.getString("metadata3"));
				}
			} else if (kind == 17) {
				detailsActivity = BarDetailsMainActivity.class;

				// For bars they become type, outdoor_area and hasfood.
				if (row.has("metadata") && !row.isNull("metadata")) {
					row.put("type", row.getString("metadata"));
				}

				if (row.has("metadata2") && !row.isNull("metadata2")) {
					row.put("outdoor_area", row.getString("metadata2"));
				}

				if (row.has("metadata3") && !row.isNull("metadata3")) {
					row.put("hasfood", row.getString("metadata3"));
				}
			} else if (kind == 16) {
				detailsActivity = SmarketDetailsMainActivity.class;

				if (row.has("metadata") && !row.isNull("metadata")) {
					row.put("brand", row.getString("metadata"));
				}

				if (row.has("metadata2") && !row.isNull("metadata2")) {
					// metadata2 is read as an integer here; if it is not numeric, the
					// JSONException below ends the method and no screen opens.
					row.put("brandId", row.getInt("metadata2"));
				}
			}

			if (displayOptions == null) displayOptions = new LoadFlags();

			// Loads branding for this kind using the display options; the tint is passed on only
			// if branding is enabled and the section has a tint color.
			BrandedSection brandedSection = BrandedSection.loadSection(this, kind, displayOptions);

			Intent intent = new Intent(this, detailsActivity);
			intent.putExtra("row", row.toString());
			intent.putExtra("poiType", kind);
			intent.putExtra("showBadge", displayOptions.showBadgeBranding);
			
			if ((displayOptions.showSectionBranding) && (brandedSection != null) && (brandedSection.tintColor != null)) intent.putExtra("tintColor", brandedSection.tintColor);
			// Restaurants and bars open with a shared-element transition from the tapped view v,
			// named by the transition string; supermarkets start normally. All three use the same
			// slide animation.
			if(kind!=16){
				ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, getString(R.string.transition_details_item)).toBundle());
				overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
			}else{
				this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
			}
			
		} catch (JSONException e) {
			return;
		}
	}
	}
}
