/*
 * Presenter for one bookmark list shown inside LBActivity. attach sets the layout, shows the
 * loading child of a ViewSwitcher and starts LoadBookmarksTask. That task reads the list's
 * PoiRecords from ListsDatabase off the main thread, then installs or refreshes
 * ListRecyclerAdapter, or swaps in an empty-state view. Rows open a details screen or the map
 * through click listeners that call back into onItemClick or onPoiData. The LBActivity.isOpening
 * flag lets only one such navigation start until the next onResume. Pausing marks the data stale,
 * so the next resume reloads it. The host is cast to LBActivity throughout, so it must be one.
 */
package gr.quavevan.android.AthensBook.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.branding.BrandedSection;
import gr.quavevan.android.AthensBook.branding.LoadFlags;
import gr.quavevan.android.AthensBook.details.bar.BarDetailsMainActivity;
import gr.quavevan.android.AthensBook.details.rest.RestDetailsMainActivity;
import gr.quavevan.android.AthensBook.mapping.POIMapActivity;
import gr.quavevan.android.AthensBook.mapping.PoiDataCallback;
import gr.quavevan.android.AthensBook.poi.MapPoiClickListener;
import gr.quavevan.android.AthensBook.poi.PoiClickListener;
import gr.quavevan.android.AthensBook.poi.PoiItemClickListener;
import gr.quavevan.android.AthensBook.poi.PoiListBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListController implements ListCallbacks, PoiDataCallback, PoiItemClickListener {

    /**
     * Supplies the action bar title and the list id used for loading and for the map.
     */
    private List list;

    private Activity activity;
    private ListsDatabase repository;
    /**
     * Set by onPause and consumed by onResume. After attach it is false, so the first resume does
     * not start a second load.
     */
    private boolean pendingReload;
    private int poiType;

    /**
     * Null until the first successful load. The adapter holds this same list object, so its
     * removals also change this list.
     */
    private java.util.List<PoiRecord> items;

    private ViewSwitcher switcher;

    /**
     * Created once, on the first non-null load. Later loads only refresh it.
     */
    private ListRecyclerAdapter recyclerAdapter;

    public ListController(List list){

        this.list = list;
        this.pendingReload = false;
    }

    @Override
    public void attach(Activity activity, ListsDatabase repository){

        this.poiType = 678;
        this.pendingReload = false;

        this.activity = activity;
        this.repository = repository;

        // The layout has to be set before any findViewById call below.
        this.activity.setContentView(R.layout.listview_lb);
        this.switcher = (ViewSwitcher) this.activity.findViewById(R.id.thePoiListSwitcher);
        // Child 0 is shown while loading; showBookmarks switches to child 1 once the load finishes.
        this.switcher.setDisplayedChild(0);

        ((LBActivity) this.activity).getPoiList().setBackgroundResource(R.color.listviewBgGrayLighter);
        ((LBActivity) this.activity).setupLayoutManager();

        ((LBActivity) this.activity).setActionBarTitle(this.list.getName(), true);

        // Loading is asynchronous, so items stays null until it finishes, and the map-all item
        // does nothing until then.
        new LoadBookmarksTask().execute();
    }

    public ListRecyclerAdapter createAdapter(Context context){

        // Stored so later loads can call refresh on it rather than replacing the adapter.
        this.recyclerAdapter = new ListRecyclerAdapter(context, this.items);
        return this.recyclerAdapter;
    }


    @Override
    public void populateMenu(Menu menu){

        // Item id 2 is what handleMenuItem matches to open the whole list on the map.
        MenuItem mapAllItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.mapall);
        mapAllItem.setIcon(R.drawable.ic_map_white_24dp);
        MenuItemCompat.setShowAsAction(mapAllItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void handleMenuItem(MenuItem item){

        // Home closes the screen with the same slide-out animation as back.
        if (item.getItemId() == android.R.id.home) {
            this.activity.finish();
            this.activity.overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
        }
        else
        if ((item.getItemId() == 2) && (this.items != null) && (this.items.size() != 0)){

            // The map screen gets only this list's id, so no POI array is passed.
            showListOnMap(null, null);
        }
    }

    @Override
    public void onPause(){ this.pendingReload = true; }
    /**
     * Clearing isOpening here lets a new navigation start after coming back from a screen this
     * controller opened.
     */
    @Override
    public void onResume(){

        ((LBActivity)this.activity).isOpening = false;
        if (this.pendingReload){

            new LoadBookmarksTask().execute();
            this.pendingReload = false;
        }
    }
    @Override
    public void onDestroy(){}

    @Override
    public void onBackPressed(){
        // Runs after LBActivity's super.onBackPressed, so it replaces the animation of the finish
        // that call started.
        this.activity.overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
    }


    /**
     * Puts the emptylist layout into the switcher's place, at the same index with weight 10. Once
     * removed, the switcher has no parent, so later calls do nothing.
     */
    private void showEmptyState(){

        if ((this.switcher != null) && (this.switcher.getParent() != null)){

            ViewGroup parent = (ViewGroup) this.switcher.getParent();
            int position = parent.indexOfChild(this.switcher);

            parent.removeView(this.switcher);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 10f;

            parent.addView(View.inflate(this.activity, R.layout.emptylist, null), position, params);
        }
    }


    /**
     * Keeps its own reference to the rows. refresh repoints it at the controller's current items.
     */
    public class ListRecyclerAdapter extends RecyclerView.Adapter {

        Context context;
        java.util.List<PoiRecord> items;

        public ListRecyclerAdapter(Context context, java.util.List<PoiRecord> items){
            this.context = context;
            this.items = items;
        }

        public void refresh(){
            this.items = ListController.this.items;
            notifyDataSetChanged();
        }

        public void removeItem(PoiRecord item, int position){

            // delete bookmark from the repository
            int result = ListController.this.repository.deleteBookmark(item);
            // The row leaves the screen only when the repository reports more than zero rows
            // deleted. On 0 or a negative result the list stays as it was.
            if (result > 0) {

                this.items.remove(position);
                notifyItemRemoved(position);
                // Rebinding the rows after the removed one updates the positions their click
                // listeners captured. Removing position 2 of 5 turns old rows 3 and 4 into 2 and
                // 3.
                notifyItemRangeChanged(position, getItemCount());

                // check for remaining items
                if (this.items.isEmpty()) ListController.this.showEmptyState();
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return createCellHolder(parent, i);
        }

        public ListCellHolder createCellHolder(ViewGroup parent, int i) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_bookmarks_search, parent, false);

            ListCellHolder viewHolder = new ListCellHolder(itemView);
            // Long-press is enabled here because bindCell sets a long-click listener that opens
            // the options dialog.
            viewHolder.cellView.setLongClickable(true);
            viewHolder.cellView.setClickable(true);
            viewHolder.cellView.setFocusable(true);

            return viewHolder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCell((ListCellHolder) holder, position);
        }

        /**
         * position is captured by the listeners below, so it stays correct only while rows are
         * rebound after each move.
         */
        public void bindCell(ListCellHolder holder, final int position) {

            final PoiRecord row = this.items.get(position);
            if (row != null) {

                // set poi category icon
                final int iconImageId = UiUtils.getCategoryIcon(row.getType());
                UiUtils.showMarkerIcon(ListController.this.activity.getWindow(), ListController.this.activity.getResources(), holder.categoryIcon,
                        row.getType(), 0, 50, iconImageId);

                // hide the distance
                if (holder.distanceLabel != null)
                    holder.distanceLabel.setVisibility(View.INVISIBLE);

                // set poi name
                if (holder.nameLabel != null)
                    holder.nameLabel.setText(row.getName());

                // set poi category
                if (holder.categoryLabel != null)
                    holder.categoryLabel.setText(row.getCategory());

                // set poi address
                if (holder.addressLabel != null)
                    holder.addressLabel.setText(PoiListBase.joinStreetArea(row.getStreet(), row.getArea()));

                // set cell button
                if (holder.optionsButton != null){

                    Drawable icon = ListController.this.activity.getResources().getDrawable(R.drawable.userlist_cellsettings_magenta);
                    UiUtils.setBackgroundCompat(holder.optionsButton, icon);

                    holder.optionsButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            final int LIST_CELL_OPTIONS = 1;
                            // The options button and a long press open the same dialog, with this
                            // adapter, the row position and the record.
                            AthensBookDialogs.showBookmarkOptionsDialog(LIST_CELL_OPTIONS, ListController.this.activity, ListRecyclerAdapter.this, position, row);
                        }
                    });
                }

                // set on long-press options
                holder.cellView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        final int LIST_CELL_OPTIONS = 1;
                        AthensBookDialogs.showBookmarkOptionsDialog(LIST_CELL_OPTIONS, ListController.this.activity, ListRecyclerAdapter.this, position, row);

                        return true;
                    }
                });

                // set on-click behavior
                JSONObject poi = UiUtils.toJson(row);
                int mPoiType = row.getType();
                // Types 14 and 17 go through PoiClickListener, which is also given the category
                // icon. Every other type goes through MapPoiClickListener.
                if ((mPoiType == 14) || (mPoiType == 17))
                    holder.cellView.setOnClickListener(new PoiClickListener(poi, ListController.this, mPoiType, holder.categoryIcon));
                else
                    holder.cellView.setOnClickListener(new MapPoiClickListener(poi, ListController.this, mPoiType));
            }
        }


        @Override
        public int getItemCount() {
            return (this.items != null) ? this.items.size() : 0;
        }


        public class ListCellHolder extends RecyclerView.ViewHolder {

            protected View cellView;
            protected TextView nameLabel;
            protected TextView categoryLabel;
            protected TextView addressLabel;
            protected TextView distanceLabel;
            protected ImageView categoryIcon;
            protected ImageButton optionsButton;

            public ListCellHolder(View cellView) {

                super(cellView);

                // Listeners attach to this inner cell view rather than to the root passed to
                // super.
                this.cellView = cellView.findViewById(R.id.UserBookmarksCell);

                this.nameLabel = (TextView) cellView.findViewById(R.id.NameLbl);
                this.categoryLabel = (TextView) cellView.findViewById(R.id.TypeLbl);
                this.addressLabel = (TextView) cellView.findViewById(R.id.AddressLbl);
                this.distanceLabel = (TextView) cellView.findViewById(R.id.DistanceLbl);
                this.categoryIcon = (ImageView) cellView.findViewById(R.id.catIcon);

                this.optionsButton = (ImageButton) cellView.findViewById(R.id.OptionsButton);
            }

        }
    }


    @Override
    public void onPoiData(JSONObject poi, Integer poiType) {

        // Only the first of onPoiData, showListOnMap and onItemClick to get here sets isOpening.
        // Later calls return until onResume clears it.
        synchronized (((LBActivity)this.activity).isOpening) {
            if (((LBActivity)this.activity).isOpening)
                return;

            ((LBActivity)this.activity).isOpening = true;
        }

        Intent mapIntent = new Intent(this.activity, POIMapActivity.class);
        mapIntent.putExtra("poi", poi.toString());
        // For example, poiType 14 gives 98014. A null poiType would fail on unboxing.
        mapIntent.putExtra("poiType", 98000 + poiType);
        this.activity.startActivity(mapIntent);
    }

    public void showListOnMap(JSONArray pois, Integer poiListType) {

        synchronized (((LBActivity)this.activity).isOpening) {
            if (((LBActivity)this.activity).isOpening)
                return;

            ((LBActivity)this.activity).isOpening = true;
        }

        // The map screen is opened with the list id only.
        Intent mapIntent = new Intent(this.activity, POIMapActivity.class);
        mapIntent.putExtra("listId", this.list.getListId());
        this.activity.startActivity(mapIntent);
    }

    @Override
    public void onItemClick(JSONObject item, Integer poiType, View animationView) {

        synchronized (((LBActivity)this.activity).isOpening) {
            if (((LBActivity)this.activity).isOpening)
                return;

            ((LBActivity)this.activity).isOpening = true;
        }

        // check if the selected item category has a dedicated detailed view and activate it
        Class cls;
        // Only types 14 and 17 have a details screen. For any other type no activity is started.
        if (poiType == 14)
            cls = RestDetailsMainActivity.class;
        else
        if (poiType == 17)
            cls = BarDetailsMainActivity.class;
        else
            return;

        Intent shopIntent = new Intent(this.activity, cls);
        shopIntent.putExtra("row", item.toString());
        shopIntent.putExtra("poiType", poiType);

        LoadFlags flags = new LoadFlags();
        // loadSection fills flags. The extras are added only when a section exists, and tintColor
        // also requires showSectionBranding.
        BrandedSection section = BrandedSection.loadSection(this.activity, poiType, flags);

        if (section != null) {
            shopIntent.putExtra("showBadge", flags.showBadgeBranding);
            if ((flags.showSectionBranding) && (section != null) && (section.tintColor != null))
                shopIntent.putExtra("tintColor", section.tintColor);
        }

        // add animation w/ transition names
        String transitionName = this.activity.getString(R.string.transition_details_item);
        // animationView is the shared element of the scene transition, matched by the transition
        // name.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.activity, animationView, transitionName);

        // start the new activity
        ActivityCompat.startActivity(this.activity, shopIntent, options.toBundle());

        // override transitions to skip the standard window animations
        this.activity.overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
    }


    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the database
     * read never blocks the UI and the view updates happen on the UI thread.
     */
    private class LoadBookmarksTask extends AsyncTask<Void, Void, java.util.List<PoiRecord>> {

        @Override
        protected java.util.List<PoiRecord> doInBackground(Void... params) {
            return loadBookmarks(params);
        }

        @Override
        protected void onPostExecute(java.util.List<PoiRecord> result){
            showBookmarks(result);
        }


        protected java.util.List<PoiRecord> loadBookmarks(Void... params){

            java.util.List<PoiRecord> result = null;

            // Any failure, including in open(), is printed and becomes a null result, which
            // showBookmarks turns into the empty state.
            try {
                // open() runs on every load, including the reloads after a pause.
                ListController.this.repository.open();

                result = ListController.this.repository.getBookmarks(list.getListId());
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return result;
        }


        protected void showBookmarks(java.util.List<PoiRecord> result){

            // The check on activity guards the view updates below.
            super.onPostExecute(result);

            // check that class instance is still valid before processing
            if (ListController.this.activity != null){

                // assign/update cached lists array
                if (result != null){

                    // A non-null result goes through the adapter even when it is empty. So a list
                    // with no bookmarks shows zero rows, and the empty-state view appears only for
                    // a null result or after removeItem empties the list.
                    if (ListController.this.items == null) {
                        ListController.this.items = result;

                        // set the new populated adapter
                        ((LBActivity) ListController.this.activity).setListAdapter(createAdapter(ListController.this.activity));
                    }
                    else {
                        ListController.this.items = result;
                        ListController.this.recyclerAdapter.refresh();
                    }
                }
                else
                    ListController.this.showEmptyState();

                // Either outcome moves the switcher from the loading child 0 to child 1.
                if (ListController.this.switcher.getDisplayedChild() != 1)
                    ListController.this.switcher.setDisplayedChild(1);
            }
        }
    }

}
