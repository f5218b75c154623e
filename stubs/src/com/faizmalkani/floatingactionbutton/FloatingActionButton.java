// Stand-in for the FloatingActionButton of Faiz Malkani's "Fabulous" library: a small working view, an image
// button drawn as a round button in the theme's accent colour with the image of its android:src on it.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(a.getColor(0, 0xFFE91E63));
        a.recycle();
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
        if (Build.VERSION.SDK_INT >= 21) setElevation(6 * getResources().getDisplayMetrics().density);
    }
}
