/*
 * Shows the user's saved lists in the RecyclerView of an LBActivity, driven by the ListsCallbacks
 * lifecycle hooks that the activity calls. attach registers a local broadcast receiver for sync
 * status, sets up the layout and starts loadLists. loadLists runs a FetchListsTask, which reads
 * every list from ListsDatabase in the background; back on the main thread it either installs a
 * new UserListsAdapter (first load) or swaps the data into the existing one. It then flips the
 * ViewSwitcher from the progress child 0 to the list child 1. The refreshing flag is set by sync
 * broadcasts or menu setup and cleared only by a finished load; while it is set, menu actions are
 * blocked. The adapter's add, rename, delete and publish edits write to the database first and
 * touch the rows only when the write reports success.
 */
package gr.quavevan.android.AthensBook.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.NetworkManager;

import java.text.SimpleDateFormat;

public class UserListsPage implements ListCallbacks {
	private Activity activity;
	private ViewSwitcher switcher;
	private RecyclerView recyclerView;
	private UserListsAdapter adapter;
	private ListsDatabase store;
	/**
	 * Null until the first FetchListsTask delivers a non-null result; showLists uses that null to
	 * choose between creating the adapter and reloading it, so a failed first fetch makes the next
	 * load create the adapter again.
	 */
	private java.util.List<List> lists;
	private int requestCode;
	/**
	 * Set by onPause and consumed by onResume, so lists changed on another screen are re-read from
	 * the database on return.
	 */
	private boolean pendingRefresh = false;
	private MenuItem refreshItem;
	/**
	 * True from showRefreshing until showLists finishes a load; while true, handleMenuItem only
	 * shows a "please wait" toast.
	 */
	private boolean refreshing = false;
	
	/**
	 * One per page. onDestroy unregisters the receiver this field holds and then sets it to null.
	 */
	private SyncStatusReceiver syncReceiver;
	
	@Override
	@SuppressLint("NewApi")
	public void attach(Activity activity, ListsDatabase store) {
		this.requestCode = 678;
		this.pendingRefresh = false;
		this.activity = activity;
		this.store = store;
		
		// register a receiver for notifications about sync updates
		syncReceiver = new SyncStatusReceiver();
		// The action string must match the one used for the sync status broadcasts; onDestroy
		// unregisters this receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(syncReceiver, new IntentFilter("list-sync-status"));
		
		// load layout
		activity.setContentView(R.layout.listview_lb);
		switcher = (ViewSwitcher) activity.findViewById(R.id.thePoiListSwitcher);
		// Child 0 (progress) shows until the first load completes and showLists switches to child
		// 1.
		switcher.setDisplayedChild(0);
		
		// These casts require the host activity to be an LBActivity; any other activity throws
		// ClassCastException here.
		recyclerView = ((gr.quavevan.android.AthensBook.lists.LBActivity)activity).getPoiList();
		recyclerView.setBackgroundResource(R.color.listviewBgGrayLighter);
		
		((gr.quavevan.android.AthensBook.lists.LBActivity)activity).setupLayoutManager();
		
		// set the Action Bar title
		((gr.quavevan.android.AthensBook.lists.LBActivity)activity).setActionBarTitle(this.activity.getString(R.string.userliststitle), false);
		
		// load lists
		this.loadLists();
	}
	
	public void loadLists() {
		// Each call starts a new task, so overlapping calls each deliver their own result to
		// showLists, and the last one to finish wins.
		new FetchListsTask().execute();
	}
	
	/**
	 * Replaces the adapter field, so later edits and reloads go through the adapter returned here.
	 */
	public UserListsAdapter createAdapter(Context context) {
		this.adapter = new UserListsAdapter(context, this.lists);
		return this.adapter;
	}
	
