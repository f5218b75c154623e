/*
 * Shows the pat and wine POI list (list type 10) inside a ListPOIActivity. showList stores the
 * activity and flags, sorts the incoming JSON by distance, builds a PatWineAdapter, hands it to
 * the activity and then calls refresh. The adapter looks up optional branded badge bitmaps once in
 * its constructor. It then binds each JSON object to a PatWineViewHolder and wires tap,
 * long-press, phone and add-to-list actions. A sort submenu lets the user re-sort the visible
 * array by distance or popularity, and onMenuItemSelected pushes that array into the same adapter.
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

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poi list for pat and wine POIs.
 */
public class PatWinePoiList extends PoiListBase {


    /**
     * Stores the given array as both the full and the visible list, so both start as the same
     * object. It also keeps the adapter so later menu sorts can give it a re-sorted array.
     */
    public RecyclerView.Adapter createAdapter(Context context, int resourceId, JSONArray items) {

        this.allPois = items;
        this.visiblePois = items;
        adapter = new PatWineAdapter(context,resourceId,items);
        return adapter;
    }

    /* (non-Javadoc)
     * @see gr.quavevan.android.AthensBook.poi.PoiListCallbacks#offersMapAll()
     */
    @Override
    public boolean offersMapAll() {
        return true;
    }

    /**
     * Null until createAdapter runs, so showList must run before onMenuItemSelected.
     */
    private PatWineAdapter adapter;

    /* (non-Javadoc)
     * @see gr.quavevan.android.AthensBook.poi.PoiListCallbacks#showList(gr.quavevan.android.AthensBook.poi.ListPOIActivity, org.json.JSONArray, boolean)
     */
    @Override
    public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {
        // listType and showBadgeBranding must be set before createAdapter, because the adapter
        // constructor reads both to load branded badges.
        this.listType = 10;
        this.showBadgeBranding = showBadgeBranding;
        this.activity = activity;

        // The pat & wine list will always show up sorted by distance.
        activity.applyActionBarBranding(R.string.pattitle);
        // addMenu reads darkTheme to choose the black or white sort icon, so it uses whatever
        // value showList stored here.
        this.darkTheme = activity.isDarkTheme();
        activity.setContentView(R.layout.listview);
        // createAdapter receives the distance-sorted array, so allPois and visiblePois start out
        // in distance order.
        activity.setListAdapter(createAdapter(activity,R.layout.listview,sortByDistance(items)),true,true);

        refresh();

    }



