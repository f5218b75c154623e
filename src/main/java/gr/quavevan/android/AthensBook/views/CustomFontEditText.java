package gr.quavevan.android.AthensBook.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import gr.quavevan.android.AthensBook.R;

/**
 * EditText which uses a custom font.
 * The font file name is read from the
 * first attribute of the styleable and
 * loaded from the assets' fonts folder.
 *
 */
public class CustomFontEditText extends EditText {
	private String fontName;
	
	public CustomFontEditText(Context context) {
		super(context);
	}
	
	/**
	 * Only the constructors that take attributes apply the font; the single-argument one keeps the
	 * default typeface.
	 */
	public CustomFontEditText (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.applyAttributes(attrs);
	}
	
	public CustomFontEditText (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.applyAttributes(attrs);
	}
	
	/**
	 * Applies custom attributes to this TextView (e.g. custom font name)
	 * @param attrs The AttributeSet fetched from the constructor.
	 */
	
	private void applyAttributes(AttributeSet attrs) {
		/*
		 * Smooth fonts
		 */
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontEllipsizeTextView);
		// If the attribute is absent, getString returns null and the asset path becomes
		// "fonts/null".
		this.fontName = typedArray.getString(0);
		Typeface font = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontName);
		this.setTypeface(font);
		typedArray.recycle();
	}

}
