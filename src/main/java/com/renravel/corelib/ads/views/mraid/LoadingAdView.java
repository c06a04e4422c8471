/*
 * An interstitial loading ad, run through the ILaunchAd contract. Listener setters hand their
 * listeners to the base view and its ad delegate. The view reports a fixed display time, and its
 * size is the screen width with a height scaled by LoadingAdType's proportions. When the download
 * ends, the ad is shown as an interstitial from a task posted to the view's handler.
 */
package com.renravel.corelib.ads.views.mraid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;
import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.interfaces.ILaunchAd;
import com.renravel.corelib.ads.interfaces.OnAdLoadResultListener;
import com.renravel.corelib.ads.utilities.AdSize;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

/**
 * <code>LoadingAdView</code> implements an interstitial loading ad.
 */
public class LoadingAdView extends BaseMoceanAdView implements ILaunchAd {
	@SuppressWarnings("unused")
	private static final String TAG = LoadingAdView.class.getName();
	
	public LoadingAdView(Context context) {
		super(context);
	}

	public LoadingAdView(Context context, AttributeSet attrs) {
		// Unlike the other constructors here, this one calls a base constructor that takes an
		// extra true flag along with the attributes.
		super(context, attrs, true);
	}

	public LoadingAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LoadingAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public LoadingAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
	}
	
	@Override
	public void setOnAdLoadResultListener(OnAdLoadResultListener listener) {
		// The listener goes to addOnAdLoadResultListener; no field is kept here.
		addOnAdLoadResultListener(listener);
	}
	
	@Override
	public void setOnRichmediaEventListener(ZBiMASTAdDelegate.RichmediaEventHandler listener) {
		// The handler is stored on the delegate returned by getAdDelegate, so that delegate must
		// exist by the time this is called.
		getAdDelegate().setRichmediaEventHandler(listener);
	}
	
	@Override
	public int getDisplayTime() {
		// This is a fixed value with no calculation, and subclasses inherit it unchanged.
		int result = 7;
		
		return result;
	}
	
	@Override
	public AdSize getAdSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// LoadingAdType's own size is only read; the scaled size is a new object.
		AdSize typeSize = AdManager.MRAIDAdType.LoadingAdType.size;
		
		// The ratio comes from LoadingAdType itself, not from getAdType(), so subclasses that
		// report another type still use these proportions.
		final double ratio = (double) typeSize.getHeight() / (double) typeSize.getWidth();
		int width = metrics.widthPixels;
		// The height is truncated, not rounded, e.g. a 320x480 type size gives a ratio of 1.5, so
		// a width of 1081 gives 1621.5, truncated to 1621.
		int height= (int) ((width*ratio));
		
		AdSize adSize = new AdSize();
		adSize.setWidth(width);
		adSize.setHeight(height);
		
		return adSize;
	}
	
	@Override
	public AdManager.MRAIDAdType getAdType() {
		return AdManager.MRAIDAdType.LoadingAdType;
	}
	
	@Override
	public void onDownloadEnd(final ZBiMASTAdView ad) {
		// Posting to the view's handler means showInterstitial runs on that handler's thread, not
		// on the thread that reported the download end.
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				ad.showInterstitial();
			}
		});
	}
}
