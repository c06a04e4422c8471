/*
 * Hosts a WebView screen whose WebView, web root and home page come from subclasses. initWebView
 * wires these into WebPlayer and ZBi, then loads the computed home page once the view has a
 * nonzero size and no URL yet. loadUrl appends WebView and screen dimensions to the page and
 * starts the page timer before loading. Pause and finish send a background event to the page,
 * later resumes send a foreground event, and finish and destroy drop the WebView reference. A
 * rewind-to-home result from a child screen makes this screen pass the same flag back and finish
 * unless it already shows the default home page.
 */
package com.renravel.killerbunny;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.utilities.Logger;
import com.renravel.killerbunny.utilities.WebAssetManager;
import com.renravel.killerbunny.utilities.WebViewUtil;
import com.renravel.killerbunny.webplayer.WebPlayer;
import com.renravel.zbi.Routes;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.ClientToWebRequest;
import com.renravel.zbi.webplayer.WebPlayerWebViewClient;

import java.util.HashMap;

public abstract class KBWebActivity extends RenravelActivityBase implements WebPlayerWebViewClient.OnPageActionListener {
    
    private static final String TAG = KBWebActivity.class.getSimpleName();
    
    protected static final int BG_COLOR = Color.WHITE;
    /**
     * Request code that onActivityResult treats as a rewind-to-home check, paired with the boolean
     * extra EXTRA_REWIND_TO_HOME on the returned intent.
     */
    public static final int REQUEST_CODE_REWIND_TO_HOME = 0;
    public static final String EXTRA_REWIND_TO_HOME = "EXTRA_REWIND_TO_HOME";
    
    /**
     * True from onSuccessfulCreate until the end of the first onVerifiedResume, so the first
     * resume does not send a foreground event to a page that has just started loading.
     */
    protected boolean mFirstResume;
    protected WebView mWebView;
    
    protected abstract String getTargetWebRootLocation();
    protected abstract String getTargetWebHomePage();
    protected abstract WebView getTargetWebView();

    /**
     * Subclasses return true to turn off full screen and let the window lay out over the whole
     * screen; Amazon devices are skipped in onSuccessfulCreate.
     */
    protected boolean shouldForceFullScreen() {
        return false;
    }
    
	@Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        mFirstResume = true;
        initWebView();
        
        // Amazon devices keep their default full-screen handling.
        if (this.shouldForceFullScreen() && !Build.MANUFACTURER.equals("Amazon")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setAttributes(attrs);
        }
        
        Generic.logScreenDimensions(this, TAG);
        
