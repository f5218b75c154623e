// Stand-in for the Android support library's ActionBar (appcompat-v7): hands on to the framework's
// android.app.ActionBar of the activity. The code calls it by its public name with ProGuard method names:
// a(CharSequence) = setTitle, b(int) = setTitle(int), a(int) = setIcon, a(View) = setCustomView,
// a(Drawable) = setBackgroundDrawable, a/b/c/d(boolean) = setDisplayShowHomeEnabled / setDisplayHomeAsUpEnabled /
// setDisplayShowTitleEnabled / setDisplayShowCustomEnabled, b() = show, c() = hide.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

    private final android.app.ActionBar bar;

    protected ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setCustomView(View view) {
        bar.setCustomView(view);
    }

    public void a(View view) {
        bar.setCustomView(view);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    public void b(int titleRes) {
        bar.setTitle(titleRes);
    }

    public void a(int iconRes) {
        bar.setIcon(iconRes);
    }

    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public void a(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void b(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void c(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void d(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void b() {
        bar.show();
    }

    public void c() {
        bar.hide();
    }
}