    @Override
    public void addMenu(Menu menu) {
        SubMenu sub = menu.addSubMenu(R.string.sortby_label).setIcon(darkTheme ? R.drawable.ic_sort_black_24dp : R.drawable.ic_sort_white_24dp);
        // These two item ids are the ones onMenuItemSelected matches; changing either here needs
        // the same change there.
        sub.add(0, Menu.FIRST + 2, 0, R.string.sortbydistance_label);
        sub.add(0, Menu.FIRST + 3, 0, R.string.sortbypopularity_label);
        // SHOW_AS_ACTION_ALWAYS keeps the sort icon in the action bar.
        MenuItemCompat.setShowAsAction(sub.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {

        // Selecting the submenu's own entry only opens the submenu, so it must not re-sort, reload
        // or scroll the list.
        if (item.hasSubMenu()) {
            // do nothing
            return;
        }

        // Each choice records analytics event 11 with the order name and listType, then replaces
        // visiblePois with a newly sorted array. An id matching neither choice keeps the current
        // order but still reloads and scrolls.
        if (item.getItemId() == Menu.FIRST + 2) {
            AnalyticsManager.getInstance().recordEvent(11,"distance",this.listType,null);
            visiblePois = sortByDistance(visiblePois);
        } else if (item.getItemId() == Menu.FIRST + 3) {
            AnalyticsManager.getInstance().recordEvent(11,"popularity",this.listType,null);
            visiblePois = sortByPopularity(visiblePois);
        }
        // The re-sorted array has to reach the adapter before notifyDataSetChanged asks the
        // RecyclerView to rebind the visible cells.
        adapter.setItems(visiblePois);
        adapter.notifyDataSetChanged();
        activity.getPoiList().invalidate();
        // Jumps back to the first row, since the old scroll position would point into a different
        // order.
        activity.getPoiList().scrollToPosition(0);
    }

    /**
     * Binds pat and wine JSON objects to cell_patwine rows. The four badge fields are filled once
     * in the constructor and shared by every row.
     */
    private class PatWineAdapter extends JsonCellAdapter {

        Bitmap leftBadge = null;
        Bitmap rightBadge = null;
        String leftBadgeText = null;
        String rightBadgeText = null;
        /**
         * Set only when showBadgeBranding is true; otherwise it stays null.
         */
        AppService store;

        /**
         * Every holder comes from createCell, so the cast to PatWineViewHolder in onBindViewHolder
         * always holds.
         */
        @Override
        public RecyclerView.ViewHolder createViewHolder(View v) {
            return this.createCell(v);
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindCell((PatWineViewHolder) holder, position);
        }

        public PatWineAdapter(Context context, int resourceId, JSONArray items) {
            super(context, resourceId, items);
            // Badges load only when showBadgeBranding is set. Each side needs both an image name and
            // text; otherwise its bitmap and text stay null.
            if (PatWinePoiList.this.showBadgeBranding ) {
                store = NetworkManager.getInstance(context);
                // Branding is looked up by listType, which showList sets to 10 before this
                // constructor runs. A missing section leaves all four badge fields null.
                BrandedSection section = store.getBrandedSections().get(listType);
                if (section != null) {
                    if (section.assets.get("inCellBadgeLeft") != null) {
                        if (section.assets.get("inCellBadgeLeft").url != null && section.assets.get("inCellBadgeLeft").jsonField != null) {
                            // The asset url selects the bitmap, and its jsonField is kept as the
                            // matching text for bindBadges.
                            leftBadge = store.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeLeft").url);
                            leftBadgeText = section.assets.get("inCellBadgeLeft").jsonField;
                        }
                    }
                    if (section.assets.get("inCellBadgeRight") != null) {
                        if (section.assets.get("inCellBadgeRight").url != null && section.assets.get("inCellBadgeRight").jsonField != null) {
                            rightBadge = store.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeRight").url);
                            rightBadgeText = section.assets.get("inCellBadgeRight").jsonField;
                        }
                    }
                }
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.cell_patwine;
        }

        public PatWineViewHolder createCell(View v) {

            PatWineViewHolder holder = new PatWineViewHolder(v);
            // Long-click is enabled once per holder, while the listener itself is set in bindCell
            // because it captures that row's id.
            holder.cell.setLongClickable(true);

            return holder;

        }



        /**
         * Holders are recycled, so every view state that varies by POI is reset or rebound here. A
         * JSONException, such as a missing "name" or "distance" or a non-integer "relpop", is
         * swallowed, and the remaining steps for that row are skipped.
         */
        public void bindCell(PatWineViewHolder holder, final int position) {

            try {

                final JSONObject poi = items.getJSONObject(position);

                if (poi != null) {

                    // A POI without "id" gets -1, which turns both the long-press report and the
                    // add-to-list dialog into no-ops for that row.
                    final int id = poi.has("id") ? poi.getInt("id") : -1;

                    holder.cell.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (id >= 0) {
                                PatWinePoiList.this.reportPoi(id);
                            }
                            // Returns true even when nothing is reported, so the long press is
                            // consumed and no click follows it.
                            return true;
                        }
                    });
                    holder.telButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.callPhone(poi);
                        }
                    });


                    // hide the popularity badges unless "relpop" asks for them
                    holder.firstThumb.setVisibility(View.INVISIBLE);
                    holder.secondThumb.setVisibility(View.INVISIBLE);
                    holder.thirdThumb.setVisibility(View.INVISIBLE);
                    holder.topBadge.setVisibility(View.INVISIBLE);

                    // Both checks are needed because a JSON null "relpop" is present but would
                    // make getInt throw.
                    if (poi.has("relpop") && (!poi.isNull("relpop"))) {
                        this.showBadges(holder.firstThumb, holder.secondThumb, holder.thirdThumb, holder.topBadge, poi.getInt("relpop"));
                    }


                    // A missing "isFav" counts as not bookmarked. The icon is set on every bind so
                    // a recycled row never keeps the previous POI's filled bookmark.
                    if (poi.has("isFav") && poi.getBoolean("isFav")) {
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_black_36dp);
                    } else {
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
                    }
                    holder.addToListButton.setClickable(false);
                    holder.addToListButton.setFocusable(false);

