/*
 * Shows the pharmacy POI list (list type 1). showList stores the activity and flags, shows the
 * open-pharmacies server message, sorts the items by distance and hands a PharmacyAdapter to the
 * activity. The adapter looks up optional branded badges once in its constructor. It then binds
 * each JSON object to a PharmacyViewHolder with tap, long-press and phone actions. The menu,
 * favorite and refresh hooks are empty, so the distance order from showList is the only order this
 * list shows.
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
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pharmacy RecyclerView list.
 */
public class PharmacyPoiList extends PoiListBase {

    /* (non-Javadoc)
     * @see gr.quavevan.android.AthensBook.poi.PoiListCallbacks#showList(gr.quavevan.android.AthensBook.poi.ListPOIActivity, org.json.JSONArray, boolean)
     */
    @Override
    public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {

        // Set before createAdapter, whose adapter reads listType and showBadgeBranding to load badges.
        this.listType = 1;
        this.showBadgeBranding = showBadgeBranding;
        this.activity = activity;

        activity.applyActionBarBranding(R.string.pharmtitle);
        activity.setContentView(R.layout.listview);
        // The notice text comes from the openpharmonly string resource and is passed to the
        // activity along with the value 1.
        activity.setServerMessage(activity.getString(R.string.openpharmonly),1);

        // No refresh call follows, unlike PatWinePoiList; refresh is overridden below to do
        // nothing in any case.
        activity.setListAdapter(createAdapter(activity,R.layout.listview,sortByDistance(items)),true,true);
    }

    /**
     * Stores the array as both allPois and visiblePois. No adapter reference is kept because
     * nothing here changes the list after it is created.
     */
    public RecyclerView.Adapter createAdapter(Context context, int resourceId, JSONArray items) {
        this.allPois = items;
        this.visiblePois = items;
        return new PharmacyAdapter(context,resourceId,items);

    }

    @Override
    public boolean offersMapAll() {
        return true;
    }

    @Override
    public void addMenu(Menu menu) {
        // pharmacies can only be sorted by distance.
    }

    /**
     * Favorite changes are ignored; pharmacy rows have no bookmark button to update.
     */
    @Override
    public void setFavorite(int id, boolean favorite) {
    }

    /**
     * Empty, so nothing reloads this list after showList.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // pharmacies can only be sorted by distance.
        // nothing to do here...
    }

    /**
     * Binds pharmacy JSON objects to cell_pharmhosp rows. Its badge fields are fixed in the
     * constructor and shared by all rows.
     */
    private class PharmacyAdapter extends JsonCellAdapter {

        AppService store;
        Bitmap leftBadge = null;
        Bitmap rightBadge = null;
        String leftBadgeText = null;
        String rightBadgeText = null;

        public PharmacyAdapter(Context context, int resourceId, JSONArray items) {
            super(context, resourceId, items);
            // Badges load only when showBadgeBranding is set. Each side needs both an image name and
            // text; otherwise its bitmap and text stay null.
            if (showBadgeBranding) {
                store = NetworkManager.getInstance(context);
                // The branding section is keyed by listType, which showList sets to 1 before this
                // constructor runs. Without a section, every badge field stays null.
                BrandedSection section = store.getBrandedSections().get(listType);
                if (section != null) {
                    if (section.assets.get("inCellBadgeLeft") != null) {
                        if (section.assets.get("inCellBadgeLeft").url != null && section.assets.get("inCellBadgeLeft").jsonField != null) {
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
            return R.layout.cell_pharmhosp;
        }

        public PharmacyViewHolder createCell(View v) {

            // The whole row is made clickable, focusable and long-clickable once per holder. The
            // listeners are set per position in bindCell.
            PharmacyViewHolder holder = new PharmacyViewHolder(v);
            holder.cell.setLongClickable(true);
            holder.cell.setClickable(true);
            holder.cell.setFocusable(true);

            return holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolder below only returns PharmacyViewHolder
            // instances.
            this.bindCell((PharmacyViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View v) {
            return this.createCell(v);
        }

        /**
         * A JSONException, such as a missing "name" or "distance", is swallowed, and the remaining
         * steps for that recycled row are skipped.
         */
        public void bindCell(PharmacyViewHolder holder, int position) {

            try {

                final JSONObject poi = items.getJSONObject(position);

                if (poi != null) {

                    // -1 marks a POI without "id". Such rows still get the map and phone actions,
                    // but a long press reports nothing.
                    final int id = poi.has("id") ? poi.getInt("id") : -1;

                    holder.cell.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (id >= 0) {
                                PharmacyPoiList.this.reportPoi(id);
                            }
                            // The long press is consumed even when no id was found, so no click
                            // follows it.
                            return true;
                        }
                    });
                    // Tapping the row hands this POI and list type 1 to MapPoiClickListener.
                    holder.cell.setOnClickListener(new MapPoiClickListener(poi, activity, listType));
                    holder.telButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures this row's JSON object. Each bind installs a
                            // new listener, so a recycled row calls the POI it now shows.
                            activity.callPhone(poi);
                        }
                    });

                    String name = poi.getString("name");
                    // Street and area are optional, and each missing one is passed as null to
                    // joinStreetArea.
                    String address = joinStreetArea(poi.has("street") ? poi.getString("street") : null, poi.has("area") ? poi.getString("area") : null);
                    String distance = PharmacyPoiList.this.formatDistance(poi.getDouble("distance"));

                    holder.cell.setContentDescription(PharmacyPoiList.this.describeCell(name, address, distance));

                    if (holder.addressLabel != null) {
                        holder.addressLabel.setText(address);
                        // The address label is made non-clickable and non-focusable so taps and
                        // focus go to the row and its listener.
                        holder.addressLabel.setClickable(false);
                        holder.addressLabel.setFocusable(false);
                    }
                    // Distance text appears only with live location. Otherwise the label is hidden
                    // but keeps its space.
                    if (((AthensBook) activity.getApplication()).usesLiveLocation()) {
                        holder.distanceLabel.setText(distance);
                    } else {
                        holder.distanceLabel.setVisibility(View.INVISIBLE);
                    }
                    if (holder.nameLabel != null) {
                        holder.nameLabel.setText(name);
                    }

                    // Passes the constructor's bitmaps and field names, which are null when
                    // branding is off or an asset lacks a url or field.
                    this.bindBadges(poi, holder.leftBadgeView, leftBadge, leftBadgeText, holder.rightBadgeView, rightBadge, rightBadgeText);
                }

            } catch (JSONException jse) {
                //ignored.
            }
        }

        /**
         * Looks up each row view once per holder. Any id absent from cell_pharmhosp leaves its
         * field null.
         */
        public class PharmacyViewHolder extends RecyclerView.ViewHolder {
            protected View cell;
            protected TextView nameLabel,addressLabel,distanceLabel;
            protected ImageButton telButton;
            protected ImageView leftBadgeView,rightBadgeView;

            public PharmacyViewHolder(View v) {
                super(v);
                cell = v;
                nameLabel = (TextView) v.findViewById(R.id.NameLbl);
                addressLabel = (TextView) v.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) v.findViewById(R.id.DistanceLbl);
                telButton = (ImageButton) v.findViewById(R.id.telbutton);
                leftBadgeView = (ImageView) v.findViewById(R.id.leftbadge);
                rightBadgeView = (ImageView) v.findViewById(R.id.rightbadge);

            }
        }
    }

}
