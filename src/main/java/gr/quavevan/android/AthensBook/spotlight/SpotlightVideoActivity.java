/*
 * Plays one spotlight item's video stream and shows the item's title, category, description and
 * date. The item comes as the "spotItem" parcel extra. Without a session id the activity finishes
 * at once. In portrait the player spans the screen width at a 16:9 height. On a switch to
 * landscape it hides the action bar and status bar, swaps in a controller that also hides the
 * navigation bar, and sizes the player to fit the rotated screen. The media listeners show a
 * progress bar while preparing or buffering, swap a poster image in and out around playback, and
 * turn errors into a dialog.
 */
package gr.quavevan.android.AthensBook.spotlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;

public class SpotlightVideoActivity extends AppCompatActivity {
	private LinearLayout videoContainer;
	private SpotlightVideoView videoView;
	private MediaController mediaController;
	private ProgressBar progressBar;
	private Point screenSize;
	private SpotlightItem spotlightItem;
	private Bitmap posterBitmap;

	/**
	 * Kept in fields so the same listener instances stay attached to the view.
	 */
	final PreparedListener preparedListener = new PreparedListener();
	final CompletionListener completionListener = new CompletionListener();
	final ErrorListener errorListener = new ErrorListener();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkManager networkManager = NetworkManager.getInstance(this);

		// Login; if we are not logged in return to previous activity
		if (networkManager.getSessionId() == null) {
			this.finish();
		} else {

			setContentView(R.layout.spotlightvideo);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.spotlighttitle);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			// get item from intent
			Intent intent = getIntent();
			// The layout setup below reads spotlightItem's fields directly, so a missing extra
			// fails here.
			spotlightItem = intent.getParcelableExtra("spotItem");

			TextView textView = (TextView) findViewById(
					R.id.spotlightDetailsName);
			textView.setText(spotlightItem.title);

			textView = (TextView) findViewById(
					R.id.spotlightDetailsCategory);
			textView.setText(spotlightItem.context);

			textView = (TextView) findViewById(
					R.id.spotlightDetailsDescription);
			textView.setText(spotlightItem.description);

			textView = (TextView) findViewById(
					R.id.spotlightDetailsDate);
			textView.setText(spotlightItem.getDate());

			videoView = (SpotlightVideoView) findViewById(R.id.videoView);
			videoContainer = (LinearLayout) findViewById(R.id.videoViewLL);

			// Get screen size
			screenSize = UiUtils.getScreenSize(this.getWindowManager());

			// Set video size. Assume portrait orientation
			setVideoSize(computeVideoSize(true));
			
			attachMediaController(videoView, true);
			
			videoView.setOnPreparedListener(preparedListener);
			videoView.setOnCompletionListener(completionListener);
			videoView.setOnErrorListener(errorListener);
			
	        // API levels above 16 report buffering start and end, which InfoListener uses to
	        // toggle the progress bar.
	        if ( android.os.Build.VERSION.SDK_INT > 16 ) { //Jelly Bean
	        	//Enable buffering notification
	        	videoView.setOnInfoListener(new InfoListener());
	        }
			
			// Load spotlight video poster (it's stored in asset cache)
			// Reads only the memory and disk caches, never the network. A null result leaves the
			// view without a poster.
			posterBitmap = networkManager.getSpotlightImages().getBitmap(spotlightItem.thumbUrl);
			setPosterBackground(posterBitmap);
			
			progressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
			// Stays visible until PreparedListener hides it.
			progressBar.setVisibility(View.VISIBLE);

			// Setting the URI starts preparation, which ends in PreparedListener starting
			// playback.
			videoView.setVideoURI(Uri.parse(spotlightItem.streamMpeg4));

