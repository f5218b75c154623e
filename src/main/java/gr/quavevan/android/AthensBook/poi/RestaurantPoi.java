/*
 * Shows restaurants sorted by distance, and offers menu actions that narrow them to delivery
 * venues or one cuisine, or re-sort them by distance, price or rating. allPois holds the full
 * distance-sorted list set in createAdapter. Each menu action builds visiblePois from allPois or
 * from the current visible list, publishes it as JSON to NetworkManager, rebinds the
 * RestaurantAdapter and scrolls to the top. The deliveryOnly, cuisineFilter and sortMode fields
 * persist between actions, so getFilteredPois and filterByCuisine combine the active filters and
 * reapply the chosen order. Filter and sort choices are also logged through AnalyticsManager.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantPoi extends PoiListBase{
    private RestaurantAdapter adapter = null;
    
    private int sortMode = 0;  // 0: distance, 1: price, 2: rating
    /**
     * True while the delivery-only filter is active. getFilteredPois receives it on every cuisine
     * change, so both filters apply together.
     */
    private boolean deliveryOnly = false;
    /**
     * Kept so the cuisine branch can reset the delivery item's title when it drops the delivery
     * filter.
     */
    private MenuItem deliveryItem;
    /**
     * Null means all cuisines. Otherwise it holds the exact title of the chosen cuisine menu item.
     */
    private String cuisineFilter = null;
    
    public RecyclerView.Adapter createAdapter(Context context, int layoutId, JSONArray data) {
        // Every call replaces both the full and the visible list. showList passes distance-sorted
        // data, so allPois starts in distance order.
        this.allPois = data;
        this.visiblePois = this.allPois;
        this.adapter = new RestaurantAdapter(context, layoutId, data);
        return this.adapter;
    }
    
    @Override
    public boolean offersMapAll() {
        return true;
    }
    
    
    @Override
    public void showList(ListPOIActivity parent, JSONArray data, boolean showBadgeBranding) {
        this.listType = 14; // restaurants list
        
        this.activity = parent;
        this.showBadgeBranding = showBadgeBranding;
        
        parent.applyActionBarBranding(R.string.resttitle);
        this.darkTheme = parent.isDarkTheme();
        
        parent.setContentView(R.layout.listview);
        
        // Sorting happens before createAdapter, so the list stored as allPois is already in
        // distance order.
        parent.setListAdapter(createAdapter(parent, R.layout.listview, sortByDistance(data)), true, true);
        refresh();
        
    }
    
    
    
    @Override
    public void addMenu(Menu theMenu) {
        // Add Menu items
        this.deliveryItem = theMenu.add(Menu.NONE, 3, Menu.NONE, R.string.delivery_only).setIcon(R.drawable.burger);
        SubMenu sortSubMenu = theMenu.addSubMenu(R.string.sortby_label).setIcon(this.darkTheme ? R.drawable.ic_sort_black_24dp : R.drawable.ic_sort_white_24dp);
        sortSubMenu.add(Menu.NONE, 4, Menu.NONE, R.string.sortbydistance_label);
        sortSubMenu.add(Menu.NONE, 5, Menu.NONE, R.string.sortbyprice_label);
        sortSubMenu.add(Menu.NONE, 6, Menu.NONE, R.string.sortbyrating_label);
        // The cuisine submenu starts with an "all" entry (id 7), followed by one entry per
        // distinct "type" value.
        SubMenu cuisineSubMenu = theMenu.addSubMenu(R.string.cuisine_select_string).setIcon(this.darkTheme ? R.drawable.ic_filter_list_black_24dp : R.drawable.ic_filter_list_white_24dp);
        cuisineSubMenu.add(Menu.NONE, 7, Menu.NONE, R.string.all_restaurants_string);
        // Cuisine entries get ids 8, 9, 10 and so on, in the order distinctValues returns them.
        // onMenuItemSelected never checks these ids one by one; it treats any unmatched item as a
        // cuisine and uses its title.
        int i = 0;
        for (String type: distinctValues("type")) {
            cuisineSubMenu.add(Menu.NONE, 8+i, Menu.NONE, type);
            i += 1;
        }
        MenuItemCompat.setShowAsAction(sortSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(cuisineSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Items that open a submenu, such as the sort and cuisine headers, are ignored, so opening
        // a submenu does not rebuild the list.
        if (!item.hasSubMenu()) {
            // Clears only the cuisine filter; the delivery filter stays as it was. If the result
            // is empty, visiblePois is left unchanged.
            if (item.getItemId() == 7) {
                try {
                    this.cuisineFilter = null;
                    this.visiblePois = getFilteredPois(this.deliveryOnly);
                } catch (EmptyListException e) {
                }
                
            } else if (item.getItemId() == 3) {
                // Turning delivery off: the flag and title change only after filtering succeeds.
                // The analytics event is recorded after the change, so it logs the new state.
                if (this.deliveryOnly){
                    try {
                        this.visiblePois = getFilteredPois(false);
                        item.setTitle(R.string.delivery_only);
                        this.deliveryOnly = false;

                        AnalyticsManager.getInstance().recordEvent(19, "deliveryOnly: " + this.deliveryOnly + " / cuisine: " + this.cuisineFilter, this.listType, null);
                    } catch (EmptyListException e) {
                    }
                } else {
                    try {
                        // The flag is set before filtering so the analytics event logs the
                        // requested state. If no delivery venue matches, the flag and title revert
                        // and the current list stays.
                        this.deliveryOnly = true;

                        AnalyticsManager.getInstance().recordEvent(19, "deliveryOnly: " + this.deliveryOnly + " / cuisine: " + this.cuisineFilter, this.listType, null);
                        this.visiblePois = getFilteredPois(this.deliveryOnly);
                        item.setTitle(R.string.delivery_show_all);
                    } catch (EmptyListException e) {
                        Toast.makeText(this.activity, R.string.no_delivery_around, Toast.LENGTH_SHORT).show();
                        this.deliveryOnly = false;
                        item.setTitle(R.string.delivery_only);

                    }
                }
            } else if (item.getItemId() == 4){
                AnalyticsManager.getInstance().recordEvent(11, "distance", this.listType, null);
                this.sortMode = 0;
                this.visiblePois = this.sortByDistance(this.visiblePois);
            } else if (item.getItemId() == 5){
                this.sortMode = 1;
                AnalyticsManager.getInstance().recordEvent(11, "price", this.listType, null);
                this.visiblePois = this.sortByPrice(this.visiblePois);
            } else if (item.getItemId() == 6){
                this.sortMode = 2;
                this.visiblePois = this.sortByRating(this.visiblePois);
                AnalyticsManager.getInstance().recordEvent(11, "rating", this.listType, null);
            } else {
                try {
                    // The cuisine is taken from the item's title, so it must match the "type"
                    // strings exactly.
                    this.cuisineFilter = item.getTitle().toString();
                    AnalyticsManager.getInstance().recordEvent(19, "deliveryOnly: " + this.deliveryOnly + " / cuisine: " + this.cuisineFilter, this.listType, null);
                    this.visiblePois = getFilteredPois(this.deliveryOnly);
                } catch (EmptyListException e) {
                    // When delivery plus this cuisine matches nothing, it drops delivery and shows
                    // every venue of the cuisine from allPois.
                    Toast.makeText(this.activity, R.string.no_delivery_around, Toast.LENGTH_SHORT).show();
                    this.deliveryOnly = false;
                    this.visiblePois = filterByCuisine(this.cuisineFilter, this.allPois);
                    this.deliveryItem.setTitle(R.string.delivery_only);
                    AnalyticsManager.getInstance().recordEvent(19, "deliveryOnly: " + this.deliveryOnly + " / cuisine: " + this.cuisineFilter, this.listType, null);
                }
            }
            
            // Every non-submenu selection ends here, even when a filter threw and visiblePois was
            // kept.
            NetworkManager.getInstance(null).setPoiListJson(this.visiblePois.toString());
            
            this.adapter.setItems(this.visiblePois);
            this.adapter.notifyDataSetChanged();
            this.activity.getPoiList().invalidate();
            this.activity.getPoiList().scrollToPosition(0);
        }
    }
    
    /*
     * Method called for filtering the list of pois (delivery and/or cuisine).
     * 1. Retrieves all POIs (depending on current filter) and,
     * 2. Then applies the current cuisine filter
     */
    private JSONArray getFilteredPois(boolean deliveryFilter) throws EmptyListException {
        JSONArray filteredPois;
        // Without a cuisine filter, the delivery subset keeps allPois order, which is distance
        // order. Only filterByCuisine reapplies sortMode.
        if (deliveryFilter) {
            filteredPois = null;
            ArrayList<JSONObject> tmp = new ArrayList<JSONObject>();
            try {
                for (int i = 0; i < this.allPois.length(); i += 1) {
                    // A delivery entry needs "delivery" present, non-null and equal to 1. Values
                    // 1, 0, null and a non-number keep only the first.
                    if (this.allPois.getJSONObject(i).has("delivery") && !this.allPois.getJSONObject(i).isNull("delivery") && this.allPois.getJSONObject(i).optInt("delivery") == 1)
                        tmp.add(this.allPois.getJSONObject(i));
                }
                // Built from the matching entries, so an allPois with no delivery venue gives an
                // empty array and the check below throws.
                filteredPois = new JSONArray(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            filteredPois = this.allPois;
        }
        // The cuisine filter runs on top of the delivery result, so both conditions must hold.
        if (this.cuisineFilter != null)
            filteredPois = filterByCuisine(this.cuisineFilter, filteredPois);
        // An empty result throws, so callers keep their previous list or fall back.
        if (filteredPois.length() == 0) throw new EmptyListException();
        return filteredPois;
    }
    
    
    
    /**
     * Keeps the entries whose "type" string equals the filter exactly, including case, then
     * re-sorts them by the current sortMode. For example, sortMode 1 returns the matches in price
     * order.
     */
    private JSONArray filterByCuisine(CharSequence filter, JSONArray data) {
        ArrayList<JSONObject> tmp = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < data.length(); i += 1)
                if (data.getJSONObject(i).optString("type").equals(filter)) {
                    tmp.add(data.getJSONObject(i));
                }
            JSONArray filtered = new JSONArray(tmp);
            if (this.sortMode == 0)
                return sortByDistance(filtered);
            else if (this.sortMode == 1)
                return sortByPrice(filtered);
            else if (this.sortMode == 2)
                return sortByRating(filtered);
            // Reached only when sortMode is not 0, 1 or 2.
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Binds each restaurant JSON object to a cell_rest row: delivery icon, price, rating, bookmark
     * state, phone and add-to-list buttons, and text labels.
     */
    private class RestaurantAdapter extends JsonCellAdapter<RestaurantAdapter.RestaurantHolder> {
        public class RestaurantHolder extends RecyclerView.ViewHolder {
            protected View root;
            protected TextView nameLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected TextView priceLabel;
            protected TextView cuisineLabel;
            protected ImageButton phoneButton;
            protected ImageButton addToListButton;
            protected ImageView deliveryIcon;
            protected RatingBar ratingBar;
            
            public RestaurantHolder(View view) {
                super(view);
                root = view;
                nameLabel = (TextView) view.findViewById(R.id.NameLbl);
                addressLabel = (TextView) view.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) view.findViewById(R.id.DistanceLbl);
                priceLabel = (TextView) view.findViewById(R.id.PriceIndLbl);
                cuisineLabel = (TextView) view.findViewById(R.id.CuisineTxt);
                
                phoneButton = (ImageButton) view.findViewById(R.id.telbutton);
                addToListButton = (ImageButton) view.findViewById(R.id.AddToListBtn);
                
                deliveryIcon = (ImageView) view.findViewById(R.id.DeliveryInd);
                
                ratingBar = (RatingBar) view.findViewById(R.id.ratingBarLbl);
            }
        }
        
        public RestaurantAdapter(Context context, int layoutId, JSONArray items) {
            super(context, layoutId, items);
        }
        
        
        @Override
        public int getLayoutId() {
            return R.layout.cell_rest;
        }
        
        public RestaurantHolder createHolder(View view) {
            return new RestaurantHolder(view);
        }
        
        public void bindHolder(RestaurantHolder holder, final int position) {
            try {
                final JSONObject poi = items.getJSONObject(position);
                if (poi == null) return;
                // A delivery venue gets a fully opaque icon (255). Others get a dimmed one (60)
                // instead of hiding it, so rows keep the same layout.
                if (poi.has("delivery") && !poi.isNull("delivery") && poi.getInt("delivery") == 1)
                    UiUtils.setImageAlpha(holder.deliveryIcon, 255);
                else
                    UiUtils.setImageAlpha(holder.deliveryIcon, 60);
                // A non-numeric "pricerange" is caught here, so the rest of the cell still binds.
                try {
                    String priceInd = "";
                    if (poi.has("pricerange") && !poi.isNull("pricerange")) {
                        // The price level becomes that many euro signs. For example, a pricerange
                        // of 3 shows "€€€" and 0 shows nothing.
                        for (int i = 0; i < poi.getInt("pricerange"); i += 1)
                            priceInd = priceInd + "\u20ac";
                    }
                    holder.priceLabel.setText(priceInd);
                } catch (JSONException je) {}
                
                int ratingCount = 0;
                if (poi.has("totalRatingCount") && !poi.isNull("totalRatingCount"))
                    ratingCount = poi.getInt("totalRatingCount");
                // A rating is shown only above 0.5 with more than 4 ratings. For example, 4.2 from
                // 5 ratings is shown, but 4.2 from 4 ratings gives an empty bar at 0.2 alpha.
                // View.setAlpha exists only from Honeycomb onward.
                if (poi.has("overallRating") && !poi.isNull("overallRating") && poi.getDouble("overallRating") > 0.5 && ratingCount > 4) {
                    holder.ratingBar.setRating((float)poi.getDouble("overallRating"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) holder.ratingBar.setAlpha(1);
                } else {
                    holder.ratingBar.setRating(0.0f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) holder.ratingBar.setAlpha(0.2f);
                }
                
                // A missing or null id becomes -1, which stops the add-to-list button from opening
                // its dialog.
                final int id; // Required by java to make this final, so onClick below can access it
                if (poi.has("id") && !poi.isNull("id"))
                    id = poi.getInt("id");
                else
                    id = -1;
                
                // setOnClickListener below makes the button clickable again. Only the
                // non-focusable setting lasts, which keeps focus on the row.
                holder.phoneButton.setFocusable(false);
                holder.phoneButton.setClickable(false);
                holder.phoneButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        activity.callPhone(poi);
                    }
                });
                
                // A filled bookmark shows only when "isFav" is true. A missing key gets the
                // outline icon.
                if (poi.has("isFav")) {
                    if (poi.getBoolean("isFav"))
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_black_36dp);
                    else
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
                } else {
                    holder.addToListButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
                }
                // As with the phone button, the listener set next makes this button clickable
                // again.
                holder.addToListButton.setClickable(false);
                holder.addToListButton.setFocusable(false);
                holder.addToListButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        if (id >= 0) {
                            try {
                                // Absent optional fields are passed as null. Any failure, for
                                // example a missing "lat", is swallowed, so the dialog simply does
                                // not open.
                                AthensBookDialogs.showAddToListDialog(activity, position, new PoiRecord("", listType, id, poi.getString("name"), (poi.has("area") ? poi.getString("area") : null), (poi.has("street") ? poi.getString("street") : null),
                                                                                      (poi.has("telephone") ? poi.getString("telephone") : null), (poi.has("type") ? poi.getString("type") : null),
                                                                                      (poi.has("delivery") ? poi.getString("delivery") : null), (poi.has("pricerange") ? poi.getString("pricerange") : null),
                                                                                      poi.getDouble("lat"), poi.getDouble("long"), (poi.has("slug")? poi.getString("slug"): null)));
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                
                // "name", "type" and "distance" are required. If any is missing, the outer catch
                // ends the binding before the labels are set.
                final String name = poi.getString("name");
                String cuisine = poi.getString("type");
                String address = PoiListBase.joinStreetArea(poi.has("street") ? poi.getString("street") : null, poi.has("area") ? poi.getString("area") : null);
                String distance = formatDistance(poi.getDouble("distance"));
                
                // This uses the three-argument listener, so the activity's onItemClick receives a
                // null cell.
                holder.root.setOnClickListener(new PoiClickListener(poi, activity, listType));
                
                holder.root.setContentDescription(describeVenueCell(name, cuisine, address, distance));
                
                holder.addressLabel.setText(address);
                holder.nameLabel.setText(name);
                holder.cuisineLabel.setText(cuisine);
                // As in the public-services list, distance shows only with live location.
                // Otherwise it is hidden but keeps its space.
                if (((AthensBook) activity.getApplication()).usesLiveLocation())
                    holder.distanceLabel.setText(distance);
                else
                    holder.distanceLabel.setVisibility(View.INVISIBLE);
                
            } catch (JSONException e) {
            }
        }
    }
}
