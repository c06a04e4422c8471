/*
 * Shows the URI from the launching intent in a WebView with a chrome bar of back, close and z
 * buttons. onCreate sets any window flags first, then inflates the layout, shows or hides the
 * chrome, wires the buttons, may hand the WebView to the ZBi singleton, and locks the screen to
 * portrait. It then installs a WebPlayerWebViewClient and loads the page, wrapped by
 * ZBi.buildZBiRequest when injection is asked for. The page listener shares allowBrowsing and
 * webPlayer with the activity, and it hides the loading overlay when a page finishes or fails.
 */
package com.renravel.zbi.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.webplayer.WebPlayerWebViewClient;

public class MicrositeActivity extends AdActivity implements View.OnClickListener {
    private static final String TAG = MicrositeActivity.class.getSimpleName();
	
	/**
	 * Each key is prefixed with the class name so it cannot clash with extras used by other
	 * components.
	 */
	public static final String EXTRA_URI 				= MicrositeActivity.class.getName() + ".intentExtraUri";
	public static final String EXTRA_SHOW_CHROME		= MicrositeActivity.class.getName() + ".intentExtraShowChrome";
	public static final String EXTRA_FULLSCREEN			= MicrositeActivity.class.getName() + ".intentExtraFullscreen";
	public static final String EXTRA_ALLOW_BROWSING 	= MicrositeActivity.class.getName() + ".intentExtraAllowBrowsing";
	public static final String EXTRA_INJECT_ZBI			= MicrositeActivity.class.getName() + ".intentExtraInjectZBi";
	public static final String EXTRA_ORIENTATION_PROPERTIES = MicrositeActivity.class.getName() + ".intentExtraOrientationProperties";

	/**
	 * Holds the activity itself so the anonymous page listener can pass a Context to
	 * ResourceUtility, because inside the listener `this` is the listener.
	 */
	private Context thisCopy;
	private WebView targetWebView;

	private View backButton;
	private View nextButton;
	private View closeButton;
	private View zButton;

	private boolean allowBrowsing;

	private WebPlayerWebViewClient webPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned first, so thisCopy is already set when any listener callback runs.
    	thisCopy = this;

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been set.
        updateFullscreenPerIntent();

        // Runs before the layout is inflated, so the views are measured with the corrected
        // metrics.
        fixWonkyGalaxyTab7();

        Log.d(TAG, "Resource id for layout of microsite is: " + ResourceUtility.getLayoutByName(this, "com_renravel_zbi_microsite"));
        setContentView(ResourceUtility.getLayoutByName(this, "com_renravel_zbi_microsite"));

        // Has to come after setContentView, because before that the chrome layout lookup returns
        // null.
        updateChromePerIntent();
        
    	// create back buttons
        initializeButtons();

        targetWebView = (WebView)findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_micrositeWebview"));

        // If the extra is missing, browsing is allowed.
        allowBrowsing = getIntent().getBooleanExtra(EXTRA_ALLOW_BROWSING, true);

        if (getIntent().getBooleanExtra(EXTRA_INJECT_ZBI, true)) {
        	addZBi(targetWebView);
        }

        Log.d(TAG, "forced UI into portrait mode");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The listener field is set by its initializer when the object is built, so it is never
        // null by the time onCreate runs.
        webPlayer = new WebPlayerWebViewClient(targetWebView, listener);
        webPlayer.setAllowBrowsing(allowBrowsing);
        targetWebView.setWebViewClient(webPlayer);

