// Stand-in for the Android support library's ActivityCompat (support-v4): hands on to the framework's runtime
// permission calls (API 23); before API 23 permissions are granted at install, so there is nothing to ask.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(permissions, requestCode);
    }
}
