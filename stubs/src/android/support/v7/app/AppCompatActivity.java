// Stand-in for the Android support library's AppCompatActivity (appcompat-v7): a working replacement over
// android.app.Activity (through the FragmentActivity stand-in) and its framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar actionBar;

    /** The activity's action bar, or null when its theme has none. */
    public ActionBar getSupportActionBar() {
        if (actionBar == null && getActionBar() != null) actionBar = new ActionBar(getActionBar());
        return actionBar;
    }
}