    	Uri uri = (Uri)getIntent().getParcelableExtra(EXTRA_URI);
        // If the extra is missing, this check counts as false, so the plain URI is loaded.
        if (getIntent().getBooleanExtra(EXTRA_INJECT_ZBI, false)) {
        	String url = ZBi.buildZBiRequest(uri).toString();
        	Log.d(this.getClass().getSimpleName(), "Open URL: " + url);
            targetWebView.loadUrl(url);
	    } else {
	        targetWebView.loadUrl(uri.toString());
	    }
	} 
    
    protected void addZBi(WebView webView) {
    	ZBi zbi = ZBi.getInstance();
    	zbi.setup(webView);
    }

    @Override
	public void onVerifiedResume() {
    	super.onVerifiedResume();
		// re-attach this activity's web view to ZBi on resume
		ZBi.getInstance().setWebView(targetWebView);
	}


    protected WebPlayerWebViewClient.OnPageActionListener listener = new WebPlayerWebViewClient.OnPageActionListener() {
    	// Set on every page start and read in onPageFinished, so a load handed to the web player
    	// neither hides the overlay nor updates the buttons.
    	private boolean mOverrodePageLoad = false;
    	
    	@Override
    	public void onPageStarted(WebView v, String url, Bitmap favicon) {
    		Log.d(TAG, "onPageStarted: " + url);

    		mOverrodePageLoad = false;
    		if(!allowBrowsing || !url.startsWith("http")) {	// hand non-http urls (e.g. mailto, tel) to the web player
        		mOverrodePageLoad = webPlayer.shouldOverrideUrlLoading(v, url);
        		
        		if(mOverrodePageLoad) {
        			// stop loading the overridden page
        			v.stopLoading();
        		}
    		}
    	}

    	@Override
    	public void onPageFinished(WebView v, String url) {
    		Log.d(TAG, "onPageFinished: " + url);
    		
    		if(!mOverrodePageLoad) {
				findViewById(ResourceUtility.getIdByName(thisCopy,"com_renravel_zbi_loading_layout")).setVisibility(View.INVISIBLE);
	    		
	    		enableDisableNavigationButtons();
			}
    	}

    	@Override
    	public void onReceivedError(WebView v, int errorCode, String description,
    			String failingUrl) {
    		Log.d(TAG, "onReceivedError: " + description + ":" + failingUrl);

    		// The overlay is hidden here whatever the override flag says, so a failed load does
    		// not leave the spinner showing.
    		findViewById(ResourceUtility.getIdByName(thisCopy,"com_renravel_zbi_loading_layout")).setVisibility(View.INVISIBLE);
    	}
    };


    /**
     * The microsite has no ad media to pause or resume, so both hooks do nothing.
     */
    @Override
	protected void onResumeAds() {
	}

	@Override
	protected void onPauseAds() {
	}

	/**
	 * Posts its work to the UI thread so it can be called from any thread. The back button is
	 * enabled only while the WebView has history to go back to.
	 */
	protected void enableDisableNavigationButtons() {
        runOnUiThread(new Runnable() {
           public void run() {
        	   findViewById(ResourceUtility.getIdByName(thisCopy, "com_renravel_zbi_bb_back_button")).setEnabled(targetWebView.canGoBack());
           }
        });
	}
    	

	/* Works around the Samsung Galaxy Tab 7 reporting 240 dpi metrics (density 1.5, 600x1024)
	 * while its physical xdpi/ydpi are below 170.  Such a device is treated as a 160 dpi
	 * (MDPI) device instead.
	 */
	protected void fixWonkyGalaxyTab7() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		if(metrics.density == 1.5 &&
				metrics.densityDpi == 240 &&
				metrics.widthPixels == 600 &&
				metrics.heightPixels == 1024 &&
				metrics.xdpi < 170 &&
				metrics.ydpi < 170) {
			// DENSITY_DEFAULT is 160 dpi, so the scale falls from 1.5 to 1.0.
			metrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
			metrics.density = 1.0f;
			metrics.scaledDensity = 1.0f;
			
			// Pushes the changed metrics into Resources, so later dp lookups use the new scale.
			// For example, 10dp resolves to 10px instead of 15px.
			getResources().updateConfiguration(getResources().getConfiguration(), metrics);
		}
	}


	protected void updateFullscreenPerIntent() {
    	// Below API 11 the fullscreen extra is ignored and the title bar stays.
    	if(Build.VERSION.SDK_INT < 11) {
    		Log.d(TAG, "Version less than honeycomb; skipping");
    		return;
    	}
    	
    	if(getIntent() == null) {
			Log.d(TAG, "Microsite calling intent was NULL");
			return;
    	}
    	
    	Bundle extras = getIntent().getExtras();
		if(extras == null) {
			Log.d(TAG, "Microsite calling intent extras was NULL");
			return;
		}
		
		boolean fullscreen = extras.getBoolean(EXTRA_FULLSCREEN, false);
		
		// hide status bar if fullscreen set
		if(fullscreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);		// must be called before content set
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

    }
    
    protected void updateChromePerIntent() {
    	if(getIntent() == null) {
			Log.d(TAG, "Microsite calling intent was NULL");
			return;
    	}
    	
    	Bundle extras = getIntent().getExtras();
		if(extras == null) {
			Log.d(TAG, "Microsite calling intent extras was NULL");
			return;
		}
    	
		Log.d(TAG, "Layout: " + (findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_chrome_layout")) == null ? "NULL" : "ok"));
		
		// show/hide chrome per intent logic
    	RelativeLayout chromeLayout = ((RelativeLayout)this.findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_chrome_layout")));
		// The chrome is shown when the extra is missing. GONE also frees its space in the layout.
		if(extras.getBoolean(EXTRA_SHOW_CHROME, true)) {
			chromeLayout.setVisibility(View.VISIBLE);
		} else {
			chromeLayout.setVisibility(View.GONE);
		}
    }
    
	protected void initializeButtons() {
        backButton = findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_back_button"));
        backButton.setOnClickListener(this);
        closeButton = findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_close_button"));
        closeButton.setOnClickListener(this);
        zButton = findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_z_button"));
        zButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        // With no history left, the back button closes the activity instead.
        if (v == backButton) {
        	if(targetWebView.canGoBack()) {
        		targetWebView.goBack();
        	} else {
        		finish();
        	}
        }
        if (v == nextButton) {
        	if(targetWebView.canGoForward()) {
        		targetWebView.goForward();
        	} else {
        		finish();
        	}
        }
        if (v == closeButton) {
            finish();
        }
        // Loads a fixed home page in the same WebView rather than opening another app.
        if (v == zButton) {
        	targetWebView.loadUrl("http://www.vendor-home.example/");
        }
    }
}
