/*
 * Draws the divider drawable as a full-width line under each visible RecyclerView child, from the
 * list's left padding to its width minus the right padding.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    
    private Drawable divider;
    
    @SuppressWarnings("deprecation")
    public DividerItemDecoration(Context context, int resId) {
        // The drawable is loaded once here, then given new bounds and drawn again for every child
        // on each pass.
        divider = context.getResources().getDrawable(resId);
    }
    
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable.
            // Example: bottom 120, margin 8 and a 2-pixel drawable give a divider from 128 to 130.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
