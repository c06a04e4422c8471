/*
 * Plays a video full screen from a URL string passed in the intent. The URL is first resolved
 * through HttpRedirectResolver using the WebView user agent. The resolver's callback either starts
 * playback on the UI thread or shows an error dialog that can only close the activity. mPosition
 * carries the playback position from onPause to onVerifiedResume, and the ad hooks pause and
 * resume the player. Back, completion and the error dialog all call saveWasBackgrounded before
 * finish.
 */
package com.renravel.zbi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.renravel.zbi.utilities.HttpRedirectResolver;
import com.renravel.zbi.utilities.ResourceUtility;

public class VideoActivity extends AdActivity {

    private static final String TAG = VideoActivity.class.getSimpleName();
    
    /**
     * Read with getStringExtra and passed straight to Uri.parse.
     */
    public static final String EXTRA_VIDEO_URL = VideoActivity.class.getName() + ".extraVideoUrl";
    
    private MediaController mController;
    /**
     * Playback position in milliseconds. It is saved in onPause and restored in onVerifiedResume,
     * and starts at 0.
     */
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPosition = 0;
        
        // hide status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);		// must be called before content set
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	setContentView(ResourceUtility.getLayoutByName(this, "com_renravel_zbi_video"));
    	
    	final VideoView video = (VideoView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer"));
    	
        // Tying the controller to the view lets it show play and seek controls over the video.
        // Tapping the layout brings them back after they hide.
        mController = new MediaController(this);
        mController.setAnchorView(video);
        mController.setMediaPlayer(video);
        video.setMediaController(mController);
        
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

        	@Override
        	public void onPrepared(MediaPlayer mp) {
        		onVideoPrepared();
        	}
        });
        
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        	@Override
        	public void onCompletion(MediaPlayer mp) {
        		onVideoComplete();
        	}
        });
        
        // The user agent is taken from a throwaway WebView, so the resolver's requests carry the
        // WebView's default user agent.
        HttpRedirectResolver resolver = new HttpRedirectResolver(
    			Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)), 
    			new WebView(this).getSettings().getUserAgentString());
        
        final Context activity = this;
        
        resolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener() {
			
			@Override
			public void onRedirect(final Uri uri) {
				// the callback may arrive off the UI thread
	        	
	        	VideoActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null URI means the redirect could not be resolved, so playback is
						// replaced by a dialog that only lets the user close the activity.
						if(uri != null) {
							final VideoView video = (VideoView)findViewById(ResourceUtility.getIdByName(activity, "com_renravel_zbi_videoPlayer"));
				        	video.setVideoURI(uri);
				            video.start();
			        	} else {
			        		createUnrecoverableErrorDialog("Could not play video", "Video Error").show();
			        	}
					}
	        		
	        	});
	        	
			}
		});
        
        // Playback starts only once onRedirect delivers a URI. onCreate itself never calls start.
        resolver.execute();

        RelativeLayout layout = (RelativeLayout)findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_video_layout"));
        layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mController != null) mController.show();
			}
        });
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	VideoView video = (VideoView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer"));
    	// getCurrentPosition returns milliseconds, which is the unit seekTo expects on resume.
    	mPosition = video.getCurrentPosition();
    }

    @Override
	public void onVerifiedResume() {
    	super.onVerifiedResume();
    	final VideoView video = (VideoView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer"));
    	try {
    		// On the first resume mPosition is 0, so this seeks to the start.
    		video.seekTo(mPosition);
    	} catch (IllegalStateException ise) {
    		// player is not in a seekable state
    	}
    }

    @Override
    public void onBackPressed() {
    	findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer")).setVisibility(View.INVISIBLE);

    	// Records the background state before finishing, as every exit path here does.
    	saveWasBackgrounded();

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // onBackPressed only exists from API 5 on, so on DONUT and below the back key-down is
        // consumed here and onKeyUp routes the release to onBackPressed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onResumeAds() {
		VideoView video = (VideoView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer"));
		video.resume();
	}

	@Override
	protected void onPauseAds() {
		VideoView video = (VideoView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoPlayer"));
		video.pause();
	}
	
	public void onVideoPrepared() {
		ViewGroup spinner = (ViewGroup)findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_videoSpinnerLayout"));
		// The spinner stays up until the player is prepared. GONE also removes it from the layout.
		spinner.setVisibility(View.GONE);
	}
	
	public void onVideoComplete() {
		// When the video ends, the activity closes through the same steps as back.
		saveWasBackgrounded();
		
		finish();
	}
	
	protected Dialog createUnrecoverableErrorDialog(String errorString, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Because the dialog cannot be cancelled, back and outside taps do not dismiss it. The OK
		// button is the normal way out, and the cancel listener runs only if cancel is called in
		// code.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(errorString);
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				saveWasBackgrounded();
				
				finish();
			}
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveWasBackgrounded();
				
				finish();
			}
		});
		
		return builder.create();
	}
}
