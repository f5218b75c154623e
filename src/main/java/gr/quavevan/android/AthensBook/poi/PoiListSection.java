/*
 * Shows the venue list for category 17. showList sorts the data by distance, installs a
 * BarCellAdapter and loads favourite flags. The options menu offers two sort orders and one filter
 * entry per distinct "type" value. Each selection rebuilds visiblePois from sortMode and
 * filterText, passes its JSON text to NetworkManager, swaps it into the adapter and scrolls to the
 * top. BarCellAdapter binds each item's name, type, address, distance, rating, food and outdoor
 * flags, phone and favourite buttons into the cell layout.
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

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiListSection extends PoiListBase {

    // 0: by distance, 2: by rating
    private int sortMode = 0;
    /**
     * null means no type filter; otherwise it holds the exact type title picked from the filter
     * menu.
     */
    private String filterText = null;

    /**
     * Kept so that menu actions can replace the adapter's items directly.
     */
    private BarCellAdapter cellAdapter;

    /**
     * The cell layout comes from BarCellAdapter.getLayoutId, not from layoutId.
     */
    public RecyclerView.Adapter createAdapter(Context ctx, int layoutId, JSONArray data)
    {
        this.allPois = data;
        // Both fields point to the same array, so isFav flags written through visiblePois by
        // refresh land in the objects that allPois holds.
        this.visiblePois = allPois;

        cellAdapter = new BarCellAdapter(ctx, layoutId, data);
        return cellAdapter;
    }

    @Override
    public boolean offersMapAll() { return true; }

    @Override
    public void showList(ListPOIActivity activity, JSONArray poiData, boolean showBadgeBranding) {
        this.activity = activity;
        // Unexplained category id, used here for the favourites query, analytics, reports and list
        // records.
        this.listType = 17;
        this.showBadgeBranding = showBadgeBranding;

        activity.applyActionBarBranding(R.string.barstitle);
        this.darkTheme = activity.isDarkTheme();

        activity.setContentView(R.layout.listview);
        // Sorting happens before createAdapter, so allPois starts in distance order, which matches
        // the initial sortMode of 0.
        poiData = sortByDistance(poiData);
        RecyclerView.Adapter adapter = createAdapter(activity, R.layout.listview, poiData);
        activity.setListAdapter(adapter, true, true);

        // Runs after setListAdapter, because the favourites task notifies
        // activity.getListAdapter() when it finishes.
        refresh();
    };


    @Override
    public void addMenu(Menu menu) {
        // sort menu
        SubMenu sortSubMenu = menu.addSubMenu(R.string.sortby_label);
        sortSubMenu.setIcon(darkTheme ? R.drawable.ic_sort_black_24dp : R.drawable.ic_sort_white_24dp);
        // Ids 3 and 4 are matched in onMenuItemSelected to sort by distance and by rating.
        sortSubMenu.add(0, 3, 0, R.string.sortbydistance_label);
        sortSubMenu.add(0, 4, 0, R.string.sortbyrating_label);

        // filter menu: 5 shows all, 6 and up one entry per venue type
        SubMenu filterSubMenu = menu.addSubMenu(R.string.venue_select_string);

        filterSubMenu.setIcon(darkTheme ? R.drawable.ic_filter_list_black_24dp : R.drawable.ic_filter_list_white_24dp);
        filterSubMenu.add(0, 5, 0, R.string.all_bars_string);

        // Types ["Bar", "Pub"] become ids 6 and 7; onMenuItemSelected identifies these entries by
        // their title, not by their id.
        int index = 0;
        for (String item : distinctValues("type")) {
            filterSubMenu.add(0, 6 + index, 0, item);
            index++;
        }

        // getItem() returns the submenu's own entry in the parent menu, which is pinned to the
        // action bar.
        MenuItem mi = sortSubMenu.getItem();
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi = filterSubMenu.getItem();
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

    }


    @Override
    public void onMenuItemSelected(MenuItem item) {

        // Entries that open a submenu are ignored; only leaf choices change the list.
        if (!item.hasSubMenu()) {

            // "All" clears the filter but keeps the current sort through currentData.
            if (item.getItemId() == 5) {
                filterText = null;
                visiblePois = currentData();
            } else if (item.getItemId() == 3) {
                // Sort by distance
                AnalyticsManager.getInstance().recordEvent(11, "distance", listType, null);
                sortMode = 0;
                // Sorting re-orders the currently visible list, so an active type filter is kept.
                // sortMode is recorded so that a later filter change applies the same order.
                visiblePois = sortByDistance(visiblePois);
            } else if (item.getItemId() == 4) {
                // Sort by rating
                AnalyticsManager.getInstance().recordEvent(11, "rating", listType, null);

                sortMode = 2;

                visiblePois = sortByRating(visiblePois);
            } else {
                // Any other leaf item is treated as a type filter; its title is the type string
                // added in addMenu, which filterByType compares exactly.
                filterText = item.getTitle().toString();

                // Filter By Type
                AnalyticsManager.getInstance().recordEvent(19, filterText, listType, null);

                visiblePois = currentData();
            }

            // The JSON text of the newly visible list is passed to NetworkManager after every
            // change.
            NetworkManager.getInstance(null).setPoiListJson(visiblePois.toString());

            cellAdapter.setItems(visiblePois);
            cellAdapter.notifyDataSetChanged();
            activity.getPoiList().invalidate();
            // The order or contents just changed, so the list jumps back to the first row.
            activity.getPoiList().scrollToPosition(0);
        }
    }

    /**
     * Always rebuilds from allPois: the type filter is applied first, then the sort for sortMode.
     * For example, filter "Pub" with sortMode 2 gives only Pub items, ordered by rating. sortMode
     * is only ever set to 0 or 2 in this class, so one of the two sorts applies.
     */
    private JSONArray currentData() {
        JSONArray tmp = allPois;
        if (filterText != null) {
            tmp=filterByType(filterText);
        }

        if (sortMode==0) {
            return sortByDistance(tmp);
        } else if (sortMode==2) {
            return sortByRating(tmp);
        } else { return null; }
    }

    /**
     * Overrides createHolder and onBindViewHolder directly, so the newViewHolder and bindHolder
     * links of JsonCellAdapter are not used.
     */
    private class BarCellAdapter extends JsonCellAdapter {

        public BarCellAdapter(Context context, int layoutId, JSONArray data) {
            super(context, layoutId, data);
        }

        /**
         * Looks up the cell's views once per holder. Views missing from the layout come back null,
         * and bindBarHolder checks the three text labels for that.
         */
        public class BarViewHolder extends RecyclerView.ViewHolder {

            protected TextView nameLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected TextView typeLabel;
            protected ImageView foodIndicator;
            protected ImageView outdoorIndicator;
            protected ImageButton phoneButton;
            protected ImageButton favButton;
            protected RatingBar ratingBar;
            protected View cellView;

            public BarViewHolder(View itemView) {
                super(itemView);
                this.cellView = itemView;
                this.nameLabel = (TextView) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.NameLbl);
                this.addressLabel = (TextView) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.AddressLbl);
                this.distanceLabel = (TextView) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.DistanceLbl);
                this.typeLabel = (TextView) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.VenueTypeTxt);

                this.phoneButton = (ImageButton) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.telbutton);
                this.favButton = (ImageButton) itemView.findViewById(gr.quavevan.android.AthensBook.R.id.AddToListBtn);
                this.foodIndicator = (ImageView) itemView.findViewById(R.id.ServeFoodInd);
                this.outdoorIndicator = (ImageView) itemView.findViewById(R.id.OutdoorsInd);
                this.ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBarLbl);

            }
        }

        public BarViewHolder createBarHolder(View itemView) {
            return new BarViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindBarHolder((BarViewHolder)holder, position); }

        @Override
        public RecyclerView.ViewHolder createHolder(View itemView) {
            return createBarHolder(itemView);
        }

        @Override
        public int getLayoutId() { return R.layout.cell_bar; }

        /**
         * A JSONException anywhere, for example a missing name, type or distance, ends binding at
         * that point, so the views not yet set keep their state from the recycled cell.
         */
        public void bindBarHolder(BarViewHolder holder, int position) {
            try {
                final JSONObject item = items.getJSONObject(position);
                if (item == null) return;

                // -1 marks an item without an id; the favourite button then does nothing.
                int itemId = -1;

                if (item.has("id")) itemId = item.getInt("id");
                final int finalId = itemId;

                // A flag equal to 1 shows the indicator at full alpha 255. A missing, null or
                // other value dims it to 60, so hasfood 0 gives 60.
                if (item.has("hasfood") && !item.isNull("hasfood") &&
                        item.getInt("hasfood")==1) {
                    UiUtils.setImageAlpha(holder.foodIndicator, 255);
                } else
                    UiUtils.setImageAlpha(holder.foodIndicator, 60);

                if (item.has("outdoor_area") && !item.isNull("outdoor_area") &&
                        item.getInt("outdoor_area")==1) {
                    UiUtils.setImageAlpha(holder.outdoorIndicator, 255);
                } else
                    UiUtils.setImageAlpha(holder.outdoorIndicator, 60);

                // The listener captures this item; rebinding replaces it, so a recycled cell
                // always calls the phone of its current item.
                holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.callPhone(item);
                    }
                });

                // isFav is written by FavoritesLoadTask or setFavorite; an item without it shows
                // the outline icon.
                if (item.has("isFav") && item.getBoolean("isFav")) {
                    holder.favButton.setImageResource(R.drawable.ic_bookmark_black_36dp);
                } else {
                    holder.favButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
                }
                holder.favButton.setClickable(false);
                holder.favButton.setFocusable(false);
                holder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            if (finalId < 0) return;

                            try {
                                // area, street, telephone, type, outdoor_area, hasfood and slug
                                // become null when absent. name, lat and long are required, and
                                // any exception here is swallowed, so no dialog appears.
                                AthensBookDialogs.showAddToListDialog(activity, position,
                                        new gr.quavevan.android.AthensBook.lists.PoiRecord("", listType,
                                                finalId, item.getString("name"), item.has("area") ? item.getString("area") : null,
                                                item.has("street") ? item.getString("street") : null,
                                                item.has("telephone") ? item.getString("telephone") : null,
                                                item.has("type") ? item.getString("type") : null,
                                                item.has("outdoor_area") ? item.getString("outdoor_area") : null,
                                                item.has("hasfood") ? item.getString("hasfood") : null,
                                                item.getDouble("lat"), item.getDouble("long"),
                                                item.has("slug") ? item.getString("slug") : null));
                            } catch (Exception ex) {
                        }
                    }
                });

                // A rating appears only when overallRating exceeds 0.5 and there are more than 4
                // ratings. For example, 4.2 from 3 ratings shows 0 stars at alpha 0.2, while 4.2
                // from 5 ratings shows 4.2 at full alpha. setAlpha is called only from Honeycomb
                // on.
                int totalRatingCount =0;
                if (item.has("totalRatingCount") && !item.isNull("totalRatingCount")) {
                    totalRatingCount = item.getInt("totalRatingCount");
                }
                if (item.has("overallRating") &&
                        !item.isNull("overallRating") && item.getDouble("overallRating") > 0.5 && totalRatingCount>4) {
                    holder.ratingBar.setRating((float) item.getDouble("overallRating"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        holder.ratingBar.setAlpha(1.0f);
                    }
                } else {
                    holder.ratingBar.setRating(0.0f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        holder.ratingBar.setAlpha(0.2f);
                    }
                }

                String name = item.getString("name");
                String type = item.getString("type");
                String address = joinStreetArea(item.has("street") ? item.getString("street") : null,
                        item.has("area") ? item.getString("area") : null);
                // formatDistance builds a new PoiSorter for every bound cell.
                String distStr = formatDistance(item.getDouble("distance"));

                holder.cellView.setOnClickListener(new PoiClickListener(item, activity, listType));
                // The spoken description reads type, name, address and distance, in that order.
                holder.cellView.setContentDescription(describeVenueCell(name, type, address, distStr));

                if (holder.addressLabel != null)
                    holder.addressLabel.setText(address);
                if (holder.nameLabel!=null)
                    holder.nameLabel.setText(name);
                if (holder.typeLabel!=null)
                    holder.typeLabel.setText(type);
                // The distance text is filled in only when the application uses live location;
                // otherwise the label is made INVISIBLE, which keeps its space.
                if (((AthensBook)activity.getApplication()).usesLiveLocation()) {
                    holder.distanceLabel.setText(distStr);
                }
                else
                    holder.distanceLabel.setVisibility(View.INVISIBLE);
            } catch (JSONException ex) {
                //invalid JSON, fail gracefully
            }
        }
    }

    /**
     * Matches exact "type" strings against allPois and ignores the current visible list. An item
     * without a "type" is left out.
     */
    private JSONArray filterByType(CharSequence type) {
        // The same JSONObject instances as in allPois are collected, so favourite flags set on
        // them show in both lists.
        List<JSONObject> list = new ArrayList<JSONObject>();

        JSONArray origData = allPois;
        try {
            for(int i=0; i<origData.length(); i++) {
                JSONObject item = origData.getJSONObject(i);
                // The argument is always a String here, and String.equals matches only another
                // String with the same characters. A missing "type" gives "" from optString.
                if (item.optString("type").equals(type)) {
                    list.add(item);
                }
            }

            return new JSONArray(list);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Reached only when an element is not a JSON object; callers then receive null instead of
        // an array.
        return null;
    }
}
