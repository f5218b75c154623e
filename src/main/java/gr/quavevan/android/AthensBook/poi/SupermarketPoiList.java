/*
 * Lists supermarkets sorted by distance, with no menu and no re-sorting or filtering after
 * display. showList sorts the input, hands it to createAdapter and installs the adapter.
 * SupermarketAdapter then binds each row from its JSON object: a brand logo chosen by brandId, ATM
 * and parking icons dimmed when the service is absent, and a phone button. A tap opens the
 * supermarket details through the activity, and a long press reports the entry when it has an id.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupermarketPoiList extends PoiListBase {

    public RecyclerView.Adapter createAdapter(Context context, int layoutId, JSONArray items) {
        // Both fields refer to the array passed in, which showList has already sorted by distance.
        allPois = items;
        visiblePois = items;
        return new SupermarketAdapter(context, layoutId, items);
    }

    @Override
    public boolean offersMapAll() {
        return true;
    }

    @Override
    public void showList(ListPOIActivity listActivity, JSONArray items, boolean showBadgeBranding) {
        listType = 16;
        this.showBadgeBranding = showBadgeBranding;
        activity = listActivity;

        listActivity.applyActionBarBranding(R.string.supermarketstitle);
        darkTheme = listActivity.isDarkTheme();

        listActivity.setContentView(R.layout.listview);
        // Items are sorted by distance before the adapter is built, and no later step reorders
        // them.
        listActivity.setListAdapter(createAdapter(listActivity, R.layout.listview, sortByDistance(items)), true, true);
    }

    /**
     * Does nothing for this list.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void addMenu(Menu menu) {

    }

    @Override
    public void onMenuItemSelected(MenuItem item) {

    }

    @Override
    public void setFavorite(int id, boolean isFavorite) {
    }


    private class SupermarketAdapter extends JsonCellAdapter {

        public SupermarketAdapter(Context context, int layoutId, JSONArray items) {
            super(context, layoutId, items);
        }

        @Override
        public int getLayoutId() {
            return R.layout.cell_supermarket;
        }

        @Override
        public void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindSupermarketItem((SupermarketViewHolder)viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder newViewHolder(View view) {
            return createSupermarketHolder(view);
        }

        /**
         * Makes the row's root view clickable, long-clickable and focusable so that it takes the
         * click and long-click listeners set in bindSupermarketItem.
         */
        public SupermarketViewHolder createSupermarketHolder(View view) {
            SupermarketViewHolder holder = new SupermarketViewHolder(view);
            holder.rootView.setLongClickable(true);
            holder.rootView.setClickable(true);
            holder.rootView.setFocusable(true);
            return holder;
        }

        public void bindSupermarketItem(final SupermarketViewHolder holder, int position) {
            try {
                final JSONObject jsonItem = items.getJSONObject(position);
                if (jsonItem != null) {
                    // -1 stands for a missing id, and the long-press handler then reports nothing.
                    final int id = jsonItem.has("id") ? jsonItem.getInt("id") : -1;

                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (id >= 0) {
                                reportPoi(id);
                            }
                            // Returning true consumes the long press, so no normal click follows
                            // it, even when nothing was reported.
                            return true;
                        }
                    });

                    // A brandId below 22 selects a per-brand drawable, so 7 gives smarket7; 22 and
                    // above use smarketn. getIdentifier looks the name up among the app package's
                    // drawables and returns 0 when there is no match. brandId is required: a
                    // missing key throws and abandons the rest of this row's binding.
                    String logoName = "smarketn";
                    if (jsonItem.getInt("brandId") < 22)
                        logoName = String.format("smarket%d", jsonItem.getInt("brandId"));
                    holder.logoImage.setImageResource(context.getResources().getIdentifier("gr.quavevan.android.AthensBook:drawable/" + logoName, null, null));

                    // A flag counts only when it is present, not JSON null and non-zero. Alpha 255
                    // shows the icon fully, and 30 leaves it faint.
                    if (jsonItem.has("hasATM") && !jsonItem.isNull("hasATM") && jsonItem.getInt("hasATM") != 0) {
                        UiUtils.setImageAlpha(holder.atmIcon, 255);
                    } else {
                        UiUtils.setImageAlpha(holder.atmIcon, 30);
                    }
                    if (jsonItem.has("parking") && !jsonItem.isNull("parking") && jsonItem.getInt("parking") != 0) {
                        UiUtils.setImageAlpha(holder.parkingIcon, 255);
                    } else {
                        UiUtils.setImageAlpha(holder.parkingIcon, 30);
                    }

                    holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.callPhone(jsonItem);
                        }
                    });

                    // brand and distance are required keys, while a missing street or area is
                    // passed on as null.
                    String brand = jsonItem.getString("brand");
                    String street = jsonItem.has("street") ? jsonItem.getString("street") : null;
                    String area = jsonItem.has("area") ? jsonItem.getString("area") : null;

                    String address = joinStreetArea(street, area);
                    String distance = formatDistance(jsonItem.getDouble("distance"));

                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.openSmarketDetails(jsonItem, holder.logoImage);
                        }
                    });

                    String itemDescription = describeBrandCell(brand, address, distance);
                    holder.rootView.setContentDescription(itemDescription);

                    // The null checks let the row bind even when the cell layout lacks these
                    // labels.
                    if (holder.addressLabel != null)
                        holder.addressLabel.setText(address);
                    if (holder.nameLabel != null)
                        holder.nameLabel.setText(brand);

                    // Distance is shown only when the application uses live location; otherwise
                    // the label is hidden but keeps its space.
                    if (((AthensBook) activity.getApplication()).usesLiveLocation())
                        holder.distanceLabel.setText(distance);
                    else
                        holder.distanceLabel.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
            }
        }

        /**
         * Holds the views of one cell_supermarket row, looked up once per view.
         */
        public class SupermarketViewHolder extends RecyclerView.ViewHolder {
            protected View rootView;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected TextView nameLabel;
            protected ImageButton phoneButton;
            protected ImageView logoImage;
            protected ImageView atmIcon;
            protected ImageView parkingIcon;

            public SupermarketViewHolder(View view) {
                super(view);
                rootView = view;
                addressLabel = (TextView) view.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) view.findViewById(R.id.DistanceLbl);
                nameLabel = (TextView) view.findViewById(R.id.NameLbl);
                phoneButton = (ImageButton) view.findViewById(R.id.telbutton);
                logoImage = (ImageView) view.findViewById(R.id.MarketLogo);
                atmIcon = (ImageView) view.findViewById(R.id.slotAtm);
                parkingIcon = (ImageView) view.findViewById(R.id.slotParking);
            }
        }
    }
}