                    holder.addToListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (id >= 0) {
                                try {
                                    // The dialog gets the adapter position and a PoiRecord built
                                    // from this POI. Area, street, telephone and slug become null
                                    // when absent, while a missing "name", "lat" or "long" throws
                                    // and the dialog is silently skipped.
                                    AthensBookDialogs.showAddToListDialog(activity, position, new PoiRecord("", listType, id,
                                            poi.getString("name"), poi.has("area") ? poi.getString("area") : null,
                                            poi.has("street") ? poi.getString("street") : null,
                                            poi.has("telephone") ? poi.getString("telephone") : null, null, null, null,
                                            poi.getDouble("lat"), poi.getDouble("long"), poi.has("slug") ? poi.getString("slug") : null));
                                } catch (Exception e) {
                                    // ignored.
                                }
                            }
                        }
                    });


                    String name = poi.getString("name");
                    // Street and area are optional, and each missing one is passed as null to
                    // joinStreetArea.
                    String address = joinStreetArea( poi.has("street") ? poi.getString("street") : null, poi.has("area") ? poi.getString("area") : null);
                    // A POI without "distance" throws here, so its row gets no click listener,
                    // labels or badges from this bind.
                    String distance = PatWinePoiList.this.formatDistance(poi.getDouble("distance"));

                    holder.cell.setOnClickListener(new MapPoiClickListener(poi, activity, listType));
                    // The accessibility description is built from the same name, address and
                    // formatted distance shown in the labels.
                    holder.cell.setContentDescription(PatWinePoiList.this.describeCell(name, address, distance));

                    // Name and address labels are null-checked because findViewById returns null
                    // when the layout lacks them; distanceLabel is used without a check.
                    if (holder.addressLabel != null) {
                        holder.addressLabel.setText(address);
                    }
                    if (holder.nameLabel != null) {
                        holder.nameLabel.setText(name);
                    }
                    // Distance text is shown only when the application reports live location.
                    // Otherwise the label is made INVISIBLE, which hides it but keeps its space in
                    // the layout.
                    if (((AthensBook) activity.getApplication()).usesLiveLocation()) {
                        holder.distanceLabel.setText(distance);
                    } else {
                        holder.distanceLabel.setVisibility(View.INVISIBLE);
                    }

                    // Passes the bitmaps and field names fixed in the constructor, which are null
                    // when branding is off or an asset lacks a url or field.
                    this.bindBadges(poi, holder.leftBadgeView, leftBadge, leftBadgeText, holder.rightBadgeView, rightBadge, rightBadgeText);
                }

            } catch (JSONException jse) {
                //ignored.
            }
        }

        /**
         * Looks up each row view once per holder so binding does not repeat findViewById. Any id
         * absent from the layout leaves its field null.
         */
        public class PatWineViewHolder extends RecyclerView.ViewHolder {

            protected View cell;
            protected TextView nameLabel,addressLabel,distanceLabel;
            protected ImageButton telButton;
            protected ImageButton addToListButton;
            protected ImageView firstThumb,secondThumb,thirdThumb,topBadge,leftBadgeView,rightBadgeView;

            public PatWineViewHolder(View v) {
                super(v);
                cell = v;
                nameLabel = (TextView) v.findViewById(R.id.NameLbl);
                addressLabel = (TextView) v.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) v.findViewById(R.id.DistanceLbl);
                telButton = (ImageButton) v.findViewById(R.id.telbutton);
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
}
