// Stand-in for the Android support library's FragmentActivity (support-v4, ProGuard name p): a working
// replacement over android.app.Activity, whose framework fragment manager holds the fragments.
// f() = getSupportFragmentManager().
package android.support.v4.app;

import android.app.Activity;

public class p extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public FragmentManager f() {
        return getSupportFragmentManager();
    }
}
