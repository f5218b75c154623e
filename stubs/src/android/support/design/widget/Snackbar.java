// Stand-in for the Android support library's Snackbar (design): a working message bar over the framework.
// make puts the bar at the bottom of the content FrameLayout holding the view; show makes it appear there
// until its duration has passed.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final FrameLayout parent;
    private final TextView bar;
    private final int duration;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        float density = parent.getResources().getDisplayMetrics().density;
        bar = new TextView(parent.getContext());
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setTextSize(14);
        bar.setBackgroundColor(0xFF323232);
        bar.setPadding((int) (24 * density), (int) (14 * density), (int) (24 * density), (int) (14 * density));
    }

    /**
     * Unlike the library, CoordinatorLayout gets no preference, and with no FrameLayout ancestor
     * this throws NullPointerException instead of IllegalArgumentException.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        FrameLayout parent = null;
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v instanceof FrameLayout) {
                parent = (FrameLayout) v;
                if (((View) v).getId() == android.R.id.content) break;
            }
        }
        return new Snackbar(parent, text, duration);
    }

    /**
     * Unlike the library, bars show at once, unqueued and unanimated, so two can overlap.
     */
    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (duration != LENGTH_INDEFINITE) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(bar);
                }
            }, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }
}
