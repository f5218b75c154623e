package gr.quavevan.android.AthensBook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * {@code TextView} which notifies a listener
 * after each {@code onLayout}.
 *
 */
public class CustomLayoutedTextView extends TextView {

	private OnLayoutListener layoutListener;
	
	public CustomLayoutedTextView(Context context) {
		super(context);
	}
	
	public CustomLayoutedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomLayoutedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Adds a listener to the onLayout event.
	 * @param listener
	 */
	
	public void setOnLayoutListener(OnLayoutListener listener) {
		// Only one listener is kept; a new one replaces the old, and null removes it.
		this.layoutListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The listener runs after the superclass has laid out the view, so bounds and text layout
		// are final, on every pass even when changed is false.
		super.onLayout(changed, left, top, right, bottom);
		if(this.layoutListener != null) {
			/* Execute listener's callback */
			layoutListener.onLaidOut(this);
		}
	}
	
	/*
	 * Callback for onLayout event
	 * 
	 */
	
	public interface OnLayoutListener {
		/**
		 * Callback for onLayout event.
		 * Triggered after view is rearranged (e.g. onLayout is fired).
		 * @param v The view that was laid out.
		 */
		public void onLaidOut(TextView v);
	}

}
