/*
 * Scroll view that never takes touch events away from its children, yet feeds down and cancel
 * events to its own scroll handling and consumes every event that reaches its own onTouchEvent.
 */
package gr.quavevan.android.AthensBook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical {@code ScrollView} which consumes all
 * touch events it receives and doesn't let them through.
 *
 */
public class VerticalScrollView extends ScrollView {

	public VerticalScrollView(Context context) {
		super(context);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returning false leaves children receiving the gesture, while passing down and cancel to
	 * super.onTouchEvent keeps the view's own scroll state in step.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_DOWN:
				super.onTouchEvent(event);
				break;
		}
		return false;
	}
	
	/**
	 * Always returning true claims each event, so parents never receive it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		return true;
	}

}
