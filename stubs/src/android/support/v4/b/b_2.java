// Stand-in for the Android support library's ContextCompat under its ProGuard name (support-v4, package b,
// class b): a(Context, String) = checkSelfPermission.
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class b_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
