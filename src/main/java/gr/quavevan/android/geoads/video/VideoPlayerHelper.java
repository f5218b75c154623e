/*
 * Plays a video URL full screen inside the Activity passed as the Context. playVideo forces
 * landscape, finds the video view, the controls container and the progress bar by id, and sizes
 * the view to the largest 16:9 area that fits the display. It then attaches a MediaController
 * subclass and the player listeners before setting the URI. Playback starts in onPrepared, and
 * completion, an error or the Back key all finish the Activity. The listeners read fields that
 * playVideo sets, so it must run first.
 */
package gr.quavevan.android.geoads.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import gr.quavevan.android.geoads.R;

import java.lang.reflect.Method;

public class VideoPlayerHelper {
	
	private String videoUrl;
	private Context context;
	/**
	 * Each listener is a single instance shared by every playVideo call on this helper.
	 */
	final PreparedListener preparedListener = new PreparedListener();
	final CompletionListener completionListener = new CompletionListener();
	final ErrorListener errorListener = new ErrorListener();
	private GAVideoView videoView;
	private ProgressBar progressBar;
	private LinearLayout controlsLayout;
	private int sdkVersion;
	private Point screenSize;
	private MediaController mediaController;
	
	
	@SuppressLint("NewApi")
	public void playVideo(Context context, String videoUrl){
		this.context = context;
		this.videoUrl = videoUrl;
		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		sdkVersion = Build.VERSION.SDK_INT;
		videoView = (GAVideoView)((Activity) context).findViewById(R.id.videoView);
		controlsLayout = (LinearLayout)((Activity) context).findViewById(R.id.videoViewLL);
		// controlsLayout must already be found here, and getVideoSize needs context, so this order
		// matters.
		fitLayoutToParent();
		applyVideoSize(getVideoSize());
		
		
		if (sdkVersion>=11) { 
			videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
		          @Override
		          public void onSystemUiVisibilityChange(int visibility) {
		               // A value equal to SYSTEM_UI_FLAG_VISIBLE means the navigation bar came
		               // back, typically after a touch, so the controller is shown with it.
		               // mediaController is assigned by attachController below, before any change
		               // can be reported.
		               if(visibility==View.SYSTEM_UI_FLAG_VISIBLE && !mediaController.isShowing()) mediaController.show();
		          }
		     });
		}
		
		attachController(videoView);
		
	    videoView.setOnPreparedListener(preparedListener);
	    videoView.setOnCompletionListener(completionListener);
	    videoView.setOnErrorListener(errorListener);
	    // VideoView.setOnInfoListener exists only from API 17, so older devices get no buffering
	    // indicator.
	    if(sdkVersion>16) videoView.setOnInfoListener(new InfoListener());
	    progressBar = (ProgressBar)((Activity) context).findViewById(R.id.videoProgressBar);
	    progressBar.setVisibility(View.VISIBLE);
	    
		// Preparation runs asynchronously; the progress bar stays visible until onPrepared hides
		// it.
		videoView.setVideoURI(Uri.parse(videoUrl));
	    videoView.requestFocus();
	}

	// Fits a 16:9 area into the screen size.
	private Point getVideoSize() {
		// The display size is cached after the first call and reused by later calls on this
		// helper.
		if(screenSize==null) screenSize = getDisplaySize();
		Point newSize = new Point(screenSize);
		float ratio = 9f/16f;
		
		// Worked examples: 1280x800 gives maxHeight 720, so y is cut to 720; 2340x1080 gives
		// maxHeight 1316, so x becomes (int)(1080*16/9) = 1920; 1920x1080 is left unchanged.
		int maxHeight = (int) (newSize.x*ratio);
		
		if(newSize.y > maxHeight){
			newSize.y = maxHeight;
		}else if(newSize.y < maxHeight){
			newSize.x = (int)(newSize.y*(16f/9f));
		}
		
		return newSize;
	}
	
	@SuppressLint("NewApi")
	private Point getDisplaySize() {
		Method getRawWidth = null;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
        Point size = new Point();
        // getRealSize includes system decorations such as the navigation bar, which the
        // hide-navigation flag removes.
        if(sdkVersion >= 17){
            display.getRealSize(size);
        } else if(sdkVersion >= 13) {
            Method getRawHeight = null;
            // On API 13 to 16 the raw size comes through reflection; if a lookup or invoke fails,
            // the exception is printed and the affected coordinates stay 0.
            try {
                getRawHeight = Display.class.getMethod("getRawHeight");
                getRawWidth = Display.class.getMethod("getRawWidth");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                size.x = (Integer) getRawWidth.invoke(display);
                size.y = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
	}
	
	private void applyVideoSize(Point newSize) {
		videoView.setVideoSize(newSize.x, newSize.y);
		// Sets the surface buffer to the same size that onMeasure reports.
		videoView.getHolder().setFixedSize(newSize.x,newSize.y);
	}

	private void attachController(VideoView videoView) {
		mediaController = new PlayerController((Activity) context);
		mediaController.setAnchorView(controlsLayout);
	    mediaController.setMediaPlayer(videoView);
	    videoView.setMediaController(mediaController);
	}

	private class PlayerController extends MediaController{

		public PlayerController(Context context) {
			super(context);
		}
		
		@Override
		public void hide() {
			super.hide();
			// Also hides the navigation bar and cancels any pending hide each time the controller
			// hides.
			videoView.showControls(false, true);
		}
		@Override
	    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
	        int keyCode = keyEvent.getKeyCode();
	        // Back finishes the Activity, and the event is still passed on to MediaController.
	        if(keyCode==KeyEvent.KEYCODE_BACK){
	        	((Activity)getContext()).finish();
	        }
	        return super.dispatchKeyEvent(keyEvent);
	    }
	}

	private void fitLayoutToParent() {
		// The cast requires the controls container to sit in a FrameLayout.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)controlsLayout.getLayoutParams();
		layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height  = FrameLayout.LayoutParams.MATCH_PARENT;
		controlsLayout.setLayoutParams(layoutParams);
	}
	
	private class PreparedListener implements MediaPlayer.OnPreparedListener{

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onPrepared(MediaPlayer mp) {
			progressBar.setVisibility(View.INVISIBLE);
			if(sdkVersion>15) {
			    videoView.setBackground(null);
			}else{
				videoView.setBackgroundDrawable(null);
			}
			// Starting through the MediaPlayer bypasses GAVideoView.start, which is why the
			// background is removed here as well.
			mp.start();
		}
		
	}
	
	private class CompletionListener implements MediaPlayer.OnCompletionListener{

		@Override
		public void onCompletion(MediaPlayer mp) {
			((Activity) context).finish();
		}
		
	}
	
	private class ErrorListener implements MediaPlayer.OnErrorListener{

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// isPlaying can throw when the player is in an error state, so any exception is
			// ignored.
			try{
				if(mp.isPlaying()) mp.pause();
			}catch (Exception e) {

			}
			String msg = context.getResources().getString(R.string.gavideoErrorMsg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			((Activity) context).finish();
			// Returning true reports the error as handled, so VideoView shows no dialog of its own
			// and the completion listener is not called.
			return true;
		}
		
	}
	
	private class InfoListener implements MediaPlayer.OnInfoListener{

		@Override
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	        boolean handled = true;
	        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
	            progressBar.setVisibility(View.VISIBLE);
	        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
	            progressBar.setVisibility (View.INVISIBLE);
	        }
	        else {
	            // Any other info code is reported as unhandled.
	            handled = false;
	        }
	        return handled;
	    }
		
	}
}
