/*
 * Shows the ATM and bank-branch list (list type 4) inside ListPOIActivity and lets the user filter
 * it by brand from the action-bar menu. showList sorts the incoming JSON by distance and gives the
 * activity a BankAdapter, which binds each JSON object to a cell with a brand logo, address,
 * distance, branch label and optional branding badges. allPois keeps the full sorted array and
 * visiblePois the current filter result. addMenu builds one item per distinct brand, and
 * onMenuItemSelected swaps the filtered array into the adapter. showList must run first, because
 * the menu code reads the activity, darkTheme and adapter that it sets.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankPoiHandler extends PoiListBase {
	/**
	 * Badge bitmaps and the JSON field names they depend on are resolved once here and shared by
	 * every cell the adapter binds.
	 */
	private class BankAdapter extends JsonCellAdapter {
		AppService appData;
		Bitmap leftBadge, rightBadge;
		String leftBadgeText, rightBadgeText;
		public BankAdapter(Context context, int layoutId, JSONArray items) {
			super(context, layoutId, items);
			leftBadge = rightBadge = null;
			leftBadgeText = rightBadgeText = null;
			// showBadgeBranding is the flag passed to showList. Each badge loads only if its
			// asset, file and label are all present; otherwise it stays null.
			if (showBadgeBranding) {
				appData = NetworkManager.getInstance(context);
				// Branding is keyed by listType, which showList sets to 4 before the adapter is
				// created; a missing entry leaves both badges off.
				BrandedSection branding = appData.getBrandedSections().get(listType);
				if (branding != null) {
					if (branding.assets.get("inCellBadgeLeft") != null
							&& branding.assets.get("inCellBadgeLeft").url != null
							&& branding.assets.get("inCellBadgeLeft").jsonField != null) {
						leftBadge = appData.getBrandingAssets().getBitmap(branding.assets.get("inCellBadgeLeft").url);
						leftBadgeText = branding.assets.get("inCellBadgeLeft").jsonField;
					}
					if (branding.assets.get("inCellBadgeRight") != null
							&& branding.assets.get("inCellBadgeRight").url != null
							&& branding.assets.get("inCellBadgeRight").jsonField != null) {
						rightBadge = appData.getBrandingAssets().getBitmap(branding.assets.get("inCellBadgeRight").url);
						rightBadgeText = branding.assets.get("inCellBadgeRight").jsonField;
					}
				}
			}
		}

		@Override
		public int getLayoutId() {
			// Always the ATM cell layout, whatever layoutId the constructor received.
			return R.layout.cell_atm;
		}

		@Override
		public RecyclerView.ViewHolder createViewHolder(View layout) {
			return buildViewHolder(layout);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindCell((BankViewHolder)holder, position);
		}
		public BankViewHolder buildViewHolder(final View layout) {
			BankViewHolder holder = new BankViewHolder(layout);
			layout.setLongClickable(true);
			return holder;
		}
		public class BankViewHolder extends RecyclerView.ViewHolder {
			protected View rootView;
			protected TextView addressLabel, distanceLabel, branchLabel;
			protected ImageView bankBrandImage;
			protected ImageView leftBadgeImage, rightBadgeImage;
			public BankViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				addressLabel = (TextView) itemView.findViewById(R.id.AddressLbl);
				distanceLabel = (TextView) itemView.findViewById(R.id.DistanceLbl);
				branchLabel = (TextView) itemView.findViewById(R.id.BranchLbl);
				bankBrandImage = (ImageView) itemView.findViewById(R.id.BankBrand);
				leftBadgeImage = (ImageView) itemView.findViewById(R.id.leftbadge);
				rightBadgeImage = (ImageView) itemView.findViewById(R.id.rightbadge);
			}
		}
		/**
		 * Only id, street and area are optional; a missing brandId is logged and skipped, while a
		 * missing isbranch, brand or distance throws and stops binding at that field.
		 */
		public void bindCell(BankViewHolder holder, int position) {
			JSONObject item;
			int isBranch = 0;
			try {
				item = items.getJSONObject(position);
				if (item != null) {
					// -1 marks a row without an id; the long-click then reports nothing but still
					// consumes the event by returning true.
					int atmId = -1;
					if (item.has("id")) {
						atmId = item.getInt("id");
					}
					final int poiId = atmId;
					holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							if (poiId>=0) {
								reportPoi(poiId);
							}
							return true;
						}
					});
					holder.rootView.setOnClickListener(new MapPoiClickListener(item, activity, listType));
		            try {
		                String imageName;
		                // Brand ids below 17 have their own drawable and the rest share a
		                // fallback, e.g. brandId 5 resolves bank5 and brandId 20 resolves bankn;
		                // getIdentifier turns the qualified name into a resource id.
		                if (item.getInt("brandId")<17) {
		                    imageName = String.format("gr.quavevan.android.AthensBook:drawable/bank%d",item.getInt("brandId"));
		                } else {
		                    imageName = "gr.quavevan.android.AthensBook:drawable/bankn";
		                }
		                holder.bankBrandImage.setImageResource(context.getResources().getIdentifier(imageName,null,null));
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
					isBranch = item.getInt("isbranch");
					String brand = item.getString("brand");
					String brandDescriptionFormat;
					if (isBranch==1) {
						brandDescriptionFormat = activity.getString(R.string.acc_isBranchCellBrand);
					} else {
						brandDescriptionFormat = activity.getString(R.string.acc_isAtmCellBrand);
					}
					String cellDescription = String.format(brandDescriptionFormat, brand);
					String streetAddress = null, area = null;
					if (item.has("street")) {
						streetAddress = item.getString("street");
					}
					if (item.has("area")) {
						area = item.getString("area");
					}
					String address = joinStreetArea(streetAddress, area);
					double distDouble = item.getDouble("distance");
					String distanceToShow = formatDistance(distDouble);
					holder.rootView.setContentDescription(describeBrandCell(cellDescription, address, distanceToShow));
					if (holder.addressLabel != null) {
						holder.addressLabel.setText(address);
					}
					// INVISIBLE keeps the label's layout space, so rows line up whether or not
					// live location is in use.
					if (((AthensBook)activity.getApplication()).usesLiveLocation()) {
						holder.distanceLabel.setText(distanceToShow);
					} else {
						holder.distanceLabel.setVisibility(View.INVISIBLE);
					}
					// Both branches are set because holders are recycled; a cell first bound as a
					// branch would otherwise keep the label when reused for an ATM.
					if (isBranch != 1) {
						holder.branchLabel.setVisibility(View.GONE);
					} else {
						holder.branchLabel.setVisibility(View.VISIBLE);
					}
					bindBadges(item, holder.leftBadgeImage, leftBadge, leftBadgeText, holder.rightBadgeImage, rightBadge, rightBadgeText);
				}
			} catch (JSONException ex) {
				return;
			}
		}
	}
	private BankAdapter adapter;
	/**
	 * Both fields point at the same array, so the list starts unfiltered.
	 */
	public RecyclerView.Adapter<?> createAdapter(Context context, int layout, JSONArray data) {
		allPois = data;
		visiblePois = allPois;
		adapter = new BankAdapter(context, layout, data);
		return adapter;
	}

	@Override
	public boolean offersMapAll() {
		return true;
	}
	@Override
	public void showList(ListPOIActivity poiActivity, JSONArray poiData, boolean showBadgeBranding) {
		listType = 4;
		this.showBadgeBranding = showBadgeBranding;
		activity = poiActivity;
		// Must precede setContentView and the isDarkTheme read, since applyActionBarBranding may
		// switch to the dark theme.
		activity.applyActionBarBranding(R.string.atmtitle);
		darkTheme = poiActivity.isDarkTheme();
		activity.setContentView(R.layout.listview);
		poiData = sortByDistance(poiData);
		activity.setListAdapter(createAdapter(activity, R.layout.listview, poiData), true, true);
	}
	@Override
	public void addMenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(R.string.bank_type_select);
		// Id 3 is the all-banks entry and brands take ids from 4 upward, e.g. three brands get 4,
		// 5 and 6; id 2 belongs to the activity's map-all item.
		sub.add(0, 3, 0, R.string.all_bank_string);
		ArrayList<String> brands = distinctValues("brand");
		int i=0;
		for (String brand:brands) {
			sub.add(0, 4+i, 0, brand);
			i++;
		}
		sub.setIcon(darkTheme?R.drawable.ic_filter_list_black_24dp:R.drawable.ic_filter_list_white_24dp);
		MenuItemCompat.setShowAsAction(sub.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	@Override
	public void onMenuItemSelected(MenuItem item) {
		// The submenu header also arrives here; only leaf items change the filter.
		if (!item.hasSubMenu()) {
			int id = item.getItemId();
			if (id == 3) {
				visiblePois = allPois;
			} else {
				// Brand items are matched by their title, not their id, so the title must equal
				// the brand string exactly.
				visiblePois = filterByBrand(item.getTitle());
			}
			// Writes the current selection back to the shared POI list JSON in NetworkManager, the
			// same store ListPOIActivity reads at creation.
			NetworkManager.getInstance(null).setPoiListJson(visiblePois.toString());
			adapter.setItems(visiblePois);
			adapter.notifyDataSetChanged();
			activity.getPoiList().invalidate();
			activity.getPoiList().scrollToPosition(0);
		}
	}
	private JSONArray filterByBrand(CharSequence title) {
    	AnalyticsManager.getInstance().recordEvent(19, title.toString(), listType, null);
    	ArrayList<JSONObject> filteredBanks = new ArrayList<>();
    	JSONObject bank;
    	try {
    		for (int i=0; i<allPois.length(); i++) {
    			bank = allPois.getJSONObject(i);
    			if (bank.getString("brand").equals(title)) {
    				filteredBanks.add(bank);
    			}
    		}
    		// Matches are added in allPois order, so the filtered list keeps the distance sort.
    		return new JSONArray(filteredBanks);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
		return null;
	}
	@Override
	public void setFavorite(int id, boolean flag) {
		// no such option
	}
	@Override
	public void refresh() {
	}
}
