/*
 * Lists museums in a RecyclerView, at first only those whose "opennow" is 1, sorted by distance or
 * by popularity. showList keeps the distance-sorted input as allPois, derives visiblePois through
 * applyFilterAndSort, passes it as JSON to the NetworkManager singleton and installs a
 * MuseumAdapter. The menu built by addMenu then drives onMenuItemSelected, which changes openOnly
 * or sortMode, rebuilds visiblePois and pushes it into that same adapter. The fields openOnly,
 * allClosed, sortMode and adapter are shared across these calls, so showList must run before any
 * menu selection. Each row shows name, address, distance, ticket price, popularity thumbs, a
 * bookmark button for an add-to-list dialog and optional branding badges.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseumPoiList extends PoiListBase {
	
	/**
	 * Starts true so the first list shows only open museums. showList turns it off when none are
	 * open.
	 */
	private boolean openOnly = true;
	/**
	 * Set by applyFilterAndSort when the open-only filter finds no open entry. Nothing in this
	 * class sets it back to false, so from then on the open/all toggle only shows a toast.
	 */
	private boolean allClosed = false;
	
	// Sort order: 0 = sort by distance from the current location, 1 = sort by popularity.
	private int sortMode = 0;
	/**
	 * Kept so that onMenuItemSelected can swap the items of the existing adapter instead of
	 * installing a new one.
	 */
	private MuseumAdapter adapter;

	/**
	 * Unlike the hospital list, this does not touch allPois or visiblePois; showList sets those
	 * itself.
	 */
	public RecyclerView.Adapter createAdapter(Context context, int viewResourceId, JSONArray items) {
		adapter = new MuseumAdapter(context, viewResourceId, items);
		return adapter;
	}

	@Override
	public boolean offersMapAll() {
		return true;
	}
	
	@Override
	public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {
		// Must be set before createAdapter, whose constructor reads listType and showBadgeBranding for
		// branding badges.
		listType = 13;
		this.showBadgeBranding = showBadgeBranding;
		this.activity = activity;
		
		// The distance-sorted input becomes allPois, which every later filter starts from.
		// visiblePois starts as the same array so that the fallback adapter in the catch has
		// something to show.
		items = sortByDistance(items);
		this.allPois = items;
		visiblePois = items;

		activity.applyActionBarBranding(R.string.museumstitle);
		darkTheme = activity.isDarkTheme();
		activity.setContentView(R.layout.listview);

		try {
			// With openOnly still true, this keeps museums whose "opennow" is 1. If none qualify,
			// it returns the whole list and sets allClosed, which is handled after the try.
			visiblePois = applyFilterAndSort(items);
			// The visible list goes to the NetworkManager singleton as a JSON string here and
			// after every change in onMenuItemSelected.
			NetworkManager.getInstance(null).setPoiListJson(visiblePois.toString());
			
			activity.setListAdapter(createAdapter(activity, R.layout.listview, visiblePois), true, true);
			refresh();
		} catch (EmptyListException ex) {
			ex.printStackTrace();
			activity.setListAdapter(createAdapter(activity, R.layout.listview, visiblePois), true, true);
		}
		
		// When nothing was open, openOnly is cleared so that it matches the full list now on
		// screen. The warning message then replaces the open-only note.
		if (allClosed) {
			openOnly = false;
			activity.setServerMessage(activity.getString(R.string.allmuseumwarning), 1);
		} else {
			activity.setServerMessage(activity.getString(R.string.openmuseumonly), 1);			
		}	
	}
	
	@Override
	public void addMenu(Menu menu) {
		// Item ids 3 (distance), 4 (popularity) and 5 (open/all toggle) are the ids that
		// onMenuItemSelected tests, so both places must change together.
		final SubMenu sortSubMenu = menu.addSubMenu(R.string.sortby_label).setIcon(darkTheme?R.drawable.ic_sort_black_24dp:R.drawable.ic_sort_white_24dp);
		sortSubMenu.add(0, 3, 0, R.string.sortbydistance_label);
		sortSubMenu.add(0, 4, 0, R.string.sortbypopularity_label);
		final MenuItem allItem;
		// The toggle's title names the action it will take. With allClosed the full list is
		// already shown, so the toggle offers "open only".
		if (allClosed) {
			allItem = menu.add(0, 5, 0, R.string.open_only);
		} else {
			allItem = menu.add(0, 5, 0, R.string.show_all);
		}
		allItem.setIcon(darkTheme?R.drawable.ic_schedule_black_24dp:R.drawable.ic_schedule_white_24dp);
		MenuItemCompat.setShowAsAction(sortSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(allItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onMenuItemSelected(MenuItem item) {
		// Tapping the sort submenu header only opens the submenu, so items with a submenu are
		// skipped.
		if (!item.hasSubMenu()) {
			if (item.getItemId() == 5) {
				// When nothing is open, the toggle just shows a toast and returns before the
				// refresh tail below.
				if (!allClosed) {
					if (openOnly) {
						try {
							// Turning the filter off re-reads allPois in the current sortMode. The
							// catch can only fire when allPois is empty.
							openOnly = false;
							visiblePois = applyFilterAndSort(allPois);
							item.setTitle(R.string.open_only);
							activity.setServerMessage(activity.getString(R.string.allmuseumwarning), 1);
						} catch (EmptyListException ex) {
							// no change
						}
					} else {
			        	try {
			        		// Turning the filter back on filters allPois rather than visiblePois,
			        		// so museums hidden earlier can return, sorted by the current
			        		// sortMode.
			        		openOnly = true;
			        		visiblePois = applyFilterAndSort(allPois);
			        		item.setTitle(R.string.show_all);
							activity.setServerMessage(activity.getString(R.string.openmuseumonly), 1);
						} catch (EmptyListException ex) {
				        	// On failure the toggle reverts to the show-all state, with matching
				        	// title and message. The tail below then redraws visiblePois, which is
				        	// left unchanged.
				        	Toast.makeText(activity, activity.getResources().getString(R.string.noopenmuseums), Toast.LENGTH_SHORT).show();
							openOnly = false;
			        		item.setTitle(R.string.open_only);
			        		activity.setServerMessage(activity.getString(R.string.allmuseumwarning), 1);
			        	}
					}					
				} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.noopenmuseums), Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (item.getItemId() == 3) {
				AnalyticsManager.getInstance().recordEvent(11, "distance", listType, null);
				// Only the current visiblePois is reordered. sortMode is remembered so that a
				// later filter toggle sorts the same way.
				sortMode = 0;
				visiblePois = sortByDistance(visiblePois);
			} else if (item.getItemId() == 4) {
				AnalyticsManager.getInstance().recordEvent(11, "popularity", listType, null);
				sortMode = 1;
				visiblePois = sortByPopularity(visiblePois);
			}
			
			// Shared tail for the toggle and both sorts: publish the new list, put it into the
			// existing adapter, redraw and scroll to the top. adapter is created in showList,
			// which must have run first.
			NetworkManager.getInstance(null).setPoiListJson(visiblePois.toString());
			adapter.setItems(visiblePois);
			adapter.notifyDataSetChanged();
			activity.getPoiList().invalidate();
			activity.getPoiList().scrollToPosition(0);
		}	
	}
	
	/**
	 * Filters the provided collection of POIs by two main criteria:
	 * The openOnly member variable which is toggled by the user to include or not closed venues.
	 * The sortMode variable is also set by the user and defines the sort order for the list.
	 * @throws EmptyListException Thrown when no POIs remained after applying the filter.
	 */
    private JSONArray applyFilterAndSort(JSONArray allPois) throws EmptyListException {
    	JSONArray result = allPois;
    	if (openOnly) {
    		List<JSONObject> filtered = new ArrayList<JSONObject>();
    		try {
				for (int i=0; i<allPois.length(); i++) {
					final JSONObject entry = allPois.getJSONObject(i);
					// A missing, null or non-number "opennow" counts as closed; only 1 counts as open.
					if (entry.has("opennow") && (!entry.isNull("opennow")) && (entry.optInt("opennow") == 1)) {
						filtered.add(entry);
					}
				}
	    		// An empty filter result sets allClosed and leaves result as the unfiltered input,
	    		// so the caller still gets a list. For example, entries with "opennow" 1, 0 and
	    		// missing keep one entry. Entries with 0, 0 and missing return all three and set
	    		// allClosed.
	    		if (filtered.size() == 0) {
	    			allClosed = true;
	    		} else {
	    			result = new JSONArray(filtered);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
    	
    	// With openOnly true an empty result can come only from an empty input, since the filter
    	// never returns an empty array. With openOnly false the result is the input itself.
    	if (result.length() == 0) {
    		throw new EmptyListException();
    	}
    	
    	// sortMode 0 sorts by distance; any other value goes through sortByPopularity.
    	if (sortMode == 0) {
    		result = sortByDistance(result);
    	} else {
    		result = sortByPopularity(result);
    	}
    	return result;
    }
    
	private class MuseumAdapter extends JsonCellAdapter {
		
		Bitmap leftBadge = null;
		Bitmap rightBadge = null;
		String leftBadgeText = null;
		String rightBadgeText = null;
		/**
		 * Set only when badge branding is on; otherwise it stays null for the adapter's lifetime.
		 */
		AppService badgeSource;

		public MuseumAdapter(Context context,
				int viewResourceId,
				JSONArray items) {
			super(context,  viewResourceId, items);
			// Badges are loaded only with badge branding, and a side is used only when its
			// asset has both image and text.
			if (showBadgeBranding) {
				badgeSource = NetworkManager.getInstance(context);
				final HashMap<Integer, BrandedSection> sections = badgeSource.getBrandedSections();   
				final BrandedSection section = sections.get(listType);
				if (section != null) {
					if (section.assets.get("inCellBadgeLeft") != null && section.assets.get("inCellBadgeLeft").url != null &&
							section.assets.get("inCellBadgeLeft").jsonField != null) {
						leftBadge = badgeSource.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeLeft").url);
						leftBadgeText = section.assets.get("inCellBadgeLeft").jsonField;							
					}
					
					if (section.assets.get("inCellBadgeRight") != null && section.assets.get("inCellBadgeRight").url != null &&
							section.assets.get("inCellBadgeRight").jsonField != null) {
						rightBadge = badgeSource.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeRight").url);
						rightBadgeText = section.assets.get("inCellBadgeRight").jsonField;							
					}
				}
			}
		}
		
		@Override
		public int getLayoutId() {
			return R.layout.cell_museum;
		}
		
		@Override
		public MuseumHolder createHolder(View v) {
			MuseumHolder holder = new MuseumHolder(v);
			// Rows are made long-clickable so that the long-click report listener set in bindCell
			// can fire.
			holder.rootView.setLongClickable(true);
			return holder;
		}

		@Override
		public void bindCell(RecyclerView.ViewHolder cellHolder,
				final int position) {
			bindCell((MuseumHolder) cellHolder, position);
		}

        /**
         * Binds one museum row from items[position]. A JSONException outside the price block, such
         * as a missing "name" or "distance", stops binding and is swallowed. The rest of that
         * row's views then keep their earlier values.
         */
        public void bindCell(MuseumHolder holder, final int position) {
        	try {       		
        		final JSONObject resultObj = items.getJSONObject(position);
        		if (resultObj != null) {   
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
        			
        			holder.callButton.setOnClickListener(new View.OnClickListener() {
        	        	public void onClick(View v) {
    						activity.callPhone(resultObj);
        	            }
    	        	});
        			
        			// The popularity thumbs and top badge are hidden first because holders are
        			// reused. showBadges is called only when "relpop" is present and non-null.
        			holder.topBadge.setVisibility(View.INVISIBLE);
        			holder.thirdThumb.setVisibility(View.INVISIBLE);
        			holder.secondThumb.setVisibility(View.INVISIBLE);
        			holder.firstThumb.setVisibility(View.INVISIBLE);
        			if (resultObj.has("relpop") && (!resultObj.isNull("relpop"))) {
        				showBadges(holder.firstThumb, holder.secondThumb, holder.thirdThumb, holder.topBadge, 
        						resultObj.getInt("relpop"));
        			}
        			
        			// A missing or false "isFav" shows the outline bookmark icon.
        			if (resultObj.has("isFav") && resultObj.getBoolean("isFav")) {
        				holder.addToListButton.setImageResource(R.drawable.ic_bookmark_black_36dp);
        			} else {
        				holder.addToListButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
        			}
        			holder.addToListButton.setClickable(false);
        			holder.addToListButton.setFocusable(false);
        			holder.addToListButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// The dialog needs an id of 0 or more. A missing "name", "lat" or
    						// "long" throws inside the try, so no dialog appears and nothing is
    						// reported.
    						if (id >= 0)
    							try {
									AthensBookDialogs.showAddToListDialog(activity, position, 
											new PoiRecord("",
															listType,
															id,
															resultObj.getString("name"),
															(resultObj.has("area")?resultObj.getString("area"):null),
															(resultObj.has("street")?resultObj.getString("street"):null),															
															(resultObj.has("telephone")?resultObj.getString("telephone"):null),
															null,
															(resultObj.has("fee")?resultObj.getString("fee"):null),
															null,
															resultObj.getDouble("lat"), resultObj.getDouble("long"),
															(resultObj.has("slug")?resultObj.getString("slug"):null)));
								} catch (Exception e) { // ignore
								}
    					}
    				});
        			
    				String ticketPrice = activity.getString(R.string.freeticket);
    				// A missing "fee" throws here, and the price shows as unknown ("?"), as a
    				// fee of "99" does.
    				try {
	        			int priceFontSize = 15;
	    				// "99" shows "?", "0" keeps the free-ticket text, and any other value is
	    				// parsed as a price. For example, "12.5" gives "€12.50" at size 14, "8"
	    				// gives "€8.00" at size 15, and "abc" gives "?". A free-ticket text longer
	    				// than 5 characters drops to size 13.
	    				if (resultObj.getString("fee").equals("99")) {
	    					ticketPrice = "?";
	    				} else if (!resultObj.getString("fee").equals("0")) {
	        				try {
	        					double price = Double.valueOf(resultObj.getString("fee"));
	        					// String.format uses the default locale, so the decimal separator
	        					// may be a comma.
	        					ticketPrice = String.format("€%1$.2f", price);
	        					priceFontSize = (price < 10.0?15:14);
	        				} catch (Exception ex) {
	        					ticketPrice = "?";
	        				}
	        			} else {
	        				// leave as set by the activity, free ticket
	        				priceFontSize = (ticketPrice.length() > 5?13:15);
	        			}
	    				holder.ticketPriceLabel.setTextSize(priceFontSize);
		    			holder.ticketPriceLabel.setText(ticketPrice);
    				} catch (JSONException ex) {
        				ex.printStackTrace();
        				ticketPrice = "?";
        				holder.ticketPriceLabel.setText(ticketPrice);
        			}

        			final String name = resultObj.getString("name");
        			final String streetVal = resultObj.has("street")?resultObj.getString("street"):null;
        			final String areaVal = resultObj.has("area")?resultObj.getString("area"):null;
        			final String address = joinStreetArea(streetVal, areaVal);
        			final String distance = formatDistance(resultObj.getDouble("distance"));
        			
        			// The accessibility text is describeCell's sentence followed by the
        			// ticket-price sentence. The resource text is spliced into the format string,
        			// so a specifier in it takes the second argument. That argument is the
        			// unknown-price text when the price is "?", and the formatted price otherwise.
        			final String description = String.format("%s. " + activity.getString(R.string.acc_ticketPriceCellAddress) + ".", 
        					describeCell(name, address, distance),
        					ticketPrice.equals("?")?activity.getString(R.string.acc_ticketPriceUnknownCellAddress):ticketPrice);
        			holder.rootView.setOnClickListener(new MapPoiClickListener(resultObj, activity, listType));
        			holder.rootView.setContentDescription(description);

        			if (holder.addressLabel != null) {
        				holder.addressLabel.setText(address);
        			}

        			if (holder.nameLabel != null) {
        				holder.nameLabel.setText(name);
        			}
        			// Without live location the distance label is made INVISIBLE, keeping its
        			// space, while the distance still goes into the content description.
        			if (((AthensBook)activity.getApplication()).usesLiveLocation()) {
        				holder.distanceLabel.setText(distance);
        			} else {
        				holder.distanceLabel.setVisibility(View.INVISIBLE);
        			}
        			bindBadges(resultObj, holder.leftBadgeView, leftBadge, leftBadgeText, holder.rightBadgeView, rightBadge, rightBadgeText);
        		}
        	} catch (JSONException ex) {        		
        	}
        }
        
        /**
         * Each row view, including the three popularity thumbs and the three badge images, is
         * looked up once per holder.
         */
        public class MuseumHolder extends RecyclerView.ViewHolder {
        	
        	protected View rootView;
        	protected TextView nameLabel;
        	protected TextView addressLabel;
        	protected TextView distanceLabel;
        	protected TextView ticketPriceLabel;
        	protected ImageButton callButton;
        	protected ImageButton addToListButton;
        	protected ImageView firstThumb;
        	protected ImageView secondThumb;
        	protected ImageView thirdThumb;
        	protected ImageView topBadge;
        	protected ImageView leftBadgeView;
	        protected ImageView rightBadgeView;
        	
			public MuseumHolder(View v) {
				super(v);
				rootView= v;
				nameLabel = (TextView) v.findViewById(R.id.NameLbl);
				addressLabel = (TextView) v.findViewById(R.id.AddressLbl);
				distanceLabel = (TextView) v.findViewById(R.id.DistanceLbl);
				ticketPriceLabel = (TextView) v.findViewById(R.id.TicketPrice);
				callButton = (ImageButton) v.findViewById(R.id.telbutton);	
				addToListButton = (ImageButton) v.findViewById(R.id.AddToListBtn);
                firstThumb = (ImageView) v.findViewById(R.id.firstThumbImg);
                secondThumb = (ImageView) v.findViewById(R.id.secondThumbImg);
                thirdThumb = (ImageView) v.findViewById(R.id.thirdThumbImg);
                topBadge = (ImageView) v.findViewById(R.id.topbadge);
                leftBadgeView = (ImageView) v.findViewById(R.id.leftbadge);
                rightBadgeView = (ImageView) v.findViewById(R.id.rightbadge);	
			}
        	
        }
	}

	/**
	 * Favorites are not tracked in this list, so marking one has no effect.
	 */
	@Override
	public void setFavorite(int position, boolean isFav) {
		
	}

	/**
	 * This does nothing, including the call made from showList after the adapter is installed.
	 */
	@Override
	public void refresh() {
		
	}
}
