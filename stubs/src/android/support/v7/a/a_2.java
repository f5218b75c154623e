// Stand-in for the Android support library's ActionBar under its ProGuard name (appcompat-v7, a): the same
// action bar as android.support.v7.app.ActionBar, over the framework's android.app.ActionBar.
package android.support.v7.a;

import android.support.v7.app.ActionBar;

public class a_2 extends ActionBar {

    a_2(android.app.ActionBar bar) {
        super(bar);
    }
}
