/*
 * Lifecycle and menu hooks that LBActivity forwards to its presenter; attach is called once, in
 * onCreate, before the others.
 */
package gr.quavevan.android.AthensBook.lists;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public interface ListCallbacks {

    void attach(Activity activity, ListsDatabase repository);
    void populateMenu(Menu menu);
    void handleMenuItem(MenuItem item);
    void onPause();
    void onResume();
    void onDestroy();
    void onBackPressed();
}
