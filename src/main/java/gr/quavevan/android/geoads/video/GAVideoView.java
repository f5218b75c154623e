/*
 * A VideoView whose measured size is set from outside, which removes its background when playback
 * starts, and which auto-hides system navigation after its controls are shown. Calling
 * showControls(true, ...) schedules hideRunnable three seconds later, and that runnable calls
 * showControls(false, true), which cancels any pending hide and sets the hide-navigation flag.
 */
package gr.quavevan.android.geoads.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class GAVideoView extends VideoView {
			
			/**
			 * Fetched from getHandler() in the constructors and fetched again in showControls
			 * while it is still null, so scheduling only works once a handler is available.
			 */
			Handler handler = null;
			private int videoHeight = 0;
			private int videoWidth = 0;
			Runnable hideRunnable = new Runnable() {
	        	@Override
	        	public void run() {
	        		showControls(false, true);
	        	}
	        };
			public GAVideoView(Context context) {
			        super(context);
			        handler = getHandler(); 
			}
			
			public GAVideoView(Context context, AttributeSet attrs, int defStyle) {
			        super(context,attrs,defStyle);
			        handler = getHandler(); 
			}
			
			public GAVideoView(Context context, AttributeSet attrs) {
			        this(context,attrs,0);
			}
			
			/**
			 * Both values feed onMeasure directly; until this is called the view measures 0 by 0.
			 */
			public void setVideoSize(int width, int height){
				videoWidth = width;
				videoHeight = height;
			}
			
			// The view always takes the size given through setVideoSize.
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Both measure specs are ignored, so parent constraints have no effect on this
				// view's size.
				setMeasuredDimension(videoWidth, videoHeight);
			}
			
			// Removes any background before playback starts.
			@SuppressLint("NewApi")
			@Override
			public void start() {
				if(getBackground()!=null){
					// setBackground exists only from API 16; older releases use the deprecated
					// setBackgroundDrawable.
					if(android.os.Build.VERSION.SDK_INT>15){
						setBackground(null);
					}else{
						setBackgroundDrawable(null);
					}
				}
				super.start();
			}
			
		    @SuppressLint("NewApi")
			public void showControls(boolean shouldShow, boolean updateSystemUi){
		        // A null handler means nothing was posted yet, so it is only fetched; otherwise
		        // the pending hide is removed so that repeated calls restart the three-second
		        // timer rather than stack hides.
		        if (handler==null) {
		        	handler = getHandler();
		        }
		        else {
		        	handler.removeCallbacks(hideRunnable);
		        }
		    	if (shouldShow) {
		    		if (handler!=null) {
		    			handler.postDelayed(hideRunnable, 3000);
		    		}
		    	}
		    	// System UI flags change only when updateSystemUi is true; hideRunnable passes true, so
		    	// the navigation bar gets hidden.
		    	if (updateSystemUi) { 
		        	setSystemUiVisibility(shouldShow?View.SYSTEM_UI_FLAG_VISIBLE:View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		        }
		    }
}