        //Download our web assets.
    	WebAssetManager.checkAndDownloadWebAssets(this);
    }
    
    /**
     * Order matters: the web root and default home page must be set on WebPlayer before
     * getComputedHomePage is read. onVerifiedResume also calls this again after cleanup has
     * cleared mWebView.
     */
    protected void initWebView() {
        mWebView = getTargetWebView();
        
        final WebPlayer helper = new WebPlayer(this);
        WebPlayer.setWebRootLocation(getTargetWebRootLocation());
        helper.setRoutes(Routes.getRoutesSet());
        WebPlayer.setDefaultHomePage(getTargetWebHomePage());
        ZBi.getInstance().setup(mWebView);
        mWebView.setWebViewClient(new WebPlayerWebViewClient(mWebView, this));
        
        final String page = helper.getComputedHomePage();
        
        // White background while the page loads
        mWebView.setBackgroundColor(BG_COLOR);

        // Load the home page once the WebView has been laid out
        final ViewTreeObserver vto = mWebView.getViewTreeObserver();
        // The listener stays registered and runs on every layout pass; the null URL check stops it
        // from loading the page a second time.
        final ViewTreeObserver.OnGlobalLayoutListener glo = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A zero width or height would send zero dimensions in the URL, so loading waits
                // until layout has given the view a real size.
                if (mWebView != null && (mWebView.getHeight() != 0 && mWebView.getWidth() != 0) && mWebView.getUrl() == null) {
                	loadUrl(page);
                }
            }
        };
        vto.addOnGlobalLayoutListener(glo);
    }
    
	/**
	 * Builds page + "&" + WebView dimension parameters + "&" + screen dimension parameters, then
	 * logs it, starts the page timer and loads it under the web root with the subclass home page.
	 */
	public void loadUrl(String page) {
		final String webviewDimensions = "&" + WebViewUtil.getWebViewDimensionsAsUrlParams(mWebView) + "&" + WebPlayer.getScreenDimensionsAsUrlParams(this);
		Log.d(TAG, page + webviewDimensions);
		
		//Start the page timer
		Logger.logPageStart(this, page + webviewDimensions, System.currentTimeMillis());
		WebViewUtil.loadHTML(this, mWebView, WebPlayer.getWebRootLocation(this), getTargetWebHomePage(), page + webviewDimensions);
	}
    
    /**
     * Empty hook that subclasses may override.
     */
    public void onViewUpdated(HashMap<String, Object> args) {}
    
    @Override
    protected WebView getWebView() {
        return mWebView;
    }
    
    /**
     * The background event is sent before cleanup, because cleanup sets mWebView to null.
     */
    @Override
    public void finish() {
        ClientToWebRequest.fireBackground(mWebView);
        cleanup();
        
        super.finish();
    }
    
    @Override
    public void onPause() {
    	ClientToWebRequest.fireBackground(mWebView);
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	cleanup();
    	
    	super.onDestroy();
    }
    
    /**
     * For the rewind request, a null data intent goes to super. If the flag is set and the current
     * computed home page differs from the default one, this screen returns RESULT_OK with the flag
     * and finishes; otherwise it returns without calling super. Other request codes always reach
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REWIND_TO_HOME:
                if (data == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                
                if (data.getBooleanExtra(EXTRA_REWIND_TO_HOME, false) && mWebView != null) {
                    String curUrl = WebPlayer.getComputedHomePage(this);
                    String defUrl = WebPlayer.getDefaultComputedHomePage(this);
                    
                    if (!curUrl.equals(defUrl)) {   // we are on a new gallery
                        // set the close to homepage flag for the gallery
                        Intent intent = getIntent();
                        intent.putExtra(EXTRA_REWIND_TO_HOME, true);
                        setResult(RESULT_OK, intent);
                        this.finish();  // finish this gallery, the caller gallery will be revealed
                        // The break falls through to the super call below, unlike the other rewind
                        // branches, which return.
                        break;
                    }
                }
                return;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Points ZBi back at this screen's WebView on each resume. If cleanup has cleared mWebView,
     * initWebView rebuilds it and the page loads again.
     */
    @Override
    public void onVerifiedResume() {
        super.onVerifiedResume();
        if (mWebView != null) {
            ZBi.getInstance().setWebView(mWebView);
            if (!mFirstResume)
            {
                Log.d(TAG, "App resumed; loading up WebView.");
                ClientToWebRequest.fireForeground(mWebView);
            }
        }
        else {
            initWebView();
        }
        
        mFirstResume = false;
    }
    
    /**
     * Only drops this activity's reference and asks for garbage collection; the WebView itself is
     * not destroyed here.
     */
    private void cleanup() {
        mWebView = null;
        System.gc();
    }

    /**
     * Posts to the UI thread, so this can be called from any thread to hide the loading overlay.
     */
    public void dismissLoadingOverlay() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.mainKBWebViewLoading);
                loadingOverlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Defaults to the runtime class of this activity.
     */
    public Class<? extends RenravelActivityBase> getZGalleryClass() {
        return this.getClass();
    }

    /**
     * Page callbacks from WebPlayerWebViewClient; only onPageFinished does anything, and it only
     * logs the URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {}
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished: " + url);
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
}
