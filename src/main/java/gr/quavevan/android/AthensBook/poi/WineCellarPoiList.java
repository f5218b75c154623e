/*
 * Lists wine cellars with a sort menu for distance or popularity, popularity badges, a bookmark
 * button and optional branded badges. showList sets listType and the badge flag, sorts the items
 * by distance and builds WineCellarAdapter through createAdapter. The adapter constructor reads
 * both fields to load any branded left and right badge images. The sort menu reorders visiblePois
 * and pushes it into the stored adapter. Each row binds from its JSON object: phone and report
 * actions, popularity thumbs, bookmark state with an add-to-list dialog, and a tap handled by
 * MapPoiClickListener.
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

public class WineCellarPoiList extends PoiListBase {

    /**
     * Kept so that onMenuItemSelected can hand the resorted list to the same adapter.
     */
    private WineCellarAdapter wineCellarAdapter;

    public RecyclerView.Adapter createAdapter(Context context, int layoutId, JSONArray items) {
        allPois = items;
        visiblePois = items;
        wineCellarAdapter = new WineCellarAdapter(context, layoutId, items);
        return wineCellarAdapter;
    }

    @Override
    public boolean offersMapAll() {
        return true;
    }

    @Override
    public void showList(final ListPOIActivity listActivity, JSONArray items, boolean showBadgeBranding) {
        // listType and showBadgeBranding must be set before createAdapter is called, because the
        // WineCellarAdapter constructor reads both.
        listType = 11;
        this.showBadgeBranding = showBadgeBranding;
        activity = listActivity;

        listActivity.applyActionBarBranding(R.string.winecellarstitle);
        darkTheme = listActivity.isDarkTheme();

        listActivity.setContentView(R.layout.listview);
        listActivity.setListAdapter(createAdapter(listActivity, R.layout.listview, sortByDistance(items)), true, true);

        // refresh does nothing in this class, so this call changes nothing.
        refresh();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void addMenu(Menu menu) {
        // Create Sort by menu items.
        SubMenu sortSubMenu = menu.addSubMenu(R.string.sortby_label).
                setIcon(darkTheme ? R.drawable.ic_sort_black_24dp : R.drawable.ic_sort_white_24dp);
        // Ids 3 and 4 are matched in onMenuItemSelected.
        sortSubMenu.add(0, 3, 0, R.string.sortbydistance_label);
        sortSubMenu.add(0, 4, 0, R.string.sortbypopularity_label);

        // Always show the submenu in the action bar.
        MenuItemCompat.setShowAsAction(sortSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        if (!item.hasSubMenu()) {
            // Both sorts log the chosen order with listType before they resort visiblePois. Any
            // other leaf id skips sorting, but the adapter is still refreshed below.
            if (item.getItemId() == 3)  // Sort by Distance (default)
            {
                AnalyticsManager.getInstance().recordEvent(11, "distance", listType, null);
                visiblePois = sortByDistance(visiblePois);
            } else if (item.getItemId() == 4) {  // Sort by Popularity
                AnalyticsManager.getInstance().recordEvent(11, "popularity", listType, null);
                visiblePois = sortByPopularity(visiblePois);
            }

            // The adapter's items are replaced, then scrolling to 0 shows the start of the new
            // order.
            wineCellarAdapter.setItems(visiblePois);
            wineCellarAdapter.notifyDataSetChanged();
            activity.getPoiList().invalidate();
            activity.getPoiList().scrollToPosition(0);
        }
    }


    /**
     * Row adapter whose optional left and right badges come from the branded section stored under
     * listType and are loaded once, in the constructor.
     */
    private class WineCellarAdapter extends JsonCellAdapter {
        AppService appService;
        /**
         * The bitmaps and texts stay null unless badge branding supplies them, and bindBadges
         * receives whatever was loaded.
         */
        Bitmap badgeLeftBitmap = null;
        Bitmap badgeRightBitmap = null;
        String badgeLeftText = null;
        String badgeRightText = null;

        public WineCellarAdapter(Context context, int layoutId, JSONArray items) {
            super(context, layoutId, items);
            // Badges are loaded only with badge branding, and only from the branded section
            // stored under listType.
            if (showBadgeBranding) {
                appService = NetworkManager.getInstance(context);
                BrandedSection brandedSection = appService.getBrandedSections().get(listType);
                if (brandedSection != null) {
                    // A side is loaded only when its asset, URL and jsonField are all non-null.
                    // The jsonField is kept as that side's text for bindBadges.
                    if (brandedSection.assets.get("inCellBadgeLeft") != null
                            && brandedSection.assets.get("inCellBadgeLeft").url != null
                            && brandedSection.assets.get("inCellBadgeLeft").jsonField != null) {
                        badgeLeftBitmap = appService.getBrandingAssets().getBitmap(brandedSection.assets.get("inCellBadgeLeft").url);
                        badgeLeftText = brandedSection.assets.get("inCellBadgeLeft").jsonField;
                    }
                    if (brandedSection.assets.get("inCellBadgeRight") != null
                            && brandedSection.assets.get("inCellBadgeRight").url != null
                            && brandedSection.assets.get("inCellBadgeRight").jsonField != null) {
                        badgeRightBitmap = appService.getBrandingAssets().getBitmap(brandedSection.assets.get("inCellBadgeRight").url);
                        badgeRightText = brandedSection.assets.get("inCellBadgeRight").jsonField;
                    }
                }
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.cell_patwine;
        }

        @Override
        public void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindWineItem((WineCellarViewHolder)viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder newViewHolder(View view) {
            return createWineCellarHolder(view);
        }

        public WineCellarViewHolder createWineCellarHolder(View view) {
            WineCellarViewHolder holder = new WineCellarViewHolder(view);
            // Long-clicking is enabled so that the report handler set in bindWineItem can fire.
            holder.rootView.setLongClickable(true);
            return holder;
        }

        public void bindWineItem(final WineCellarViewHolder holder, final int position) {
            try {
                final JSONObject jsonItem = items.getJSONObject(position);
                if (jsonItem != null) {
                    // -1 stands for a missing id, and both the report handler and the add-to-list
                    // handler then do nothing.
                    final int id = jsonItem.has("id") ? jsonItem.getInt("id") : -1;

                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (id >= 0) {
                                reportPoi(id);
                            }
                            return true;
                        }
                    });
                    holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.callPhone(jsonItem);
                        }
                    });

                    // All popularity images start hidden, so a recycled row never keeps the
                    // previous item's badges. showBadges then decides from relpop, and only when
                    // that key is present and not null.
                    holder.thirdThumb.setVisibility(View.INVISIBLE);
                    holder.secondThumb.setVisibility(View.INVISIBLE);
                    holder.firstThumb.setVisibility(View.INVISIBLE);
                    holder.topBadge.setVisibility(View.INVISIBLE);
                    if (jsonItem.has("relpop") && !jsonItem.isNull("relpop")) {
                        int relpop = jsonItem.getInt("relpop");
                        showBadges(holder.firstThumb, holder.secondThumb, holder.thirdThumb, holder.topBadge, relpop);
                    }

                    // A missing isFav means not bookmarked; a value that isn't a boolean throws
                    // and abandons the rest of the binding.
                    if (jsonItem.has("isFav") && jsonItem.getBoolean("isFav"))
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_black_36dp);
                    else
                        holder.addToListButton.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp);
                    holder.addToListButton.setClickable(false);
                    holder.addToListButton.setFocusable(false);
                    holder.addToListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (id >= 0) {
                                try {
                                    // The record needs name, lat and long, and takes area, street,
                                    // telephone and slug when they are present. Any exception,
                                    // such as a missing name, skips the dialog without notice.
                                    // position is passed to the dialog as well.
                                    AthensBookDialogs.showAddToListDialog(activity, position,
                                            new PoiRecord("", listType, id, jsonItem.getString("name"),
                                                    jsonItem.has("area") ? jsonItem.getString("area") : null,
                                                    jsonItem.has("street") ? jsonItem.getString("street") : null,
                                                    jsonItem.has("telephone") ? jsonItem.getString("telephone") : null,
                                                    null,
                                                    null,
                                                    null,
                                                    jsonItem.getDouble("lat"),
                                                    jsonItem.getDouble("long"),
                                                    jsonItem.has("slug") ? jsonItem.getString("slug") : null));
                                } catch (Exception e) {
                                }
                            }
                        }
                    });

                    // name and distance are required. If either is missing, JSONException ends the
                    // binding of this row, and only the views bound above keep their new values.
                    String name = jsonItem.getString("name");
                    String street = jsonItem.has("street") ? jsonItem.getString("street") : null;
                    String area = jsonItem.has("area") ? jsonItem.getString("area") : null;

                    String address = joinStreetArea(street, area);
                    String distance = formatDistance(jsonItem.getDouble("distance"));

                    // A tap on the row is delegated to MapPoiClickListener with this item and
                    // listType.
                    holder.rootView.setOnClickListener(new MapPoiClickListener(jsonItem, activity, listType));
                    String itemDescription = describeCell(name, address, distance);
                    holder.rootView.setContentDescription(itemDescription);

                    if (holder.addressLabel != null)
                        holder.addressLabel.setText(address);
                    if (holder.nameLabel != null)
                        holder.nameLabel.setText(name);

                    // Distance is shown only when the application uses live location; otherwise
                    // the label is hidden but keeps its space.
                    if (((AthensBook) activity.getApplication()).usesLiveLocation())
                        holder.distanceLabel.setText(distance);
                    else
                        holder.distanceLabel.setVisibility(View.INVISIBLE);

                    // Runs last, so it is skipped whenever any required key above is missing.
                    bindBadges(jsonItem, holder.leftBadge, badgeLeftBitmap, badgeLeftText, holder.rightBadge, badgeRightBitmap, badgeRightText);
                }
            } catch (JSONException e) {
            }
        }

        /**
         * Holds the views of one cell_patwine row, looked up once per view.
         */
        public class WineCellarViewHolder extends RecyclerView.ViewHolder {
            protected View rootView;
            protected TextView nameLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected ImageButton phoneButton;
            protected ImageButton addToListButton;
            protected ImageView firstThumb;
            protected ImageView secondThumb;
            protected ImageView thirdThumb;
            protected ImageView topBadge;
            protected ImageView leftBadge;
            protected ImageView rightBadge;

            public WineCellarViewHolder(View view) {
                super(view);
                rootView = view;
                nameLabel = (TextView) view.findViewById(R.id.NameLbl);
                addressLabel = (TextView) view.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) view.findViewById(R.id.DistanceLbl);
                phoneButton = (ImageButton) view.findViewById(R.id.telbutton);
                addToListButton = (ImageButton) view.findViewById(R.id.AddToListBtn);
                firstThumb = (ImageView) view.findViewById(R.id.firstThumbImg);
                secondThumb = (ImageView) view.findViewById(R.id.secondThumbImg);
                thirdThumb = (ImageView) view.findViewById(R.id.thirdThumbImg);
                topBadge = (ImageView) view.findViewById(R.id.topbadge);
                leftBadge = (ImageView) view.findViewById(R.id.leftbadge);
                rightBadge = (ImageView) view.findViewById(R.id.rightbadge);
            }
        }
    }
}
