// Stand-in for the Android support library's LinearLayoutManager (recyclerview-v7): chosen by the callers for
// a vertical list, which is the layout the RecyclerView stand-in draws.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
