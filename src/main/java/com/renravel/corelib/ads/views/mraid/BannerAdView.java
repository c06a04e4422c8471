/*
 * A banner ad view that takes the full screen width and derives its height from the ad's own
 * width-to-height proportions. It calls adjustPriorViewDown both on init and when an ad fails to
 * load, while a successful load is only logged. Everything else, including how screenWidth,
 * getSizeX and getSizeY are filled in, comes from BaseMoceanAdView.
 */
package com.renravel.corelib.ads.views.mraid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

public class BannerAdView extends BaseMoceanAdView {
	/**
	 * This TAG is also the one used when the tablet BannerAdView subclass runs these inherited
	 * methods, so its log lines carry this class's name.
	 */
	private static final String TAG = BannerAdView.class.getName();
	
	public BannerAdView(Context context) {
		super(context);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BannerAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public BannerAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
	}
	
	public BannerAdView(Context context, BaseMoceanAdView reusedAdView) {
		super(context, reusedAdView);
	}
	
	@Override
	public void onInit() {
		Log.d(TAG, "onInit");
		
		adjustPriorViewDown();
	}
	
	@Override
	public int getLayoutSizeX() {
		int result = screenWidth;
		
		Log.d(TAG, "Layout size X: " + result);
		
		return result;
	}

	@Override
	public int getLayoutSizeY() {
		// The cast to double before multiplying avoids integer division, and the result is
		// rounded, e.g. screenWidth 1080 with a 320x50 ad gives 1080*50/320 = 168.75, rounded to
		// 169.
		int result = (int) Math.round((double) screenWidth * getSizeY() / getSizeX());
		
		Log.d(TAG, "Layout size Y: " + result);
		
		return result;
	}

	@Override
	public void onAdSuccess() {
		Log.d(TAG, "onAdSuccess");
	}

	@Override
	public void onAdFailure(String msg) {
		Log.d(TAG, "onAdFailure: " + msg);
		
		// Failure follows the same path as init; unlike ExpandableAdView, success does not call
		// adjustPriorViewUp.
		adjustPriorViewDown();
	}

	@Override
	public AdManager.MRAIDAdType getAdType() {
		return AdManager.MRAIDAdType.BannerAdType;
	}
}
