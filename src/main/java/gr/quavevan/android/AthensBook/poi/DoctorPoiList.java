/*
 * Lists doctors sorted by distance and lets the user narrow them to one specialty through an
 * action-bar submenu. showList stores the activity and branding flags, sorts the incoming items
 * and passes them to createAdapter, which makes that sorted array both allPois and visiblePois. A
 * menu choice sets selectedType, and buildDisplayList filters allPois by the "type" field and
 * sorts the result again. That result replaces the adapter's items and is also sent to
 * NetworkManager as JSON. DoctorAdapter binds each JSON entry into a cell with name, specialty,
 * address, distance, a call button and optional branding badges.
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
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorPoiList extends PoiListBase {

    private DoctorAdapter doctorAdapter = null;
    private String selectedType = null;

    /**
     * allPois, visiblePois and the adapter all start out holding the same array, so later
     * filtering always starts again from the full list in allPois rather than from what is on
     * screen.
     */
    public RecyclerView.Adapter createAdapter(Context context, int itemResourceId, JSONArray items) {
        allPois = items;
        visiblePois = allPois;
        doctorAdapter = new DoctorAdapter(context, itemResourceId, items);
        return doctorAdapter;
    }

    @Override
    public boolean offersMapAll() {
        return true;
    }

    @Override
    public void showList(ListPOIActivity activity, JSONArray items, boolean showBadgeBranding) {
        this.activity = activity;
        // listType and showBadgeBranding must be set before createAdapter below, because the
        // DoctorAdapter constructor reads both to pick the badge branding.
        this.listType = 30;
        this.showBadgeBranding = showBadgeBranding;
        activity.applyActionBarBranding(R.string.doctorstitle);
        darkTheme = activity.isDarkTheme();
        activity.setContentView(R.layout.listview);
        // The items are sorted by distance before createAdapter stores them, so allPois is in
        // distance order from the start.
        activity.setListAdapter(createAdapter(activity, R.layout.listview, sortByDistance(items)), true, true);
    }

    @Override
    public void addMenu(Menu menu) {
        SubMenu typeSubMenu = menu.addSubMenu(R.string.doctor_specialty_select_string);
        // item 3 shows all doctors, items from 4 on filter by one specialty each
        typeSubMenu.add(0, 3,0, R.string.all_doctors_string);
        // Ids are 4 + j in distinctValues order, so three specialties get 4, 5 and 6. Selection
        // later goes by the title, not the id.
        int j=0;
        for (String type : distinctValues("type")) {
            typeSubMenu.add(0, 4 + j,
                    0, type);
            j++;
        }
        // The icon variant follows the darkTheme value that showList reads, so addMenu depends on
        // showList having run first.
        typeSubMenu.setIcon(darkTheme?R.drawable.ic_filter_list_black_24dp:R.drawable.ic_filter_list_white_24dp);
        // SHOW_AS_ACTION_ALWAYS keeps the filter submenu as an action bar icon instead of moving
        // it into the overflow menu.
        MenuItemCompat.setShowAsAction(typeSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void setFavorite(int position, boolean isFav) {

    }


    @Override
    public void refresh() {
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Tapping the submenu header also reaches this method; the hasSubMenu check skips it, so
        // only leaf entries change the list.
        if (!item.hasSubMenu()) {
            if (item.getItemId() == 3) {
                selectedType = null;
                try {
                    // In both branches, an EmptyListException skips the assignment. The steps
                    // below then reload the adapter with the previous visiblePois, while
                    // selectedType already holds the new choice.
                    visiblePois = buildDisplayList();
                } catch (EmptyListException e) {
                }
            } else {
                try {
                    // The specialty is read back from the menu title, which addMenu set straight
                    // from each type value, so filterByType can compare it directly with each
                    // entry's "type" string.
                    selectedType = item.getTitle().toString();
                    // Event 19 carries the chosen specialty; buildDisplayList then records its own
                    // event 11 for the distance sort.
                    AnalyticsManager.getInstance().recordEvent(19, selectedType, listType, null);
                    visiblePois = buildDisplayList();
                } catch (EmptyListException e) {
                }
            }
            // NetworkManager and the adapter both receive the same visiblePois, so they hold the
            // same filtered set after each selection.
            NetworkManager.getInstance(null).setPoiListJson(visiblePois.toString());
            doctorAdapter.setItems(visiblePois);
            doctorAdapter.notifyDataSetChanged();
            // scrollToPosition(0) brings the top of the newly ordered list into view.
            activity.getPoiList().invalidate();
            activity.getPoiList().scrollToPosition(0);
        }
    }

    /**
     * With no specialty chosen, the full allPois is used. Either way the result is sorted by
     * distance, and an event 11 "distance" is logged on each call.
     */
    private JSONArray buildDisplayList() throws EmptyListException  {
        JSONArray itemsIn;
        if (selectedType != null) {
            itemsIn = filterByType(selectedType);
        } else {
            itemsIn = allPois;
        }
        AnalyticsManager.getInstance().recordEvent(11, "distance", listType, null);
        return sortByDistance(itemsIn);
    }

    /**
     * Keeps entries whose "type" equals the given value, in allPois order. If any entry lacks
     * "type", getString throws, the catch leaves itemsOut null, and null is returned instead of a
     * partial list.
     */
    private JSONArray filterByType(CharSequence type) {
        List<JSONObject> tmpItems = new ArrayList<JSONObject>();
        JSONArray itemsOut= null;
        try {
            for (int i = 0; i < allPois.length(); i++) {
                JSONObject poi = allPois.getJSONObject(i);
                if (poi.getString("type").equals(type)) {
                    tmpItems.add(poi);
                }
            }
            itemsOut = new JSONArray(tmpItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemsOut;
    }


    /**
     * Badge images and texts are resolved once, and only when showBadgeBranding is set. A side gets a
     * badge only if its asset has both an image name and a text; otherwise its fields stay null.
     */
    private class DoctorAdapter extends JsonCellAdapter {

        Bitmap leftBadgeImage = null;
        Bitmap rightBadgeImage = null;
        String leftBadgeText = null;
        String rightBadgeText = null;
        AppService badgeConfig;
        public DoctorAdapter(Context context, int itemResourceId, JSONArray items) {
            super(context, itemResourceId, items);
            // context and items are assigned again after super; bindHolder reads entries from
            // items by position.
            this.context = context;
            this.items = items;
            // The section is looked up by listType, which is 30 for this list. Without a branded
            // section under that key, all badge fields stay null.
            if(showBadgeBranding) {
                BrandedSection section = null;
                badgeConfig = NetworkManager.getInstance(context);
                section = badgeConfig.getBrandedSections().get(listType);
                if (section != null) {
                    if (section.assets.get("inCellBadgeLeft")!=null && section.assets.get("inCellBadgeLeft").url != null && section.assets.get("inCellBadgeLeft").jsonField != null) {
                        leftBadgeImage = badgeConfig.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeLeft").url);
                        leftBadgeText = section.assets.get("inCellBadgeLeft").jsonField;
                    }
                    if (section.assets.get("inCellBadgeRight")!=null && section.assets.get("inCellBadgeRight").url != null && section.assets.get("inCellBadgeRight").jsonField != null) {
                        rightBadgeImage = badgeConfig.getBrandingAssets().getBitmap(section.assets.get("inCellBadgeRight").url);
                        rightBadgeText = section.assets.get("inCellBadgeRight").jsonField;
                    }
                }
            }
        }

        @Override
        public int getLayoutId(){
            return R.layout.cell_doctor;
        }

        public DoctorViewHolder createHolder(View rowView) {
            DoctorViewHolder holder = new DoctorViewHolder(rowView);
            // Rows are long-clickable because bindHolder attaches a long-click listener that
            // reports the doctor.
            holder.rootView.setLongClickable(true);
            return holder;
        }

        public void bindHolder(DoctorViewHolder holder, int position) {
            try {
                final JSONObject poi = items.getJSONObject(position);
                if(poi!=null) {
                    // A missing id becomes -1, and the long-click listener then consumes the press
                    // without calling reportPoi.
                    final int id = poi.has("id")?poi.getInt("id"):-1;
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            if(id>=0)
                                reportPoi(id);
                            return true;
                        }
                    });
                    // A tap on the row goes to MapPoiClickListener with the entry and listType;
                    // the phone button passes the whole JSON entry to callPhone.
                    holder.rootView.setOnClickListener(new MapPoiClickListener(poi, DoctorPoiList.this.activity, listType));
                    holder.telButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.callPhone(poi);
                        }
                    });
                    // Listeners are bound before these reads. If "name", "type" or "distance" is
                    // missing, getString or getDouble throws, the empty catch ends binding, and
                    // the labels keep their earlier text.
                    final String name = poi.getString("name");
                    final String specialty = poi.getString("type");
                    String street = poi.has("street")?poi.getString("street"):null;
                    String area = poi.has("area")?poi.getString("area"):null;
                    String address = joinStreetArea(street, area);
                    final String formattedDistance=formatDistance(poi.getDouble("distance"));
                    // The accessibility description is built from the same name, specialty,
                    // address and formatted distance that the labels show.
                    String itemDescription = describeVenueCell(name, specialty, address, formattedDistance);
                    holder.rootView.setContentDescription(itemDescription);
                    if(holder.addressLabel!=null) {
                        holder.addressLabel.setText(address);
                    }
                    if(holder.nameLabel!=null) {
                        holder.nameLabel.setText(name);
                    }
                    if(holder.typeLabel!=null) {
                        holder.typeLabel.setText(specialty);
                    }
                    // Without live location the distance label is hidden instead of showing a
                    // distance.
                    if(((AthensBook)activity.getApplication()).usesLiveLocation()) {
                        holder.distanceLabel.setText(formattedDistance);
                    } else {
                        holder.distanceLabel.setVisibility(View.INVISIBLE);
                    }
                    // Badges use the images and texts resolved once in the constructor, so every
                    // cell shares them.
                    bindBadges(poi, holder.leftBadge, leftBadgeImage, leftBadgeText, holder.rightBadge, rightBadgeImage, rightBadgeText);
                }

            } catch (JSONException e) {

            }

        }


        /**
         * Looks up each row view once. bindHolder null-checks the name, address and type labels,
         * while it uses the distance label and phone button directly.
         */
        public class DoctorViewHolder extends RecyclerView.ViewHolder {
            protected View rootView;
            protected TextView nameLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected TextView typeLabel;
            protected ImageButton telButton;
            protected ImageView leftBadge;
            protected ImageView rightBadge;

            public DoctorViewHolder(View rowView) {
                super(rowView);
                rootView = rowView;
                nameLabel=(TextView)rowView.findViewById(R.id.NameLbl);
                addressLabel=(TextView)rowView.findViewById(R.id.AddressLbl);
                distanceLabel=(TextView)rowView.findViewById(R.id.DistanceLbl);
                typeLabel=(TextView)rowView.findViewById(R.id.VenueTypeTxt);
                telButton=(ImageButton)rowView.findViewById(R.id.telbutton);
                leftBadge = (ImageView)rowView.findViewById(R.id.leftbadge);
                rightBadge = (ImageView)rowView.findViewById(R.id.rightbadge);
            }
        }

        @Override
        public void onBindCell(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on holders coming from createViewHolder, which returns a
            // DoctorViewHolder.
            bindHolder((DoctorViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View rowView) {
            return createHolder(rowView);
        }
    }
}
