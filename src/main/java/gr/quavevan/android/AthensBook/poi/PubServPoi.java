/*
 * Shows public services sorted by distance, by default only those whose "opennow" field is 1, and
 * offers a menu action that switches between open-only and all services. showList fills allPois,
 * runs it through filterOpenNow, installs a PubServAdapter and publishes the visible list as JSON
 * to NetworkManager. onMenuItemSelected filters again from allPois, republishes, rebinds the
 * adapter and scrolls to the top. The openOnly and allClosed flags carry state between these
 * calls. filterOpenNow sets allClosed when nothing is open, and showList, addMenu and
 * onMenuItemSelected read it to show the full list, choose the menu title and block the switch.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.AthensBook;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubServPoi extends PoiListBase{
    private PubServAdapter adapter = null;
    
    /**
     * Starts true, so the first showList call filters to open services.
     */
    private boolean openOnly = true;
    /**
     * Set to true only inside filterOpenNow, when no service has "opennow" equal to 1. Nothing in
     * this class sets it back to false.
     */
    private boolean allClosed = false;
    
    public RecyclerView.Adapter createAdapter(Context context, int layoutId, JSONArray data) {
        adapter = new PubServAdapter(context, layoutId, data);
        return adapter;
    }
    
    @Override
    public boolean offersMapAll() {
        return true;
    }
    
    @Override
    public void showList(ListPOIActivity parent, JSONArray data, boolean showBadgeBranding) {
        // This value is later passed as the poi type to each row's MapPoiClickListener.
        this.listType = 12; // public services list
        this.showBadgeBranding = showBadgeBranding;
        // allPois keeps every service in distance order, and each later switch filters from it.
        this.allPois = sortByDistance(data);
        this.visiblePois = this.allPois;
        this.activity = parent;
        
        parent.applyActionBarBranding(R.string.pubservtitle);
        this.darkTheme = parent.isDarkTheme();
        
        parent.setContentView(R.layout.listview);
        
        try {
            // If this throws, the assignment is skipped, so visiblePois stays equal to allPois and
            // no adapter is installed.
            this.visiblePois = filterOpenNow(sortByDistance(data));
            parent.setListAdapter(createAdapter(parent, R.layout.listview, this.visiblePois), true, true);
            
            NetworkManager.getInstance(null).setPoiListJson(this.visiblePois.toString());
        } catch (EmptyListException e) {
            e.printStackTrace();
        }
        
        // allClosed can only be true here after the filter above found nothing open. In that case
        // the full list is shown, and openOnly is cleared so the menu switch starts from "all"
        // mode.
        if (this.allClosed) {
            this.openOnly = false;
            parent.setServerMessage(this.activity.getString(R.string.allserviceswarning), 1);
        } else {
            parent.setServerMessage(this.activity.getString(R.string.openservicesonly), 1);
        }
    }
    
    @Override
    public void addMenu(Menu theMenu) {
        MenuItem item;
        // The title names the mode the item would switch to. It reads allClosed, so it reflects
        // the last filter run.
        if (this.allClosed)
            item = theMenu.add(Menu.NONE, 3, Menu.NONE, R.string.open_only);
        else
            item = theMenu.add(Menu.NONE, 3, Menu.NONE, R.string.show_all);

        item.setIcon(darkTheme ? R.drawable.ic_schedule_black_24dp : R.drawable.ic_schedule_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    
    @Override
    public void setFavorite(int pos, boolean isFavorite) {
        
    }
    
    @Override
    public void refresh() {
        
    }
    
    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Id 3 is the only item added in addMenu. Other ids skip this block but still reach the
        // republish and rebind steps below.
        if (item.getItemId() == 3) {
            if (this.allClosed){
                // With nothing open there is no open-only list to switch to, so it shows a toast
                // and returns before any rebinding.
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.noopenservices), Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (this.openOnly) {
                    try {
                        this.openOnly = false;
                        // openOnly is already false, so filterOpenNow returns allPois unchanged
                        // and every service is shown.
                        this.visiblePois = filterOpenNow(this.allPois);
                        item.setTitle(R.string.open_only);
                        this.activity.setServerMessage(this.activity.getString(R.string.allserviceswarning), 1);
                    } catch (EmptyListException e) {
                    }
                } else {
                    try {
                        this.openOnly = true;
                        this.visiblePois = filterOpenNow(this.allPois);
                        item.setTitle(R.string.show_all);
                        this.activity.setServerMessage(this.activity.getString(R.string.openservicesonly), 1);
                    } catch (EmptyListException e) {
                        // Reached only when allPois is empty. An all-closed list does not throw,
                        // because filterOpenNow falls back to the unfiltered data.
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.noopenservices), Toast.LENGTH_SHORT).show();
                        this.openOnly = false;
                        item.setTitle(R.string.open_only);
                        this.activity.setServerMessage(this.activity.getString(R.string.allserviceswarning), 1);
                    }
                }
            }
        }

        // Publishes the new visible list to NetworkManager, as showList does, whenever a menu item
        // reaches this point.
        NetworkManager.getInstance(null).setPoiListJson(this.visiblePois.toString());
        
        this.adapter.setItems(this.visiblePois);
        this.adapter.notifyDataSetChanged();
        
        this.activity.getPoiList().invalidate();
        
        // Each change of list returns the view to the nearest entry.
        this.activity.getPoiList().scrollToPosition(0);
    }
    
    /**
     * Returns only the entries with "opennow" equal to 1 while openOnly is true, and the data
     * unchanged otherwise. In either mode, empty input throws EmptyListException.
     */
    private JSONArray filterOpenNow(JSONArray data) throws EmptyListException {
        if (this.openOnly) {
            JSONArray filtered = data;
            ArrayList<JSONObject> tmp = new ArrayList<JSONObject>();
            try {
                // An entry is kept only if "opennow" is present, not null and equal to 1. Values
                // 1, 0, null or a missing key keep only the first.
                for (int i = 0; i < data.length(); i += 1)
                    if (data.getJSONObject(i).has("opennow") && !data.getJSONObject(i).isNull("opennow") && data.getJSONObject(i).optInt("opennow") == 1) tmp.add(data.getJSONObject(i));
                // When nothing is open, the input is returned unchanged instead of an empty list,
                // so the caller shows all services with a warning.
                if (tmp.size() == 0)
                    this.allClosed = true;
                else
                    filtered = new JSONArray(tmp);
            } catch (JSONException e) {
                filtered = null;
            }
            data = filtered;
        }
        if (data.length() == 0) throw new EmptyListException();
        return data;
    }
    
    
    /**
     * Binds each public-service JSON object to a cell_pubserv row: icon, name, address, distance,
     * the tap handler, the long-press report and the phone button.
     */
    private class PubServAdapter extends JsonCellAdapter<PubServAdapter.PubServHolder> {
        public class PubServHolder extends RecyclerView.ViewHolder {
            protected View root;
            protected TextView nameLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected ImageButton phoneButton;
            
            protected ImageView iconView;
            
            public PubServHolder(View view) {
                super(view);
                root = view;
                nameLabel = (TextView) view.findViewById(R.id.NameLbl);
                addressLabel = (TextView) view.findViewById(R.id.AddressLbl);
                distanceLabel = (TextView) view.findViewById(R.id.DistanceLbl);
                
                
                phoneButton = (ImageButton) view.findViewById(R.id.telbutton);
                
                
                iconView = (ImageView) view.findViewById(R.id.PubServIcon);
            }
        }
        
        
        public PubServAdapter(Context context, int layoutId, JSONArray items) {
            super(context, layoutId, items);
            
        }
        
        
        @Override
        public int getLayoutId() {
            return R.layout.cell_pubserv;
        }
        
        public PubServHolder createHolder(View view) {
            PubServHolder holder = new PubServHolder(view);
            // Makes the row long-clickable so the long-press handler set in bindHolder can fire.
            holder.root.setLongClickable(true);

            return holder;
        }
        
        public void bindHolder(PubServHolder holder, final int position) {
            
            final JSONObject poi;
            try {
                poi = items.getJSONObject(position);
                if (poi == null) return;
                
                final int id; // Required by java to make this final, so onLongClick below can access it
                // Entries without an id get -1, and the long-press handler then skips reportPoi.
                // It still returns true, so the long press is consumed.
                if (poi.has("id"))
                    id = poi.getInt("id");
                else
                    id = -1;
                holder.root.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (id>=0) reportPoi(id);
                        return true;
                    }
                });
                
                // A tap passes the poi and listType 12 to the activity's onPoiData.
                holder.root.setOnClickListener(new MapPoiClickListener(poi, activity, listType));
                
                holder.phoneButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        activity.callPhone(poi);
                    }
                });
            } catch (JSONException e) {
                return;
            }
            
            try {
                String iconName;
                // A typeid below 7 picks the drawable named after it, so typeid 3 gives
                // "pubserv3". Any higher typeid uses "pubservn".
                if (poi.getInt("typeid") < 7) iconName = String.format("gr.quavevan.android.AthensBook:drawable/pubserv%d", poi.getInt("typeid")); else iconName = "gr.quavevan.android.AthensBook:drawable/pubservn";
                holder.iconView.setImageResource(context.getResources().getIdentifier(iconName, null, null));
                String name = poi.getString("name");
                String address = PoiListBase.joinStreetArea(poi.has("street") ? poi.getString("street") : null, poi.has("area") ? poi.getString("area") : null);
                String distance = formatDistance(poi.getDouble("distance"));
                
                // Builds the row's spoken description from the same name, address and distance
                // strings shown on screen.
                holder.root.setContentDescription(describeCell(name, address, distance));
                
                if(holder.addressLabel != null) holder.addressLabel.setText(address);
                if(holder.nameLabel != null) holder.nameLabel.setText(name);
                // Distance is shown only when the app uses live location. Otherwise it is hidden
                // with INVISIBLE, which keeps its space in the layout.
                if (((AthensBook)activity.getApplication()).usesLiveLocation())
                    holder.distanceLabel.setText(distance);
                else
                    holder.distanceLabel.setVisibility(View.INVISIBLE);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }
    
}
