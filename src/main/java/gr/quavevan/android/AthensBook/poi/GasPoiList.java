/*
 * Lists gas stations with the price of one chosen fuel, and lets the user sort by distance or by
 * that price and switch fuel type from two action-bar submenus. showList sorts the items by
 * distance and gives them to createAdapter. The fuel choice is written to default shared
 * preferences, and sortByPrice, bindHolder and reloadPrices read the price field name through
 * SBPrefs.getSelectedFuelType. Every notifyDataSetChanged on GasAdapter reruns reloadPrices, which
 * adds "pincolor" and "fbrand" to each entry from three price buckets and sends the list to
 * NetworkManager as JSON. sortedByDistance carries the last sort choice across fuel-type changes.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GasPoiList extends PoiListBase {

    /**
     * Set by createAdapter. onMenuItemSelected uses it directly, so showList has to run before any
     * menu item is handled.
     */
    private GasAdapter gasAdapter;
    /**
     * Remembers the last sort choice so a fuel-type change re-sorts the same way. It starts true
     * to match the distance-sorted list that showList installs.
     */
    private boolean sortedByDistance = true;

    /**
     * allPois, visiblePois and the adapter share one array, and every re-sort in
     * onMenuItemSelected starts from allPois.
     */
    public RecyclerView.Adapter createAdapter(Context context, int itemResourceId, JSONArray items) {

        allPois = items;
        visiblePois = allPois;
        gasAdapter = new GasAdapter(context, itemResourceId, items);
        return gasAdapter;
    }

    @Override
    public boolean offersMapAll() {
        return true;
    }

    @Override
    public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {
        // listType and showBadgeBranding are set before createAdapter, because the GasAdapter
        // constructor reads both for badge branding.
        this.listType = 2;
        this.showBadgeBranding = showBadgeBranding;
        this.activity = activity;
        activity.applyActionBarBranding(R.string.gastitle);
        darkTheme = activity.isDarkTheme();
        activity.setContentView(R.layout.listview);
        activity.setServerMessage(activity.getString(R.string.opengasonly), 1);
        // Sorting by distance here matches the initial true of sortedByDistance. Because allPois
        // keeps this order, ties in sortByPrice fall back to distance order.
        activity.setListAdapter(createAdapter(activity, R.layout.listview, sortByDistance(items)), true, true);


    }
    @Override
    public void addMenu(Menu menu) {
        // addMenu reads darkTheme and activity, both set in showList, so it depends on showList
        // having run first.
        SubMenu sortSubMenu = menu.addSubMenu(R.string.sortby_label)
                .setIcon(darkTheme?R.drawable.ic_sort_black_24dp:R.drawable.ic_sort_white_24dp);

        // items 3 and 4 sort the list, items from 5 on select a fuel type
        sortSubMenu.add(0, 3, 0, R.string.sortbydistance_label);
        sortSubMenu.add(0, 4, 0, R.string.sortbyprice_label);

        SubMenu fuelTypeSubMenu = menu.addSubMenu(
                R.string.fuel_type_label).setIcon(darkTheme?R.drawable.ic_filter_list_black_24dp:R.drawable.ic_filter_list_white_24dp);

        // Fuel labels get ids 5 + j, and onMenuItemSelected maps id - 5 into
        // fueltypeOptionsValues, so both arrays must list fuels in the same order and length. For
        // example, the third label gets id 7 and selects fueltypeOptionsValues[2].
        String[] fuelTypes = activity.getResources().getStringArray(R.array.fueltypeOptions);
        int j = 0;
        for (String fuelType : fuelTypes) {
            fuelTypeSubMenu.add(0, 5 + j,
                    0, fuelType);
            j++;
        }
        MenuItemCompat.setShowAsAction(sortSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(fuelTypeSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public void setFavorite(int position, boolean isFav) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        if (!item.hasSubMenu()) {
            if (item.getItemId() == 3) {
                // The distance branch logs event 11 here, while the price branch relies on
                // sortByPrice logging its own "price" event.
                AnalyticsManager.getInstance().recordEvent(11, "distance", listType, null);
                sortedByDistance = true;
                gasAdapter.setItems(sortByDistance(allPois));
                // notifyDataSetChanged also fires the observer registered in the GasAdapter
                // constructor, so pin colors and the NetworkManager JSON are recomputed for the
                // new items.
                gasAdapter.notifyDataSetChanged();
                activity.getPoiList().invalidate();
                activity.getPoiList().scrollToPosition(0);
            } else if (item.getItemId() == 4) {
                sortedByDistance = false;
                gasAdapter.setItems(sortByPrice(allPois));
                gasAdapter.notifyDataSetChanged();
                activity.getPoiList().invalidate();
                activity.getPoiList().scrollToPosition(0);
            } else {
                String[] fuelTypeValues = activity.getResources()
                        .getStringArray(R.array.fueltypeOptionsValues);
                // The preference is committed before re-sorting, so the sort, the cells and
                // reloadPrices all read the new fuel type.
                String selectedFuelType = fuelTypeValues[item.getItemId() - 5];
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("selectedFuelType", selectedFuelType).commit();
                // The last sort choice is reapplied, so a price sort now orders stations by the
                // newly chosen fuel.
                if(sortedByDistance)
                    gasAdapter.setItems(sortByDistance(allPois));
                else
                    gasAdapter.setItems(sortByPrice(allPois));
                gasAdapter.notifyDataSetChanged();
                activity.getPoiList().invalidate();
                activity.getPoiList().scrollToPosition(0);

            }
        }
    }

    /**
     * Copies the array into a list, sorts the list with PriceComparator on the current fuel field,
     * and returns a new array. Collections.sort is stable, so stations with equal prices, or both
     * unknown, keep their input order. A JSONException while copying makes the method return null.
     */
    public JSONArray sortByPrice(JSONArray items) {
        JSONArray result = null;
        AnalyticsManager.getInstance().recordEvent(11, "price", listType, null);
        try {
            List<JSONObject> tmpItems = new ArrayList<JSONObject>();
            for (int i = 0; i < items.length(); i++) {
                tmpItems.add(items.getJSONObject(i));
            }

            PriceComparator<JSONObject> cmp = new PriceComparator<JSONObject>();
            cmp.setSortField(SBPrefs.getSelectedFuelType(this.activity));
            Collections.sort(tmpItems, cmp);

            result = new JSONArray(tmpItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Orders by price ascending; a price of 0 means unknown and sorts last.
    protected class PriceComparator<T> implements Comparator<T> {
        /**
         * Must be set before sorting; sortByPrice sets it from the selected fuel type.
         */
        private String sortField = null;
        public void setSortField(String fieldName) {
            sortField = fieldName;
        }
        /**
         * Example: 1.62 against 1.55 returns 1; 1.55 against 0 returns -1, so the known price
         * comes first; 0 against 0 returns 0. A missing field throws, and the exception is printed
         * and leaves the result at 0, treating the pair as equal.
         */
        @Override
        public int compare(T v1, T v2) {
            int result = 0;

            try {
                double p1 = ((JSONObject) v1).getDouble(sortField);
                double p2 = ((JSONObject) v2).getDouble(sortField);
                if (p1 != 0 || p2 != 0) {
                    if (p1 == 0) {
                        result =  1;
                    } else if (p2 == 0) {
                        result = -1;
                    }
                    else if (p1 > p2)
                        result =  1;
                    else if (p1 < p2)
                        result = -1;
                    else
                        result = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    private class GasAdapter extends JsonCellAdapter {

        Bitmap leftBadgeImage = null;
        Bitmap rightBadgeImage = null;
        String leftBadgeText = null;
        String rightBadgeText = null;
        AppService badgeConfig;


        public GasAdapter(Context context, int itemResourceId, JSONArray items) {
            super(context, itemResourceId, items);
            // reloadPrices runs once directly for the initial items; the observer below reruns it
            // on each later notifyDataSetChanged.
            reloadPrices();

            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    reloadPrices();
                }
            });
            // The section is keyed by listType, which is 2 here. A side gets an image and text
            // only if its asset has both a url and a jsonField.
            if(showBadgeBranding) {
                badgeConfig = NetworkManager.getInstance(context);
                BrandedSection section = null;
                section = badgeConfig.getBrandedSections().get(listType);
                if (section != null) {
                    if (section.assets.get("inCellBadgeLeft") != null && section.assets.get("inCellBadgeLeft").url != null && section.assets.get("inCellBadgeLeft").jsonField != null) {
                        leftBadgeImage = badgeConfig.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeLeft").url);
                        leftBadgeText = section.assets.get("inCellBadgeLeft").jsonField;
                    }
                    if (section.assets.get("inCellBadgeRight") != null && section.assets.get("inCellBadgeRight").url != null && section.assets.get("inCellBadgeRight").jsonField != null) {
                        rightBadgeImage = badgeConfig.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeRight").url);
                        rightBadgeText = section.assets.get("inCellBadgeRight").jsonField;
                    }
                }
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.cell_gas;
        }

        public GasViewHolder createHolder(View rowView) {
            GasViewHolder holder = new GasViewHolder(rowView);
            holder.rootView.setLongClickable(true);
            // Being clickable and focusable lets the row receive taps and focus for the listeners
            // that bindHolder sets.
            holder.rootView.setClickable(true);
            holder.rootView.setFocusable(true);
            return holder;
        }

        public void bindHolder(GasViewHolder holder, int position) {
            try {
                JSONObject poi = items.getJSONObject(position);
                if(poi!=null) {
                    final int id = poi.has("id")?poi.getInt("id"):-1;
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            if(id>=0)
                                reportPoi(id);
                            return true;
                        }
                    });
                    holder.rootView.setOnClickListener(
                            new MapPoiClickListener(poi, GasPoiList.this.activity, listType));
                    if (holder.brandImage != null) {
                        try {
                            // Brand ids below 11 pick a numbered drawable, so brandId 4 gives
                            // gasbrand4; ids of 11 or higher use gasbrandn. The inner try means a
                            // missing brandId only skips the image, not the rest of the cell.
                            String resourceName = "gr.quavevan.android.AthensBook:drawable/gasbrand%d";
                            if (poi.getInt("brandId") < 11)
                                resourceName = String.format(resourceName, poi.getInt("brandId"));
                            else
                                resourceName = "gr.quavevan.android.AthensBook:drawable/gasbrandn";
                            int imageId = context.getResources().
                                    getIdentifier(resourceName, null,null);
                            holder.brandImage.setImageResource(imageId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String selectedFuelType = SBPrefs.getSelectedFuelType(activity);
                    String price = "";
                    // A price of 0 counts as unknown and shows "?"; otherwise 1.659 shows as
                    // "€1.659". A missing fuel field throws here, and the outer catch ends
                    // binding.
                    if (poi.getDouble(selectedFuelType) != 0)
                        price = String.format("\u20AC%2.3f",
                            poi.getDouble(selectedFuelType));
                    else price = "?";
                    if(holder.priceLabel != null)
                        holder.priceLabel.setText(price);

                    final String brand = poi.getString("brand");
                    final String streetName = poi.has("street")?poi.getString("street"):null;
                    final String area = poi.has("area")?poi.getString("area"):null;
                    String streetAddress = joinStreetArea(streetName, area);
                    final String formattedDistance=formatDistance(poi.getDouble("distance"));
                    // The "?" string chooses between the unknown-price and known-price
                    // accessibility texts, and a period is appended to either one.
                    String priceDescription = (price.equals("?"))?
                            activity.getString(R.string.acc_fuelPriceUnknownCellAddress):
                            String.format(activity.getString(R.string.acc_fuelPriceCellAddress), price);
                    priceDescription += ".";
                    String itemDescription = describeCell(brand, streetAddress, formattedDistance);
                    // The content description is the describeCell text, then ". ", then the price
                    // sentence.
                    holder.rootView.setContentDescription(String.format("%s. " + priceDescription, itemDescription));
                    if(holder.addressLabel != null)
                        holder.addressLabel.setText(streetAddress);
                    // Without live location the distance label is hidden instead of showing a
                    // distance.
                    if(((AthensBook)activity.getApplication()).usesLiveLocation()) {
                        holder.distanceLabel.setText(formattedDistance);
                    } else {
                        holder.distanceLabel.setVisibility(View.INVISIBLE);
                    }
                    // Values 0 and 2 both use the closed color, each with its own text. Any other
                    // value leaves the label as it was, and a missing field clears it.
                    if (poi.has("isOpen")) {
                        int isOpen = poi.getInt("isOpen");
                        if (isOpen == 0) {
                            holder.openLabel.setText(R.string.gas_station_closed);
                            holder.openLabel.setTextColor(activity.getResources().getColor(R.color.isClosedTextColor));
                        }
                        else if (isOpen == 1) {
                            holder.openLabel.setText(R.string.gas_station_open);
                            holder.openLabel.setTextColor(activity.getResources().getColor(R.color.isOpenTextColor));
                        }
                        else if (isOpen == 2) {
                            holder.openLabel.setText(R.string.gas_station_maybe_closed);
                            holder.openLabel.setTextColor(activity.getResources().getColor(R.color.isClosedTextColor));
                        }
                    } else {
                        holder.openLabel.setText("");
                    }
                    // badge24hLabel is colored from "selfServe" and lpgBadgeLabel from "hasLpg".
                    // Only the value 1 counts as enabled, and a missing field counts as disabled.
                    if (poi.has("selfServe") && poi.getInt("selfServe") == 1)
                        holder.badge24hLabel.setBackgroundColor(
                                activity.getResources().getColor(R.color.badgeEnabledColor));
                    else
                            holder.badge24hLabel.setBackgroundColor(
                                    activity.getResources().getColor(R.color.badgeDisabledColor));

                    if (poi.has("hasLpg") && poi.getInt("hasLpg") == 1)
                        holder.lpgBadgeLabel.setBackgroundColor(
                                activity.getResources().getColor(R.color.badgeEnabledColor));
                    else
                        holder.lpgBadgeLabel.setBackgroundColor(
                                activity.getResources().getColor(R.color.badgeDisabledColor));

                        // Badge size comes from the gas_station_badge_width and
                        // gas_station_badge_height dimensions, truncated to int pixels.
                        bindBadgesGone(poi, holder.leftBadge, leftBadgeImage, leftBadgeText, holder.rightBadge, rightBadgeImage, rightBadgeText,
                                (int)activity.getResources().getDimension(R.dimen.gas_station_badge_width), (int)activity.getResources().getDimension(R.dimen.gas_station_badge_height));
                }
            } catch (JSONException e) {

            }
        }

        /**
         * Pin colors are written into the items before they are serialized, so the JSON sent to
         * NetworkManager carries "pincolor" and "fbrand" for the current fuel.
         */
        private void reloadPrices() {
            computePinColors(items, SBPrefs.getSelectedFuelType(context));
            NetworkManager.getInstance(null).setPoiListJson(items.toString());
        }

        // Splits the known prices into three buckets and gives each station a marker hue.
        private void computePinColors(JSONArray items, String fuelType) {
            // lowPrice starts at 100 and highPrice at 0, and only nonzero prices move them, so
            // unknown prices never widen the range.
            double lowPrice = 100.0;
            double highPrice = 0;
            //calculate min and max
            for (int i=0; i<items.length(); i++) {
                try {
                    double price = items.getJSONObject(i).getDouble(fuelType);
                    if (price != 0) {
                        if (price > highPrice)
                            highPrice = price;
                        if (price < lowPrice)
                            lowPrice = price;
                    }
                } catch (JSONException e) {
                }
            }

            // Each bucket spans a third of the range. For example, low 1.50 and high 1.80 give
            // 0.10. The loop then tries levels 1.60, 1.70 and 1.80 with cutoffs 1.65, 1.75 and
            // 1.85, so prices up to 1.65 get 120, up to 1.75 get 30 and up to 1.85 get 0.
            double bucketLevel = (highPrice - lowPrice)/3;

            double[] markerColors = {120.0, 30.0, 0.0};
            for (int i=0; i<items.length(); i++) {
                try {
                    JSONObject jsonObject = items.getJSONObject(i);
                    double price = jsonObject.getDouble(fuelType);
                    int j=0;
                    // With no known price, bucketLevel is negative, the condition fails at once,
                    // and no entry gets "pincolor" or "fbrand". With a single known price value,
                    // bucketLevel is 0 and every entry is settled in the first pass.
                    for (double level = lowPrice + bucketLevel; level <= (highPrice + bucketLevel/2); level+=bucketLevel) {
                        // An unknown price gets -1 and the plain brand name; a known price gets
                        // its bucket hue and the brand with the price, e.g. "Brand (€1.659)".
                        if (price == 0) {
                            jsonObject.put("pincolor", Double.valueOf(-1d));
                            jsonObject.put("fbrand", jsonObject.getString("brand"));
                            break;
                        } else if (price <= (level + bucketLevel / 2)) {
                            jsonObject.put("pincolor", Double.valueOf(markerColors[j]));
                            jsonObject.put("fbrand", String.format("%s (\u20AC%1.3f)", jsonObject.getString("brand"), price));
                            break;
                        }
                        j++;
                    }
                } catch (JSONException e) {
                    // An entry missing the fuel field is logged and gets no new "pincolor" or
                    // "fbrand" values.
                    Log.e("AthensBook", "Error while processing gas station prices.");
                }
            }
        }

        /**
         * bindHolder null-checks only addressLabel, priceLabel and brandImage; it uses the other
         * views directly.
         */
        public class GasViewHolder extends RecyclerView.ViewHolder {
            protected View rootView;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected TextView priceLabel;
            protected TextView badge24hLabel;
            protected TextView lpgBadgeLabel;
            protected TextView openLabel;
            protected ImageView brandImage;
            protected ImageView leftBadge;
            protected ImageView rightBadge;

            public GasViewHolder(View rowView) {
                super(rowView);
                rootView = rowView;
                addressLabel = (TextView)rowView.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView)rowView.findViewById(R.id.DistanceLbl);
                priceLabel = (TextView)rowView.findViewById(R.id.PriceLbl);
                badge24hLabel = (TextView)rowView.findViewById(R.id.has24HBadge);
                lpgBadgeLabel = (TextView)rowView.findViewById(R.id.hasLPGBadge);
                openLabel = (TextView)rowView.findViewById(R.id.OpenLbl);
                brandImage = (ImageView)rowView.findViewById(R.id.GasBrandImg);
                leftBadge = (ImageView)rowView.findViewById(R.id.leftbadge);
                rightBadge = (ImageView)rowView.findViewById(R.id.rightbadge);
            }
        }

        @Override
        public void onBindCell(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on holders coming from createViewHolder, which returns a
            // GasViewHolder.
            bindHolder((GasViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View rowView) {
            return createHolder(rowView);
        }


    }
}
