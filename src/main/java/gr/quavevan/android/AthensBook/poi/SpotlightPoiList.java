/*
 * Shows video spotlight entries as wide image cards, with action-bar menus to sort by date or name
 * and to narrow the list to one "context" value. showList builds the adapter through
 * createAdapter, which fills allPois and visiblePois; the menus then rebuild or resort visiblePois
 * and push it into the stored spotlightAdapter. Each card is parsed from its JSON object on a
 * background task and bound on the UI thread, and a tap opens SpotlightVideoActivity with the
 * parsed item. sortMode and filterText persist between menu choices, so a later sort keeps the
 * current venue filter and choosing all venues keeps the current sort.
 */
package gr.quavevan.android.AthensBook.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.spotlight.ImageLoader;
import gr.quavevan.android.AthensBook.spotlight.SpotlightItem;
import gr.quavevan.android.AthensBook.spotlight.SpotlightVideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightPoiList extends PoiListBase {

    /**
     * Created by createAdapter and used by onMenuItemSelected, so showList must run before any
     * menu item is handled.
     */
    private SpotlightAdapter spotlightAdapter;
    /**
     * 0 means date order and 2 means name order; these are the only values this class assigns.
     */
    private int sortMode = 0;
    /**
     * Exact context value to keep, or null for every item; set from the title of the chosen venue
     * menu item.
     */
    private String filterText = null;

    @Override
    public void showList(ListPOIActivity listActivity, JSONArray items, boolean showBadgeBranding) {
        // The same value is passed as the list code in the analytics event recorded when a card is
        // tapped.
        listType = 668;
        this.showBadgeBranding = showBadgeBranding;
        activity = listActivity;

        listActivity.applyActionBarBranding(R.string.spotlighttitle);
        darkTheme = listActivity.isDarkTheme();

        listActivity.setContentView(R.layout.listview);
        // This list hides the geoadsView area of the shared listview layout.
        listActivity.findViewById(R.id.geoadsView).setVisibility(View.GONE);
        listActivity.getPoiList().setBackgroundResource(R.color.listviewBgGray);

        // createAdapter unwraps a "videos" array if there is one, so items may be the list itself
        // or an array whose first object holds it.
        listActivity.setListAdapter(createAdapter(listActivity, R.layout.listview, items), true, false);
    }

    @Override
    public boolean offersMapAll() {
        return false;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void addMenu(Menu menu) {
        // Create Sort by menu items.
        SubMenu sortSubMenu = menu.addSubMenu(R.string.sortby_label).
                setIcon(darkTheme ? R.drawable.ic_sort_black_24dp : R.drawable.ic_sort_white_24dp);
        // Ids 3 and 4 are matched in onMenuItemSelected to switch sortMode.
        sortSubMenu.add(0, 3, 0, R.string.sortbydate_label);
        sortSubMenu.add(0, 4, 0, R.string.sortbyname_label);

        // Create Select Venues menu.
        SubMenu venueSubMenu = menu.addSubMenu(R.string.venue_select_string).
                setIcon(darkTheme ? R.drawable.ic_filter_list_black_24dp : R.drawable.ic_filter_list_white_24dp);
        // Id 5 clears the venue filter; the venue items take ids from 6 upward.
        venueSubMenu.add(0, 5, 0, R.string.all_bars_string);

        // Each distinct context value gets id 6 + i, so three values get 6, 7 and 8.
        // onMenuItemSelected only needs these ids to differ from 3, 4 and 5, because it filters on
        // the item title rather than the id.
        int i = 0;
        for (String context : distinctValues("context")) {
            venueSubMenu.add(0, 6 + i, 0, context);
            ++ i;
        }

        // Always show both submenus in the action bar.
        MenuItemCompat.setShowAsAction(sortSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(venueSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // The two submenu headers report hasSubMenu and are ignored; only leaf items change the
        // list.
        if (!item.hasSubMenu()) {
            if (item.getItemId() == 5) { // All Venues' menu item.
                // Clearing the filter first makes buildVisiblePois start from all of allPois under
                // the current sortMode.
                try {
                    filterText = null;
                    visiblePois = buildVisiblePois();
                } catch (EmptyListException e) {
                }
            } else if (item.getItemId() == 3) {  // Sort by Date (default)
                // Sorting reuses visiblePois, so a venue filter that is already applied stays in
                // force.
                sortMode = 0;
                visiblePois = sortByFeatured(sortByDate(visiblePois));
            } else if (item.getItemId() == 4) {  // Sort by Name
                sortMode = 2;
                visiblePois = sortByFeatured(sortByName(visiblePois));
            } else {  // Filter by Venue
                try {
                    // Any id other than 3, 4 and 5 lands here. The item title is the context value
                    // the item was created with, so it becomes the exact-match filter.
                    filterText = item.getTitle().toString();
                    visiblePois = buildVisiblePois();
                } catch (EmptyListException e) {
                }
            }

            // If buildVisiblePois threw, visiblePois still holds the previous list and the adapter
            // is refreshed with that. Scrolling to 0 shows the start of the new order.
            spotlightAdapter.setItems(visiblePois);
            spotlightAdapter.notifyDataSetChanged();
            activity.getPoiList().invalidate();
            activity.getPoiList().scrollToPosition(0);
        }
    }

    /**
     * Starts from allPois, narrows it to filterText when one is set, then passes the date or name
     * sort result to sortByFeatured. The final null return is reached only for a sortMode other
     * than 0 or 2.
     */
    private JSONArray buildVisiblePois() throws EmptyListException {
        JSONArray temp = allPois;
        if (filterText != null) {
            temp = filterByContext(filterText);
        }
        if (sortMode == 0) {
            return sortByFeatured(sortByDate(temp));
        } else if (sortMode == 2) {
            return sortByFeatured(sortByName(temp));
        }
        return null;
    }

    /**
     * This is an exact, case-sensitive match on "context". An item without that key is left
     * out.
     */
    private JSONArray filterByContext(CharSequence context) {
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < allPois.length(); ++ i) {
                JSONObject item = allPois.getJSONObject(i);
                if (item.optString("context").equals(context)) {
                    jsonList.add(item);
                }
            }
            // Kept items stay in the order they have in allPois.
            return new JSONArray(jsonList);
        } catch (JSONException e) {
            // A non-object entry makes getJSONObject throw, and the method then returns null
            // instead of a partial list.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If the first element is an object holding a "videos" array, that array replaces items. Any
     * JSONException, such as an empty array, a first element that isn't an object or a missing
     * key, leaves items as given. allPois and visiblePois take the resulting array, and the
     * adapter starts in the default order: a date sort followed by a featured sort.
     */
    public RecyclerView.Adapter createAdapter(Context context, int layoutId, JSONArray items) {
        try {
            items = items.getJSONObject(0).getJSONArray("videos");
        } catch (JSONException e) {
        }
        allPois = items;
        visiblePois = allPois;
        spotlightAdapter = new SpotlightAdapter(context, layoutId, sortByFeatured(sortByDate(items)));
        return spotlightAdapter;
    }


    /**
     * Card adapter that sizes its cells from the screen width once, in the constructor, and
     * applies that size to every holder it inflates.
     */
    private class SpotlightAdapter extends JsonCellAdapter {
        /**
         * Spotlight image loader from NetworkManager, used to fill each card's main image.
         */
        public ImageLoader imageLoader;
        int cellWidth;
        int cellHeight;

        public SpotlightAdapter(Context context, int layoutId, JSONArray items) {
            super(context, layoutId, items);
            initCellSize();
        }

        /**
         * Width is 87% of the screen on normal or smaller layouts and 78% on larger ones, and the
         * height keeps a 16:9 frame. For a 1080 px wide normal screen, 1080 × 0.87 = 939.6
         * truncates to 939, and 939 × 0.5625 = 528.19 rounds up to 529.
         */
        private void initCellSize() {
            imageLoader = NetworkManager.getInstance(context).getSpotlightImages();
            // context must be an Activity, because both casts fail for any other Context.
            Point screenSize = UiUtils.getScreenSize(((Activity) context).getWindowManager());
            int layoutSize = UiUtils.getScreenLayoutSize(((Activity)context).getResources());

            if (layoutSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                cellWidth = (int) (screenSize.x * 0.87);
            } else {
                cellWidth = (int) (screenSize.x * 0.78);
            }
            cellHeight = (int) Math.ceil(cellWidth * 0.5625f);
        }

        @Override
        public int getLayoutId() {
            return R.layout.cell_spotlight;
        }

        public SpotlightViewHolder createSpotlightHolder(View view) {
            return new SpotlightViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder newViewHolder(View view) {
            return createSpotlightHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Routes every holder through inflateViewHolder so it receives the computed cell size.
            return inflateViewHolder(viewGroup, viewType);
        }

        public SpotlightViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
            SpotlightViewHolder holder = createSpotlightHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutId(), viewGroup, false));

            // The cast needs cellLayout's params in cell_spotlight to be FrameLayout.LayoutParams;
            // any other type throws ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.cellLayout.getLayoutParams();
            layoutParams.width = cellWidth;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            holder.cellLayout.setLayoutParams(layoutParams);

            // The image gets the exact computed width and height, so every card image is the same
            // size whatever size the downloaded thumbnail is.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
            holder.mainImage.setLayoutParams(imageParams);

            return holder;
        }

        @Override
        public void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindSpotlightItem((SpotlightViewHolder)viewHolder, position);
        }

        /**
         * Parses the item at position off the UI thread, then binds the holder's views in
         * onPostExecute on the UI thread.
         */
        public void bindSpotlightItem(final SpotlightViewHolder holder, final int position) {
            new AsyncTask<Void, Void, Void>() {
                SpotlightItem item;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        JSONObject jsonItem = items.getJSONObject(position);
                        if (jsonItem != null) {
                            item = new SpotlightItem();
                            // Each field is copied only when its key exists and is not JSON null;
                            // absent fields keep SpotlightItem's defaults. A value of the wrong
                            // type makes its get call throw, which ends parsing with only the
                            // fields read so far.
                            if (jsonItem.has("title") && !jsonItem.isNull("title"))
                                item.title = jsonItem.getString("title");
                            if (jsonItem.has("context") && !jsonItem.isNull("context"))
                                item.context = jsonItem.getString("context");
                            if (jsonItem.has("description") && !jsonItem.isNull("description"))
                                item.description = jsonItem.getString("description");
                            if (jsonItem.has("id") && !jsonItem.isNull("id"))
                                item.id = jsonItem.getInt("id");
                            if (jsonItem.has("abKind") && !jsonItem.isNull("abKind"))
                                item.abKind = jsonItem.getInt("abKind");
                            if (jsonItem.has("abId") && !jsonItem.isNull("abId"))
                                item.abId = jsonItem.getInt("abId");
                            if (jsonItem.has("runtime") && !jsonItem.isNull("runtime"))
                                item.runtime = jsonItem.getInt("runtime");
                            if (jsonItem.has("thumb") && !jsonItem.isNull("thumb"))
                                item.thumbUrl = jsonItem.getString("thumb");
                            if (jsonItem.has("shareURL") && !jsonItem.isNull("shareURL"))
                                item.shareUrl = jsonItem.getString("shareURL");
                            if (jsonItem.has("streamHLS") && !jsonItem.isNull("streamHLS"))
                                item.streamHls = jsonItem.getString("streamHLS");
                            if (jsonItem.has("streamMPEG4") && !jsonItem.isNull("streamMPEG4"))
                                item.streamMpeg4 = jsonItem.getString("streamMPEG4");
                            if (jsonItem.has("datePublished") && !jsonItem.isNull("datePublished"))
                                item.datePublished = jsonItem.getString("datePublished");
                            if (jsonItem.has("isFeatured") && !jsonItem.isNull("isFeatured"))
                                item.featured = jsonItem.getBoolean("isFeatured");
                        }
                    } catch (JSONException e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Without a thumbnail URL the image view is left as it is.
                    if (item.thumbUrl != null)
                        imageLoader.display(item.thumbUrl, holder.mainImage, R.drawable.notyetavailable);
                    // Missing text fields clear their label, so a recycled holder doesn't keep the
                    // previous card's text.
                    if (item.title != null)
                        holder.nameLabel.setText(item.title);
                    else
                        holder.nameLabel.setText("");
                    if (item.context != null)
                        holder.categoryLabel.setText(item.context);
                    else
                        holder.categoryLabel.setText("");
                    // A runtime of -1 means none, so the time label is emptied.
                    if (item.runtime != -1)
                        holder.timeLabel.setText(item.formatRuntime());
                    else
                        holder.timeLabel.setText("");
                    // INVISIBLE keeps the icon's space, so the layout doesn't shift between
                    // featured and plain cards.
                    if (item.featured)
                        holder.featuredIcon.setVisibility(View.VISIBLE);
                    else
                        holder.featuredIcon.setVisibility(View.INVISIBLE);

                    // For context "Jazz" and title "Evening set" this gives "Jazz, Evening set".
                    // %s writes a null field as the text null.
                    String itemDescription = String.format("%s, %s", item.context, item.title);
                    holder.cellLayout.setContentDescription(itemDescription);

                    // Set up click listener to start video player.
                    holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Intent spotlightVideoIntent = new Intent(activity, SpotlightVideoActivity.class);
                            // The parsed item is passed under the "spotItem" extra key.
                            spotlightVideoIntent.putExtra("spotItem", item);

                            // The event carries the item id as text and the same 668 code as
                            // listType, and it is recorded before the new activity starts.
                            AnalyticsManager.getInstance().recordEvent(31, String.valueOf(item.id), 668, null);
                            activity.startActivity(spotlightVideoIntent);
                            activity.overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
                        }
                    });
                }
            }.execute();
        }

        /**
         * Holds the views of one cell_spotlight card, looked up once per inflated view.
         */
        public class SpotlightViewHolder extends RecyclerView.ViewHolder {
            protected View rootView;
            protected LinearLayout cellLayout;
            protected ImageView mainImage;
            protected final TextView nameLabel;
            protected final TextView categoryLabel;
            protected final TextView timeLabel;
            protected final ImageView featuredIcon;

            public SpotlightViewHolder(View view) {
                super(view);
                rootView = view;
                nameLabel = (TextView) view.findViewById(R.id.spotlightTopName);
                categoryLabel = (TextView) view.findViewById(R.id.spotlightTopCategory);
                timeLabel = (TextView) view.findViewById(R.id.spotlightMainTime);
                featuredIcon = (ImageView) view.findViewById(R.id.spotlightTopFeatured);
                cellLayout = (LinearLayout) view.findViewById(R.id.spotlightCellLL);
                mainImage = (ImageView) view.findViewById(R.id.spotlightMainImage);
            }
        }
    }

    /**
     * Does nothing for this list.
     */
    @Override
    public void setFavorite(int id, boolean isFavorite) {
    }
}
