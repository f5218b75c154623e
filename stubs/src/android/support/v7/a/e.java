// Stand-in for the Android support library's AppCompatActivity (appcompat-v7, ProGuard name e): a working
// replacement over android.app.Activity (through the FragmentActivity stand-in) and its framework action bar.
// h() = getSupportActionBar(); f() (from FragmentActivity) = getSupportFragmentManager().
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

public class e extends FragmentActivity {

    private a_2 actionBar;

    /** The activity's action bar, or null when its theme has none. */
    public a_2 h() {
        if (actionBar == null && getActionBar() != null) actionBar = new a_2(getActionBar());
        return actionBar;
    }

    public ActionBar getSupportActionBar() {
        return h();
    }
}
