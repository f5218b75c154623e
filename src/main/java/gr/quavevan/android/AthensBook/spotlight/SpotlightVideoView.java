/*
 * A VideoView that takes its measured size from setSize instead of the video. It removes any
 * poster background when playback starts. In landscape mode, showing its controls schedules them
 * to hide again, together with the navigation bar, after 3 seconds.
 */
package gr.quavevan.android.AthensBook.spotlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class SpotlightVideoView extends VideoView {
	/**
	 * getHandler returns null until the view is attached to a window, so setControlsVisibility
	 * fetches it again when it is still null.
	 */
	Handler handler = null;
    private int height = 0;
    private int width = 0;
    private boolean portraitMode = true;

	public SpotlightVideoView(Context context) {
		super(context);
		handler = getHandler();
	}

	public SpotlightVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		handler = getHandler();
	}

	public SpotlightVideoView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs. Until setSize is called the view measures 0 × 0.
		setMeasuredDimension(this.width, this.height);
	}
	
	@SuppressLint("NewApi")
	@Override
    public void start() {
		// Remove the preview screenshot
		if (getBackground() != null) {
			if (android.os.Build.VERSION.SDK_INT > 15) {
				setBackground(null);
			} else {
				setBackgroundDrawable(null);
			}
		}
		
		super.start();
	}
	
	/*
	 * Hides the controls in landscape mode, which also hides
	 * the system UI.
	 */
	Runnable hideControlsTask = new Runnable() {
		public void run() {
			// Hide visual controls also hides entire UI system
			setControlsVisibility(false, true);
		}
	};
	
	@SuppressLint("NewApi")
	public void setControlsVisibility(boolean visible, boolean updateSystemUi) {
		
		if (!portraitMode) {
			if (handler == null) {
				handler = getHandler();
			} else {
				handler.removeCallbacks(hideControlsTask);
			}
			if (visible && handler != null) {
				handler.postDelayed(hideControlsTask, 3000);
			}
			if (updateSystemUi) {
				setSystemUiVisibility((visible)?0:View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}
	
	public void setPortraitMode(boolean portraitMode) {
		this.portraitMode = portraitMode;
	}
	
}
