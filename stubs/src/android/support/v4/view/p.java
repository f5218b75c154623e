// Stand-in for the Android support library's MenuItemCompat under its ProGuard name (support-v4, p):
// a(MenuItem, int) = setShowAsAction, handed on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class p {

    public static void a(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
