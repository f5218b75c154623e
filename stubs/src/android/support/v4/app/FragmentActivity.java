// Stand-in for the Android support library's FragmentActivity (support-v4): a working replacement over
// android.app.Activity, whose framework fragment manager holds the fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
