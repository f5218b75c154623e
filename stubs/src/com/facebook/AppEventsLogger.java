// Stand-in for the Facebook SDK 3.x AppEventsLogger (com.facebook.AppEventsLogger): a plain
// stand-in; activating the app records and sends nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