			// Request focus at video view
			videoView.requestFocus();
		}
	}
	
	/**
	 * Adds a single share item that has no id of its own. onOptionsItemSelected sends it to the
	 * default branch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Add action buttons
        MenuItem shareItem = menu.add(
        		R.string.sharecontent_choosertitle_video);
		shareItem.setIcon(R.drawable.ic_share_white_24dp);
		MenuItemCompat.setShowAsAction(shareItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// Exit activity with transition
        		exitWithTransition();
        		break;
        	default:
        		if (spotlightItem != null) {
	        		// Sharing needs both a title and a share URL, otherwise the tap does nothing.
	        		if (spotlightItem.title != null && spotlightItem.shareUrl != null) {
		        		String shareTitle = this.getString(
		        				R.string.sharecontent_choosertitle_video);
		        		String shareText = String.format(
		        				this.getString(R.string.
		        						sharecontent_sharedvideotext),
		        						spotlightItem.title, spotlightItem.shareUrl);
		            	AthensBookDialogs.shareText(
		            			this, shareTitle, shareText);
	        		}
        		}
        	break;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Point newSize;
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	// Hide Action Bar
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			// Hide Status Bar
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Enable entire UI hiding system
			if (Build.VERSION.SDK_INT >= 11) {
				// Turning portrait mode off enables the view's timed auto-hide of controls.
				videoView.setPortraitMode(false);
				// A new controller is built on each switch. The landscape one also hides the
				// navigation bar whenever it hides.
				attachMediaController(videoView, false);
				videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				// When the navigation bar comes back (visibility 0), the controller is shown with
				// it.
				videoView.setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener(){
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Check if we no longer see the nav bar.
						if (visibility == 0
								&& !mediaController.isShowing()) {
							mediaController.show();
						}
					}
				
				});
			}
			
			// Set video container view to full screen size
			setContainerWrapped(false);
	    	
			// Compute player size
	    	newSize = computeVideoSize(false);
	    	setVideoSize(newSize);
	    	
	    } else {
	    	// Show Status Bar
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Restore the entire UI hiding system
			if (Build.VERSION.SDK_INT >= 11) {
				// Portrait mode disables auto-hide, and the listener is removed so the nav bar no
				// longer pops up the controller.
				videoView.setPortraitMode(true);
				attachMediaController(videoView, true);
		    	videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		    	videoView.setOnSystemUiVisibilityChangeListener(null);
			}
			
			// Wrap video container view
			setContainerWrapped(true);
			
			// Compute player size
	    	newSize = computeVideoSize(true);
			setVideoSize(newSize);
			
			// Show Action Bar
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
	    }
	}
	
	/**
	 * Sizes the player for a 16:9 picture. Portrait uses the full width with height = width ×
	 * 0.5625. Landscape treats the stored size as portrait, fits 16:9 within it, then swaps the
	 * axes. Examples with stored sizes and a derived value temp = y × 0.5625: (1080,1920) gives
	 * temp 1080, no change, and swaps to 1920 × 1080. (1200,1920) gives temp 1080, so x becomes
	 * 1080 and swaps to 1920 × 1080. (1000,1920) gives temp 1080, so y becomes 1777 and swaps to
	 * 1777 × 1000.
	 */
	private Point computeVideoSize(boolean portrait) {
	    if (screenSize == null) {
	    	// Get screen size
	    	screenSize = UiUtils.getScreenSize(this.getWindowManager());
	    }
		Point playerSize = new Point(screenSize);
		int temp;
		if (portrait) { // Mobile devices tilted at portrait mode
			playerSize.y = (int) (playerSize.x * 0.5625f);
		} else { // Devices tilted at landscape mode
			// Compute player scale in relation to width
			temp = (int) (playerSize.y * 0.5625f);
			if (playerSize.x > temp) {
				// Height is not reached
				playerSize.x = temp;
			} else if (playerSize.x < temp) {
				// Too much height
				playerSize.y = (int) (playerSize.x * 1.777777778f);
			}
			// Swap width/height and height/width
			temp = playerSize.y;
			playerSize.y = playerSize.x;
			playerSize.x = temp;
		}
		return playerSize;
	}

	/**
	 * setSize fixes what the view measures to, and setFixedSize sizes the drawing surface's buffer
	 * to match.
	 */
	private void setVideoSize(Point videoSize) {
    	videoView.setSize(videoSize.x, videoSize.y);
    	videoView.getHolder().setFixedSize(videoSize.x, videoSize.y);
	}
	
	/**
	 * Replaces the controller kept in the field, which the nav-bar listener reads. The container
	 * is the anchor, so the controls line up with the player area.
	 */
	private void attachMediaController(VideoView videoView, boolean portrait) {
		if (portrait) {
			mediaController = new PortraitMediaController(this);
		} else {
			mediaController = new LandscapeMediaController(this);
		}
		mediaController.setAnchorView(videoContainer);
		mediaController.setMediaPlayer(videoView);
		videoView.setMediaController(mediaController);
	}
	
	/**
	 * API levels above 15 use setBackground, older ones the deprecated setter. A null poster
	 * leaves the background unchanged.
	 */
	private void setPosterBackground(Bitmap posterBitmap) {
		if (posterBitmap != null) {
			if (android.os.Build.VERSION.SDK_INT > 15) {
				videoView.setBackground(new BitmapDrawable(
						getResources(), posterBitmap));
			} else {
				videoView.setBackgroundDrawable(new BitmapDrawable(
						getResources(), posterBitmap));
			}
		}
	}
	
	/**
	 * The cast requires the container's parent to be a RelativeLayout.
	 */
	private void setContainerWrapped(boolean wrap) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
				videoContainer.getLayoutParams();
		if (wrap) {
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else {
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		videoContainer.setLayoutParams(params);
	}
	
	/**
	 * Replaces the default exit animation with quick slides.
	 */
	private void exitWithTransition() {
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_left_quick,
				R.anim.slide_out_right_quick);
	}

	/**
	 * Picks the message from the extra code. Returning true marks the error as handled, so
	 * MediaPlayer does not also call the completion listener.
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			String errorMessage;
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				errorMessage = SpotlightVideoActivity.this.getResources().
					getString(R.string.spotlightNetworkErrorMsg);
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				errorMessage = SpotlightVideoActivity.this.getResources().
					getString(R.string.spotlightBadMediaErrorMsg);
				break;
			default:
				errorMessage = "Unknown playback error";
			}
			AthensBookDialogs.showMessageDialog(
					SpotlightVideoActivity.this, errorMessage,
					SpotlightVideoActivity.this.getResources().
					getString(R.string.dialog_Ok));
			// The player may be in a state where these calls throw. Such exceptions are ignored.
			try {
				if (mp.isPlaying()) {
					mp.pause();
				}
			} catch (Exception ex) {}
			return true;
		}
	}
	
	/**
	 * Hiding also hides the nav bar. Back finishes with no transition. Every key event is reported
	 * as handled.
	 */
	private class LandscapeMediaController extends MediaController {
		public LandscapeMediaController(Context context) {
			super(context);
		}
		
		@Override
		public void hide() {
			super.hide();
			
			// Also hide the system UI
			videoView.setControlsVisibility(false, true);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				SpotlightVideoActivity.this.finish();
			}
			return true;
		}
	}
	
	/**
	 * Back leaves with the slide transition. Every key event is reported as handled.
	 */
	private class PortraitMediaController extends MediaController {
		public PortraitMediaController(Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				SpotlightVideoActivity.this.exitWithTransition();
			}
			return true;
		}
	}
	
	/**
	 * Hides the progress bar, removes the poster so the video shows, and starts playback.
	 */
	private class PreparedListener implements MediaPlayer.OnPreparedListener {
		@SuppressLint("NewApi")
		@Override
		public void onPrepared(MediaPlayer player) {
			
			progressBar.setVisibility(View.INVISIBLE);
			
			// Remove the preview screenshot
			if (android.os.Build.VERSION.SDK_INT > 15) {
				videoView.setBackground(null);
			} else {
				videoView.setBackgroundDrawable(null);
			}
			
			// Start playing video
			player.start();
		}
	}
	
	/**
	 * Puts the poster back and rewinds, so a replay starts from the beginning.
	 */
	private class CompletionListener implements
					MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer player) {
			setPosterBackground(posterBitmap);
			try {
				player.seekTo(0);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Returns true only for the two buffering events it handles.
	 */
	private class InfoListener implements MediaPlayer.OnInfoListener {
		 
		 @Override
		 public boolean onInfo(MediaPlayer mp, int what, int extra) {
			boolean actionDone = false;
		 	if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
		 		SpotlightVideoActivity.this.progressBar.setVisibility(
		 				View.VISIBLE);
				actionDone = true;
		 	} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
		 		SpotlightVideoActivity.this.progressBar.setVisibility(
		 				View.INVISIBLE);
				actionDone = true;
		 	}
			return actionDone;
		 }
	}

}