	@Override
    @SuppressLint("NewApi")
	public void populateMenu(Menu menu) {
    	// Add the "Add New List" button
    	MenuItem addItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.addUserList).setIcon(R.drawable.ic_add_white_24dp);
    	// Add the "Refresh lists" button
    	this.refreshItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.refreshLists).setIcon(R.drawable.ic_cached_white_24dp);

        // Ids 2 and 3 given to these items are the ids handleMenuItem checks.
        MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(this.refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // if not logged in, display "refreshing list" progress
    	if (!NetworkManager.getInstance(this.activity).isListSyncIdle()) this.showRefreshing();
    }
    
	@Override
    public void handleMenuItem(MenuItem item) {
		// Checked before the item id, so while a refresh runs neither the add dialog nor a new
		// sync starts.
		if (this.refreshing) {
			// if refreshing toast to wait
			Toast.makeText(this.activity, R.string.refreshLists_ToastMsg, Toast.LENGTH_SHORT).show();
		} else if (item.getItemId() == 2 && this.adapter != null) {
			// show "add list" dialog
			AthensBookDialogs.showUserListDialog(this.activity, this.adapter);
		} else if (item.getItemId() == 3) {
			// The outcome arrives later through SyncStatusReceiver: status 1 shows progress and
			// status 2 reloads from the database.
			NetworkManager.getInstance(this.activity).syncLists();
		}
    }
	
	/**
	 * Does nothing before populateMenu has stored refreshItem, and does nothing if already
	 * refreshing, so repeated sync broadcasts are harmless.
	 */
	public void showRefreshing() {
		// if not showing...
    	if (this.refreshItem != null && !this.refreshing) {
    		// display "refreshing list" progress
    		this.refreshing = true;
    		// Child 0 is the progress view; it stays visible until showLists switches back to
    		// child 1.
    		if (this.switcher.getDisplayedChild() != 0) this.switcher.setDisplayedChild(0);
    	}
	}
	
	@Override
	public void onPause() {
		this.pendingRefresh = true;
	}
	
	@Override
	public void onResume() {
		// can activate again
		((gr.quavevan.android.AthensBook.lists.LBActivity)this.activity).isOpening = false;
		
		// if not logged in, display "refreshing list" progress
    	if (!NetworkManager.getInstance(this.activity).isListSyncIdle()) this.showRefreshing();
    	
		// A null adapter means the first load has not finished yet, and that load will show fresh
		// data anyway, so pendingRefresh is kept.
		if (this.pendingRefresh && this.adapter != null) {
			// reload from DB and refresh
			this.loadLists();
			this.pendingRefresh = false;
		}
	}

	@Override
	public void onDestroy() {
		// disconnect more broadcast stuff
		if (this.syncReceiver != null) {
			// The null check and reset make a second onDestroy call skip the unregister.
			LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.syncReceiver);
			this.syncReceiver = null;
		}

		// if there are pending changes, pause Network Manager
		try {
			// Any exception from the count or the sync call is swallowed so that destroy always
			// completes.
			if (this.store.countUnprocessedChanges() > 0) {
				NetworkManager.getInstance(this.activity).syncLists();
			}
		} catch (Exception ex) {
			// nothing to do
		}
	}

	@Override
	public void onBackPressed() {
		// nothing to do
	}
	
	private class FetchListsTask extends AsyncTask<Void, Void, java.util.List<List>> {
		@Override
		protected java.util.List<List> doInBackground(Void... params) {
			return fetchLists(params);
		}

		@Override
		protected void onPostExecute(java.util.List<List> result) {
			showLists(result);
		}

		protected java.util.List<List> fetchLists(Void... params) {
			// fetch Lists from DB
			java.util.List<List> lists = null;
			try {
				// The database is opened before reading; any exception yields a null result, which
				// showLists accepts.
				store.open();
				lists = store.getAllLists();
			} catch (Exception e) {
				lists = null;
				e.printStackTrace();
			}
			
			return lists;
		}

		protected void showLists(java.util.List<List> lists) {
			super.onPostExecute(lists);
			if (activity != null) {
				// On the first load the adapter is built from the result and installed; later
				// loads store the new list and let reloadData point the adapter at it.
				if (UserListsPage.this.lists == null) {
					UserListsPage.this.lists = lists;
					((gr.quavevan.android.AthensBook.lists.LBActivity)activity).setListAdapter(
							UserListsPage.this.createAdapter(activity));
				} else {
					UserListsPage.this.lists = lists;
					UserListsPage.this.adapter.reloadData();
				}
			}

			// Runs even when the activity is null, so the progress view is always dismissed once a
			// load ends.
			UserListsPage.this.refreshing = false;
			UserListsPage.this.switcher.setDisplayedChild(1);
		}
	}
	
	/**
	 * Rows map by index to items, which reloadData and addList replace wholesale, while removeList
	 * and renameList edit it in place.
	 */
	public class UserListsAdapter extends RecyclerView.Adapter {
		public class UserListViewHolder extends RecyclerView.ViewHolder {
			protected View cell;
			protected TextView nameLabel;
			protected TextView contentsLabel;
			protected TextView dateLabel;
			protected ImageView publishedBadge;
			protected ImageButton optionsButton;
			
			public UserListViewHolder(View itemView) {
				super(itemView);
				this.cell = itemView.findViewById(R.id.UserListsCell);
				this.nameLabel = (TextView)itemView.findViewById(R.id.NameLbl);
				this.contentsLabel = (TextView)itemView.findViewById(R.id.ContentsLbl);
				this.dateLabel = (TextView)itemView.findViewById(R.id.DateCreatedLbl);
				this.publishedBadge = (ImageView)itemView.findViewById(R.id.PublishedBadge);
				this.optionsButton = (ImageButton)itemView.findViewById(R.id.OptionsButton);
			}
		}
		
		Context context;
		java.util.List<List> items;
		
		public UserListsAdapter(Context context, java.util.List<List> lists) {
			this.context = context;
			this.items = lists;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return this.createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			this.bindHolder((UserListViewHolder) holder, position);
		}
		
		/**
		 * Picks up the list that showLists just stored on the page and redraws every row.
		 */
		public void reloadData() {
			// reload data in the ArrayList
			this.items = UserListsPage.this.lists;
			// refresh the GUI
			this.notifyDataSetChanged();
		}
		
		public void addList(String name, String id) {
			// add the record to the underlying DB
			List newList = new List(id, name, 1, 0, null, System.currentTimeMillis());
			// A negative row id means the insert failed, and the adapter is left unchanged.
			long rowId = UserListsPage.this.store.insertList(newList);
			if (rowId >= 0) {
				// reload the lists from the DB
				this.items = UserListsPage.this.store.getAllLists();
				
				int theIndex = this.indexOfList(id);
				if (theIndex >= 0) {
					this.notifyItemInserted(theIndex);
					// Rows after the insertion are rebound because bindHolder captures each row's
					// position in its listeners.
					this.notifyItemRangeChanged(theIndex, this.getItemCount());
				}
			}
		}
		
		public void removeList(String listId, int index) {
			// The row is removed only if the database reports at least one deleted row; index must
			// be the position of listId.
			if (UserListsPage.this.store.deleteList(listId) > 0) {
				// also remove the row from the underlying list
				this.items.remove(index);
				this.notifyItemRemoved(index);
				// Later rows shift up by one and are rebound so their captured positions stay
				// correct.
				this.notifyItemRangeChanged(index, this.getItemCount());
			}
		}
		
		public void renameList(String listId, String newName, int index) {
			if (UserListsPage.this.store.renameList(listId, newName) > 0) {
				// Updates the in-memory item directly instead of re-reading the database.
				this.items.get(index).setName(newName);
				this.notifyItemChanged(index);
			}
		}
		
		/**
		 * index is the adapter row. A database result of 0 still updates the row, whereas rename and
		 * delete need more than 0.
		 */
		public void updateList(String listId, int publicFlag, String publishedUrl, int index) {
			if (UserListsPage.this.store.updatePublished(listId, publicFlag, publishedUrl) >= 0) {
				// The row takes the id too, which publishing may have just reassigned.
				this.items.get(index).setListId(listId);
				this.items.get(index).setPublicFlag(publicFlag);
				this.items.get(index).setPublishedUrl(publishedUrl);
				this.notifyItemChanged(index);
			}
		}

		public UserListViewHolder createHolder(ViewGroup parent, int viewType) {
			final UserListViewHolder holder = new UserListViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cell_lists, parent, false));
			// Making the cell clickable and long-clickable lets the listeners attached in
			// bindHolder receive events.
			holder.cell.setLongClickable(true);
			holder.cell.setClickable(true);
			holder.cell.setFocusable(true);
			return holder;
		}

		public void bindHolder(UserListViewHolder holder, final int position) {
			// A null entry leaves the holder showing whatever it was bound to before.
			final List item = items.get(position);
			if (item != null) {
				// set NameLbl
				if (holder.nameLabel != null && item.getName() != null) {
					String listName = item.getName();
					
					// translate title if needed
					if (listName.equals("My Favourites")) {
						listName = UserListsPage.this.activity.getString(R.string.favouriteslist_title);
						item.setName(listName);
					}
					
					holder.nameLabel.setText(listName);
				}

				// resolve business contents
				final int contentCount = UserListsPage.this.store.countBookmarks(item.getListId());
				
				// set ContentsLbl
				if (holder.contentsLabel != null) {
					// For example, 5 bookmarks use the plural format, 1 uses the singular, and 0
					// shows the empty message.
					if (contentCount >= 2 ) {
						holder.contentsLabel.setText(
								String.format(UserListsPage.this.activity.getString(R.string.userlistscontents), contentCount));
					} else if (contentCount == 1) {
						holder.contentsLabel.setText(
								String.format(UserListsPage.this.activity.getString(R.string.userlistscontents_one), contentCount));
					} else {
						holder.contentsLabel.setText(
								UserListsPage.this.activity.getString(R.string.userlistscontents_empty));
					}
				}
				
				// set the created date
				if (holder.dateLabel != null) {
					long timestamp = item.getTimestamp();
					// The created timestamp is in milliseconds and is formatted with the device's
					// default locale; a new formatter is made on each bind.
					SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
					String theDate = sdf.format(timestamp);
					holder.dateLabel.setText(theDate);
				}
				
				// show lock icon if list is public
				if (holder.publishedBadge != null) {
					// The open lock shows only when the list is public and has a published URL.
					// Any other combination shows the closed lock.
					if (item.getPublicFlag() == 1 && item.getPublishedUrl() != null) {
						holder.publishedBadge.setImageResource(R.drawable.ic_lock_open_grey600_24dp);
					} else {
						holder.publishedBadge.setImageResource(R.drawable.ic_lock_grey600_24dp);
					}
				}

				// add an onClickListener to show options dialog
				if (holder.optionsButton != null) {
					Drawable buttonBackground = UserListsPage.this.activity.getResources().getDrawable(R.drawable.userlist_cellsettings_magenta);
			        UiUtils.setBackgroundCompat(holder.optionsButton, buttonBackground);
					// The listeners capture position, item and contentCount as they were at bind
					// time, which is why insert and remove rebind later rows.
					holder.optionsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AthensBookDialogs.showUserListOptionsDialog(UserListsPage.this.activity,
									UserListsAdapter.this, position, item, contentCount);
						}
					});
				}
				
				// add a long click listener to show options
				holder.cell.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AthensBookDialogs.showUserListOptionsDialog(UserListsPage.this.activity,
								UserListsAdapter.this, position, item, contentCount);
						// Returning true consumes the long press so the regular click listener
						// does not also fire.
						return true;
					}
				});
				
				// add a regular click listener to open the list
				holder.cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserListsAdapter.this.openList(item);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// A null list, for example after a failed first fetch, counts as zero rows.
			return items != null ? items.size() : 0;
		}
		
		private int indexOfList(String id) {
			// Returns -1 for a null or empty list or a null id; with duplicate ids the first match
			// wins.
			if (this.items == null || this.items.size() == 0 || id == null) return -1;
			for (int i=0; i<this.getItemCount(); i++) {
				if (this.items.get(i).getListId().equals(id)) {
					return i;
				}
			}
			
			return -1;
		}
		
		private void openList(List theList) {
			if (theList == null) return;

			// can deactivate self
			synchronized(((gr.quavevan.android.AthensBook.lists.LBActivity)UserListsPage.this.activity).isOpening) {
				if(((gr.quavevan.android.AthensBook.lists.LBActivity)UserListsPage.this.activity).isOpening) {
					return;
				}
				((gr.quavevan.android.AthensBook.lists.LBActivity)UserListsPage.this.activity).isOpening = true;
			}
			
			Intent intent = new Intent(UserListsPage.this.activity, gr.quavevan.android.AthensBook.lists.LBActivity.class);
			// The same LBActivity class is started in single-list mode, with the chosen list
			// passed as an extra.
			intent.putExtra("isListsActivity", false);
			intent.putExtra("theList", theList);

			UserListsPage.this.activity.startActivity(intent);
			// Called right after startActivity so the slide animation applies to this transition.
			UserListsPage.this.activity.overridePendingTransition(R.anim.slide_in_right_quick, R.anim.slide_out_left_quick);
		}
	}
	
	private class SyncStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 0, which matches neither branch and is ignored.
			int status = intent.getIntExtra("listSyncStatus", 0);
			if (status == 1) {
				// sync is in progress
				UserListsPage.this.showRefreshing();
			} else if (status == 2) {
				// reload the lists from the DB
				UserListsPage.this.loadLists();
			}
		}
	}
}
