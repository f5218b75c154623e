/*
 * Screen that shows either all of the user's bookmark lists or the contents of one list, chosen by
 * an intent extra. It hands lifecycle, back and menu events to a ListCallbacks presenter. The
 * presenter builds the screen in attach and then calls back into setActionBarTitle, getPoiList,
 * setupLayoutManager and setListAdapter. Without a session id the activity finishes before any
 * presenter exists.
 */
package gr.quavevan.android.AthensBook.lists;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.geoads.GAView;

import java.util.ArrayList;

public class LBActivity extends AppCompatActivity  implements StartupListener{

    /**
     * Read from the intent in onCreate. The default, true, picks the lists overview presenter.
     */
    private boolean isListMode = true;

    private List list;
    /**
     * ListController reads and sets this flag so only one navigation starts at a time, and clears
     * it in its onResume.
     */
    public Boolean isOpening = false;
    /**
     * Stays 0 until the first onPause, so the first onResume skips the idle check.
     */
    private long pausedAt;
    private ListsDatabase repository;
    private ListCallbacks presenter;
    private RecyclerView poiList;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returning here leaves presenter null, which is why every later callback checks it.
        if (NetworkManager.getInstance(this).getSessionId() == null){
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.bookmark_list);
        }

        Intent intent = getIntent();
        this.isListMode = intent.getBooleanExtra("isListsActivity", true);
        if (this.isListMode)
            this.presenter = new UserListsPage();
        else {
            // Only this mode reads the parcelled List, rebuilt through List's Parcelable
            // constructor.
            this.list = intent.getParcelableExtra("theList");
            presenter = new ListController(this.list);
        }

        this.repository = ListsDatabase.getInstance(this);
        // ListController.attach sets the content view, so the geoadsView lookup below has to come
        // after this call.
        this.presenter.attach(this, this.repository);

        GAView webView = (GAView) findViewById(R.id.geoadsView);

        ArrayList<String> poiTypes = new ArrayList<>();
        poiTypes.add("678");
        webView.setPoiType(poiTypes);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (this.presenter != null)
            this.presenter.onDestroy();
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if (this.presenter != null)
            this.presenter.onBackPressed();
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Recorded so onResume can measure how long the screen was away.
        this.pausedAt = System.currentTimeMillis();

        if (this.presenter != null)
            this.presenter.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        long now = System.currentTimeMillis();
        long diff = now - this.pausedAt;
        // Registers for startup events only after more than 10 minutes (600,000 ms) away. An
        // 11-minute pause gives diff 660,000 and registers, while a 9-minute pause does not.
        if ((this.pausedAt > 0) && (diff > 10*1000*60))
            NetworkManager.getInstance(this).registerCallback(this);

        if (this.presenter != null)
            this.presenter.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        if (this.presenter != null)
            this.presenter.populateMenu(menu);

        // Returning true shows the menu whatever the presenter added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        if (this.presenter != null)
            this.presenter.handleMenuItem(item);

        // Reports every item as handled, including ones the presenter does not act on.
        return true;
    }


    @Override
    public void onStartupEvent(String key, Object result) {

    }


    public void setActionBarTitle(String title, boolean showHomeAsUp){

        // A null title leaves the action bar unchanged, its colour included.
        if (title!=null){

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(title);
            actionBar.setDisplayShowTitleEnabled(true);
            if (showHomeAsUp)
                actionBar.setDisplayHomeAsUpEnabled(true);

            // The same tint colours both the action bar and the status bar.
            int tintColor = getResources().getColor(R.color.listsMagenta1);
            actionBar.setBackgroundDrawable(new ColorDrawable(tintColor));

            UiUtils.setStatusBarColor(getWindow(), tintColor, true);
        }
    }

    public RecyclerView getPoiList(){

        // Looked up once and cached. The view has to exist in the layout the presenter set.
        if (this.poiList == null)
            this.poiList = (RecyclerView) findViewById(R.id.thePoiList);

        return this.poiList;
    }


    public <T extends RecyclerView.Adapter> void setListAdapter(T adapter){

        getPoiList().setAdapter(adapter);
        getPoiList().setHasFixedSize(true);
        getPoiList().setItemAnimator(new DefaultItemAnimator());
    }

    public void setupLayoutManager(){

        // Vertical and not reversed, so the first item is at the top.
        getPoiList().setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }


}
