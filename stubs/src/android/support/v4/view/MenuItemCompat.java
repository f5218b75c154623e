// Stand-in for the Android support library's MenuItemCompat (support-v4): hands on to the framework's
// MenuItem.setShowAsAction.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
