/*
 * Lists hospitals sorted by distance in a RecyclerView. showList sets the list type and branding
 * flag, themes the activity, sorts the JSON array by distance and installs a HospitalAdapter over
 * it; createAdapter also stores that array as both allPois and visiblePois. Each row binds name,
 * address, distance, a call button, a map click and a long-click report. Each row also turns the
 * hospital's on-duty clinic strings into one comma-separated line through the specialtyNames
 * table. The list has no menu, filtering, favorites or refresh, and those overrides are empty.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalPoiList extends PoiListBase {
	
	/**
	 * Stores the given array as both the full and the visible list, since hospitals are never
	 * filtered, and wraps it in a new adapter. showList passes the array already sorted by
	 * distance.
	 */
	public RecyclerView.Adapter createAdapter(Context context, int viewResourceId, JSONArray items) {
		allPois = items;
		visiblePois = items;
		return new HospitalAdapter(context, viewResourceId, items);
	}

	@Override
	public boolean offersMapAll() {
		return true;
	}
	
	@Override
	public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {
		// listType and showBadgeBranding are read by the adapter constructor for branding badges, so
		// they must be set before createAdapter runs.
		listType = 3;
		this.showBadgeBranding = showBadgeBranding;
		this.activity = activity;
		activity.applyActionBarBranding(R.string.hosptitle);
		darkTheme = activity.isDarkTheme();
		activity.setContentView(R.layout.listview);
		activity.setServerMessage(this.activity.getString(R.string.somemaybeclosed), 2);
		// Sorting runs before createAdapter, so the adapter, allPois and visiblePois all get the
		// ordered array.
		items = sortByDistance(items);
		activity.setListAdapter(createAdapter(activity, R.layout.listview, items), true, true);	
	}
	
	/**
	 * Hospitals add no options-menu entries, so onMenuItemSelected below has nothing to handle.
	 */
	@Override
	public void addMenu(Menu menu) {
		
	}
	
	private class HospitalAdapter extends JsonCellAdapter {
		
		/**
		 * Badge bitmaps and their JSON field names are filled once per adapter from the branded
		 * section for listType 3. They are then passed unchanged to bindBadges for every row.
		 */
		Bitmap leftBadge = null;
		Bitmap rightBadge = null;
		String leftBadgeText = null;
		String rightBadgeText = null;

		public HospitalAdapter(Context context,
				int viewResourceId,
				JSONArray items) {
			super(context, viewResourceId, items);
			// Badges are loaded only with badge branding; otherwise all four stay null and
			// bindBadges receives nulls.
			if (showBadgeBranding) {
				final AppService app = NetworkManager.getInstance(context);
				final HashMap<Integer, BrandedSection> sections = app.getBrandedSections();   
				final BrandedSection section = sections.get(listType);
				if (section != null) {
					// A side is used only when its asset exists and has both an image URL and a
					// JSON field. A missing section or asset leaves that side's bitmap and text
					// null.
					if (section.assets.get("inCellBadgeLeft") != null && section.assets.get("inCellBadgeLeft").url != null &&
							section.assets.get("inCellBadgeLeft").jsonField != null) {
						leftBadge = app.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeLeft").url);
						leftBadgeText = section.assets.get("inCellBadgeLeft").jsonField;							
					}
					
					if (section.assets.get("inCellBadgeRight") != null && section.assets.get("inCellBadgeRight").url != null &&
							section.assets.get("inCellBadgeRight").jsonField != null) {
						rightBadge = app.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeRight").url);
						rightBadgeText = section.assets.get("inCellBadgeRight").jsonField;							
					}
				}
			}
		}
		
		@Override
		public int getLayoutId() {
			return R.layout.cell_pharmhosp;
		}
		
		@Override
		public HospitalHolder createHolder(View v) {
			HospitalHolder holder = new HospitalHolder(v);
			// Rows are made long-clickable so that the long-click listener set in bindCell can
			// report the POI.
			holder.rootView.setLongClickable(true);
			return holder;
		}

		@Override
		public void bindCell(RecyclerView.ViewHolder cellHolder,
				final int position) {
			bindCell((HospitalHolder) cellHolder, position);
		}

        /**
         * Binds one hospital row from items[position]. Any JSONException, such as a missing "name"
         * or "distance", stops binding at that point and is swallowed. The rest of that row's
         * views then keep whatever they held before.
         */
        public void bindCell(HospitalHolder holder, final int position) {
        	try {
        		final JSONObject resultObj = items.getJSONObject(position);
        		if (resultObj != null) {   
        			// Rows without an "id" get -1. The long-click listener then reports nothing
        			// but still consumes the click.
        			final int id = resultObj.has("id")?resultObj.getInt("id"):-1;
        			holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

            			@Override
            			public boolean onLongClick(View v) {
            				if (id >= 0) {
            					reportPoi(id);
            				}
            				return true; // long click handled. Prevent further processing.
            			}
            		});
        			// A plain tap opens the map for this POI under the hospital list type.
        			holder.rootView.setOnClickListener(new MapPoiClickListener(resultObj, activity, listType));
        			
        			holder.callButton.setOnClickListener(new View.OnClickListener() {
        	        	public void onClick(View v) {
    						activity.callPhone(resultObj);
        	            }
    	        	});

        			final String name = resultObj.getString("name");
        			final String streetVal = resultObj.has("street")?resultObj.getString("street"):null;
        			final String areaVal = resultObj.has("area")?resultObj.getString("area"):null;
        			final String address = joinStreetArea(streetVal, areaVal);
        			// The distance is formatted even when it is hidden below, because describeCell
        			// puts it in the content description either way.
        			final String distance = formatDistance(resultObj.getDouble("distance"));
        			String description = describeCell(name, address, distance);
        			holder.rootView.setContentDescription(description);
        			
        			if (holder.addressLabel != null) {
        				holder.addressLabel.setText(address);
        			}

        			if (holder.nameLabel != null) {
        				holder.nameLabel.setText(name);
        			}
        			// Without live location the distance label is made INVISIBLE rather than GONE,
        			// so its space in the layout is kept.
        			if (((AthensBook) activity.getApplication()).usesLiveLocation()) {
        				holder.distanceLabel.setText(distance);
        			} else {
        				holder.distanceLabel.setVisibility(View.INVISIBLE);
        			}
        			
        			// optJSONArray returns null for a missing or non-array "clinicsOnDuty". In
        			// that case both clinic labels are hidden.
        			final JSONArray clinics = resultObj.optJSONArray("clinicsOnDuty");
        			if (clinics != null) {
        				holder.clinicsLabel.setVisibility(View.VISIBLE);
        				holder.onDutyLabel.setVisibility(View.VISIBLE);
						List<String> specialties = new ArrayList<String>();
						final int poiLang = SBPrefs.getSelectedPoiLang(context);
						for (int i=0; i<clinics.length(); i++) {
							final String clinic = clinics.getString(i);
							// specialtyNames also acts as a filter: a clinic string not found
							// among its keys is dropped in either language. For example,
							// ["Καρδιολογική", "X"] gives "Cardiology" with poiLang 1 and
							// "Καρδιολογική" otherwise.
							final String specialtyName = specialtyNames.get(clinic);
							if (specialtyName != null) {
								// 1 selects the English specialty names
								if (poiLang == 1) {
									specialties.add(specialtyNames.get(clinics.getString(i)));
								} else {
									specialties.add(clinics.getString(i));
								}
							}
						}
						// Joins the kept names with ", " and no trailing separator. If no clinic
						// matched, the label gets an empty string while staying visible.
						final StringBuilder clinicsStr = new StringBuilder();
						if (!specialties.isEmpty()) {
							clinicsStr.append(specialties.get(0));
						}
						for (int i=1; i<specialties.size(); i++) {
							clinicsStr.append(", ").append(specialties.get(i));
						}
		    			if (holder.clinicsLabel != null) {
		    				holder.clinicsLabel.setText(clinicsStr.toString());
		    			}
        			} else {
        				holder.clinicsLabel.setVisibility(View.GONE);
        				holder.onDutyLabel.setVisibility(View.GONE);
        			}
        			// Badges are bound last. With branding off, all four badge values are null
        			// here.
        			bindBadges(resultObj, holder.leftBadgeView, leftBadge, leftBadgeText, holder.rightBadgeView, rightBadge, rightBadgeText);
        		}
        	} catch (JSONException ex) {
        	}
        }
		
		/**
		 * Each row view is looked up once, when the holder is created, so bindCell makes no
		 * findViewById calls.
		 */
		public class HospitalHolder extends RecyclerView.ViewHolder {
			protected View rootView;
	        protected TextView nameLabel;
	        protected TextView addressLabel;
	        protected TextView clinicsLabel;
	        protected TextView onDutyLabel;
	        protected TextView distanceLabel;
	        protected ImageButton callButton;
	        protected ImageView leftBadgeView;
	        protected ImageView rightBadgeView;
	        
			public HospitalHolder(View v) {
				super(v);
				rootView = v;
		        nameLabel = (TextView) v.findViewById(R.id.NameLbl);
		        addressLabel = (TextView) v.findViewById(R.id.AddressLbl);
		        distanceLabel = (TextView) v.findViewById(R.id.DistanceLbl);
		        clinicsLabel = (TextView) v.findViewById(R.id.dutyClinicsLbl);
		        onDutyLabel = (TextView) v.findViewById(R.id.onDutyLbl);
				callButton = (ImageButton) v.findViewById(R.id.telbutton);	
		        leftBadgeView = (ImageView) v.findViewById(R.id.leftbadge);
		        rightBadgeView = (ImageView) v.findViewById(R.id.rightbadge);
			}
		}
		
	}
	
    /**
     * Maps the Greek clinic names that can appear in "clinicsOnDuty" to English display names. A
     * key matches only when the string is exactly equal, including the abbreviated keys with dots.
     */
    private static final HashMap<String, String> specialtyNames = new HashMap<String, String>();
    
    static {
		specialtyNames.put("Παθολογική", "Pathology");
		specialtyNames.put("Καρδιολογική", "Cardiology");
		specialtyNames.put("Χειρουργική", "General Surgery");
		specialtyNames.put("Αγγειοχειρουργική", "Vascular Surgery");
		specialtyNames.put("Αιματολογική", "Hæmatology");
		specialtyNames.put("Γαστρεντερολογική", "Gastroenterology");
		specialtyNames.put("Γναθοχειρουργική", "Maxillofacial Surgery");
		specialtyNames.put("Δερματολογική", "Dermatology");
		specialtyNames.put("Ενδοκρινολογική", "Endocrinology");
		specialtyNames.put("Θωρακοχειρουργική", "Thoracic Surgery");
		specialtyNames.put("Καρδιοχειρουργική", "Cardiosurgery");
		specialtyNames.put("Νευρολογική", "Neurology");
		specialtyNames.put("Νευροχειρουργική", "Neurosurgery");
		specialtyNames.put("Νεφρολογική", "Nephrology");
		specialtyNames.put("Ογκολογική", "Oncology");
		specialtyNames.put("Οδοντιατρική", "Dentistry");
		specialtyNames.put("Ορθοπαιδική", "Orthopædics");
		specialtyNames.put("Ουρολογική", "Urology");
		specialtyNames.put("Οφθαλμολογική", "Ophthalmology");
		specialtyNames.put("Πνευμονολογική", "Pulmonary");
		specialtyNames.put("Πλαστ. Χειρουργική", "Plastic Surgery");
		specialtyNames.put("Ρευματολογική", "Reumatology");
		specialtyNames.put("Ψυχιατρική", "Psychiatry");
		specialtyNames.put("Ω.Ρ.Λ.", "ENT");
		specialtyNames.put("Γυναικολογική", "Gynæcology");
		specialtyNames.put("Παιδιατρική", "Pediatrics");
		specialtyNames.put("Παιδοψυχιατρική", "Child Psychiatry");
		specialtyNames.put("Μαιευτική", "Maternity");
    }

	/**
	 * Hospitals keep no favorites, so marking one has no effect.
	 */
	@Override
	public void setFavorite(int position, boolean isFav) {
		
	}

	/**
	 * There is nothing to reload here; the list is fixed once showList has run.
	 */
	@Override
	public void refresh() {
		
	}

	@Override
	public void onMenuItemSelected(MenuItem item) {
		
	}

}
