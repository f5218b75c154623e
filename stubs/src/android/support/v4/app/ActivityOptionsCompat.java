// Stand-in for the Android support library's ActivityOptionsCompat (support-v4): hands on to the framework's
// ActivityOptions; makeSceneTransitionAnimation gives no options before API 21.
package android.support.v4.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class ActivityOptionsCompat {

    private final ActivityOptions options;

    private ActivityOptionsCompat(ActivityOptions options) {
        this.options = options;
    }

    public static ActivityOptionsCompat makeSceneTransitionAnimation(Activity activity, View sharedElement,
            String sharedElementName) {
        return new ActivityOptionsCompat(Build.VERSION.SDK_INT >= 21
                ? ActivityOptions.makeSceneTransitionAnimation(activity, sharedElement, sharedElementName) : null);
    }

    public Bundle toBundle() {
        return options != null ? options.toBundle() : null;
    }
}
