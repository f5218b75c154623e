// Stand-in for the Android support library's ActivityCompat under its ProGuard name (support-v4, a):
// a(Activity, Intent, Bundle) = startActivity with options, a(Activity, String[], int) = requestPermissions.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class a_2 {

    public static void a(Activity activity, Intent intent, Bundle options) {
        activity.startActivity(intent, options);
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
