/*
 * Shows the user's bookmark lists as rows in a dialog. Lists that already hold the POI are
 * checked, and each row shows how many bookmarks its list has, read from ListsDatabase. Tapping a
 * row closes the dialog, points the shared PoiRecord at that list, and then deletes it from the
 * list if the row was checked or inserts it if not. When the POI enters its first list or leaves
 * its last one, and the host is a ListPOIActivity, the host's favourite mark for itemIndex is
 * updated.
 */
package gr.quavevan.android.AthensBook.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.poi.ListPOIActivity;

public class AddToListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Holds the same object as context. context is used for inflating, strings and the database,
     * while activity is only tested against ListPOIActivity when a row is tapped.
     */
    final Activity activity;
    final Context context;
    Dialog dialog;
    java.util.List<List> lists;
    /**
     * May be null. Every check below treats null as no list selected.
     */
    java.util.List<String> selectedListIds;
    /**
     * Position handed to the host's setFavorite when a tap changes the POI's favourite state.
     */
    final int itemIndex;
    final ListsDatabase repository;

    /**
     * Shared by all rows. Each tap overwrites its list id just before the database call.
     */
    PoiRecord poi;


    public AddToListAdapter(Activity activity, java.util.List<List> lists, java.util.List<String> selectedListIds, int itemIndex, PoiRecord poi, Dialog dialog) {

        super();

        this.activity = activity;
        this.context = activity;
        this.lists = lists;
        this.selectedListIds = selectedListIds;
        this.itemIndex = itemIndex;
        this.poi = poi;
        this.dialog = dialog;

        this.repository = ListsDatabase.getInstance(this.context);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {

        // A new cell is inflated only when there is no view to reuse. A reused view keeps its
        // click settings, but its texts, background and click listener are set again below for the
        // current row.
        if (view == null){

            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.dialog_addtolist_cell, null);
            view.setLongClickable(false);
            view.setClickable(true);
            view.setFocusable(true);
        }

        // getCount returns 0 for a null lists, so this is reached only with a non-null lists.
        final List info = this.lists.get(index);
        if (info != null){

            final String listId = info.getListId();

            final TextView nameLabel = (TextView) view.findViewById(R.id.NameLbl);
            final TextView contentsLabel = (TextView) view.findViewById(R.id.ContentsLbl);
            final ImageView iconLabel = (ImageView) view.findViewById(R.id.IconLbl);

            final ImageView checkIcon = (ImageView) view.findViewById(R.id.CheckedLbl);
            
            if ((nameLabel != null) && (info.getName() != null)){

                String listName = info.getName();
                // A list stored under exactly this name is shown with the localized favourites
                // title, and that title is written back into the List, so later reads of
                // info.getName() in this adapter already see the localized text.
                if (listName.equals("My Favourites")) {
                    listName = context.getString(R.string.favouriteslist_title);
                    info.setName(listName);
                }

                nameLabel.setText(listName);
                iconLabel.setVisibility(View.GONE);
            }
            
            if ((this.selectedListIds != null) && (this.selectedListIds.contains(listId))) {
                view.setBackgroundResource(R.drawable.listbookmarks_addtolist_checked_bg);
                checkIcon.setVisibility(View.VISIBLE);
            }
            else {
                view.setBackgroundResource(R.drawable.listbookmarks_addtolist_unchecked_bg);
                checkIcon.setVisibility(View.INVISIBLE);
            }

            if (contentsLabel != null){

                // The count picks the plural form: 3 formats addtolistcontents with 3, 1 uses
                // addtolistcontents_one, and 0 or any negative value shows
                // addtolistcontents_empty.
                int contents = this.repository.countBookmarks(listId);

                if (contents >= 2)
                    contentsLabel.setText(String.format(context.getString(R.string.addtolistcontents), contents));
                else if (contents == 1)
                    contentsLabel.setText(String.format(context.getString(R.string.addtolistcontents_one), contents));
                else
                    contentsLabel.setText(context.getString(R.string.addtolistcontents_empty));
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The dialog closes on every tap, before the database write and whatever its
                    // result.
                    if (dialog != null)
                        dialog.dismiss();

                    boolean hasBecomeFavorite = false;

                    // insertBookmark and deleteBookmark take the target list from the record
                    // itself, so it is set to the tapped list first.
                    poi.setListId(listId);

                    boolean changed;
                    if ((selectedListIds != null) && selectedListIds.contains(listId)){

                        // The favourite mark changes only when the POI leaves its last list. With
                        // selected [a], tapping a gives changed true and setFavorite(itemIndex,
                        // false); with [a, b], changed stays false.
                        changed = (AddToListAdapter.this.repository.deleteBookmark(poi) >= 0) && (selectedListIds.size() == 1);
                    }
                    else {

                        long result = AddToListAdapter.this.repository.insertBookmark(poi);
                        // The result is narrowed to int before the check. Only a first list counts
                        // as a change: with selectedListIds null or empty, a successful insert
                        // gives changed true and setFavorite(itemIndex, true).
                        changed = ((int)result >= 0) && ((selectedListIds == null) || (selectedListIds.size() == 0));
                        hasBecomeFavorite = true;
                    }
                    
                    // update the favourite mark when the POI entered its first list or left its last one
                    if ((changed) && (activity instanceof ListPOIActivity))
                        ((ListPOIActivity)activity).getPoiHandler().setFavorite(itemIndex, hasBecomeFavorite);
                }

            });
        }
        
        return view;
    }

    @Override
    public int getCount() {
        return (this.lists != null) ? this.lists.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return this.lists.get(index);
    }

    @Override
    public long getItemId(int index) {
       // Every row reports id 0.
       return 0;
    }
}
