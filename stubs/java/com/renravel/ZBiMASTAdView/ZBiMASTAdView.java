// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// ZBiMASTAdView, the ad view. There is no ad server: update() tells the download handler
// "invalid params" (onDownloadError) when the request lacks a positive site or zone id, as the ad
// server would, and otherwise "no ad" unless a test turned setAdsAvailable(true) on, in which case
// the view shows a grey "Ad" box and reports onDownloadEnd and onAdViewable. Results arrive on the
// main looper after update() returns, as a download would. A tap on a shown interstitial closes it
// (rich-media events "close", then the state change to hidden); a tap on another shown ad hands its
// click URL (setAdClickUrl, none by default) to the AdActivityEventHandler, and opens it with
// ACTION_VIEW when there is no handler or the handler returns true.
package com.renravel.ZBiMASTAdView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renravel.ZBiMASTAdView.core.AdRequest;
import com.renravel.ZBiMASTAdView.core.AdViewContainer;
import com.renravel.ZBiMASTAdView.core.AdWebView;
import com.renravel.ZBiMASTAdView.core.MraidInterface;

public class ZBiMASTAdView extends AdViewContainer {

    private static final String TAG = "ZBiMASTAdView";

    /** The error every request gets while no ads are available. */
    public static final String NO_AD_ERROR = "no ad";

    /** The error a request without a positive site or zone id gets. */
    public static final String INVALID_PARAMS_ERROR = "invalid params";

    private static volatile String sAdClickUrl = null;

    /** The click-through URL of the ads served from now on (null: they have none). */
    public static void setAdClickUrl(String url) {
        sAdClickUrl = url;
    }

    private static volatile boolean sAdsAvailable = false;

    /** Whether requests succeed (a placeholder ad) or fail with NO_AD_ERROR (the default). */
    public static void setAdsAvailable(boolean available) {
        sAdsAvailable = available;
    }

    public static boolean areAdsAvailable() {
        return sAdsAvailable;
    }

    private final ZBiMASTAdDelegate adDelegate = new ZBiMASTAdDelegate();
    private final AdRequest adRequest = new AdRequest();
    private final AdWebView adWebView = new AdWebView();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView placeholder;

    private int updateTime = 0;
    private boolean locationDetection = false;
    private int defaultImageResource = 0;
    private boolean paused = false;
    private String clickUrl = null;

    private final Runnable deliverResult = new Runnable() {
        @Override
        public void run() {
            deliverResult();
        }
    };

    private final Runnable scheduledUpdate = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public ZBiMASTAdView(Context context) {
        this(context, null, 0);
    }

    public ZBiMASTAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZBiMASTAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setVisibility(View.GONE);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlaceholderClicked();
            }
        });
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A full-screen view shows its ads as interstitials. */
    public ZBiMASTAdView(Context context, AttributeSet attrs, boolean isFullScreen) {
        this(context, attrs, 0);
        if (isFullScreen) {
            adWebView.getMraidInterface().setPlacementType(MraidInterface.PLACEMENT_TYPES.INTERSTITIAL);
        }
    }

    public ZBiMASTAdView(Context context, Integer site, Integer zone) {
        this(context, null, 0);
        adRequest.setProperty("site", site);
        adRequest.setProperty("zone", zone);
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public ZBiMASTAdDelegate getAdDelegate() {
        return adDelegate;
    }

    public AdWebView getAdWebView() {
        return adWebView;
    }

    /** Seconds between automatic updates; 0 turns them off. */
    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
        mainHandler.removeCallbacks(scheduledUpdate);
    }

    public void setLocationDetection(boolean locationDetection) {
        this.locationDetection = locationDetection;
    }

    /** The image shown when no ad could be loaded. */
    public void setDefaultImageResource(int resource) {
        this.defaultImageResource = resource;
    }

    /** Requests an ad; the download handler hears the outcome on the main looper. */
    public void update() {
        Log.d(TAG, "ad request " + adRequest + (locationDetection ? " (location detection on)" : ""));
        mainHandler.removeCallbacks(scheduledUpdate);
        mainHandler.removeCallbacks(deliverResult);
        mainHandler.post(deliverResult);
    }

    private void deliverResult() {
        ZBiMASTAdDelegate.AdDownloadEventHandler handler = adDelegate.getAdDownloadHandler();
        if (handler != null) {
            handler.onDownloadBegin(this);
        }
        boolean validRequest = adRequest.getProperty("site", 0) > 0 && adRequest.getProperty("zone", 0) > 0;
        if (sAdsAvailable && validRequest) {
            clickUrl = sAdClickUrl;
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setText("Ad");
            placeholder.setVisibility(View.VISIBLE);
            adWebView.getMraidInterface().setState(MraidInterface.STATES.DEFAULT);
            setViewState(ViewState.DEFAULT);
            if (handler != null) {
                handler.onDownloadEnd(this);
                handler.onAdViewable(this);
            }
        } else {
            if (defaultImageResource != 0) {
                placeholder.setBackgroundResource(defaultImageResource);
                placeholder.setText("");
                placeholder.setVisibility(View.VISIBLE);
            }
            if (handler != null) {
                handler.onDownloadError(this, validRequest ? NO_AD_ERROR : INVALID_PARAMS_ERROR);
            }
        }
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        if (updateTime > 0 && !paused) {
            mainHandler.postDelayed(scheduledUpdate, updateTime * 1000L);
        }
    }

    /** Shows the loaded ad as an interstitial; a tap on it closes it. */
    public void showInterstitial() {
        adWebView.getMraidInterface().setPlacementType(MraidInterface.PLACEMENT_TYPES.INTERSTITIAL);
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    private void onPlaceholderClicked() {
        if (adWebView.getMraidInterface().getPlacementType() != MraidInterface.PLACEMENT_TYPES.INTERSTITIAL) {
            if (clickUrl != null) {
                ZBiMASTAdDelegate.AdActivityEventHandler clickHandler = adDelegate.getAdActivityEventHandler();
                if (clickHandler == null || clickHandler.onAdClicked(this, clickUrl)) {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(view);
                }
            }
            return;
        }
        adWebView.getMraidInterface().setState(MraidInterface.STATES.HIDDEN);
        setViewState(ViewState.HIDDEN);
        setVisibility(View.GONE);
        ZBiMASTAdDelegate.RichmediaEventHandler handler = adDelegate.getRichmediaEventHandler();
        if (handler != null) {
            handler.onRichmediaEvent(this, "close", null);
            handler.onRichmediaEvent(this, "stateChange", "fireChangeEvent handler:stateChange with:hidden");
        }
    }

    /** Stops automatic updates until resume(). */
    public void pause() {
        paused = true;
        mainHandler.removeCallbacks(scheduledUpdate);
    }

    public void resume() {
        paused = false;
        mainHandler.removeCallbacks(scheduledUpdate);
        scheduleUpdate();
    }

    /** Cancels any pending result and automatic update. */
    public void stop() {
        mainHandler.removeCallbacks(deliverResult);
        mainHandler.removeCallbacks(scheduledUpdate);
    }
}
