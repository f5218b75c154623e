package gr.quavevan.android.AthensBook.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.R;

/**
 * TextView which uses a custom font, read like CustomFontEditText's from the first attribute of
 * the styleable and loaded from the assets' fonts folder. Long text is ellipsized at the end.
 */
public class CustomFontEllipsizeTextView extends TextView {

	public CustomFontEllipsizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		setEllipsize(android.text.TextUtils.TruncateAt.END);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontEllipsizeTextView);
		String fontName = typedArray.getString(0);
		if (fontName != null) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
		}
		typedArray.recycle();
	}
}
