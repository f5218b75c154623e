// Stand-in for the Android support library's ActivityOptionsCompat (support-v4, ProGuard name f): hands on to
// the framework's ActivityOptions. Static a(Activity, View, String) = makeSceneTransitionAnimation (API 21;
// no options before it), a() = toBundle().
package android.support.v4.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class f {

    private final ActivityOptions options;

    private f(ActivityOptions options) {
        this.options = options;
    }

    public static f a(Activity activity, View sharedElement, String sharedElementName) {
        return new f(Build.VERSION.SDK_INT >= 21
                ? ActivityOptions.makeSceneTransitionAnimation(activity, sharedElement, sharedElementName) : null);
    }

    public Bundle a() {
        return options != null ? options.toBundle() : null;
    }
}
