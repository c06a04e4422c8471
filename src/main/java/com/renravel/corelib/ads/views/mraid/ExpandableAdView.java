/*
 * An expandable ad view that sizes itself like BannerAdView: full screen width, with the height
 * scaled by the ad's proportions. It calls adjustPriorViewDown on init and adjustPriorViewUp only
 * once an ad loads, while a failure is just logged. The pairing is the reverse of BannerAdView,
 * which calls adjustPriorViewDown again on failure.
 */
package com.renravel.corelib.ads.views.mraid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

public class ExpandableAdView extends BaseMoceanAdView {
	private static final String TAG = ExpandableAdView.class.getName();
	
	public ExpandableAdView(Context context) {
		super(context);
	}

	public ExpandableAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ExpandableAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public ExpandableAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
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
		// For example, screenWidth 720 with a 320x50 ad gives 720*50/320 = 112.5, which rounds to
		// 113.
		int result = (int) Math.round((double) screenWidth * getSizeY() / getSizeX());
		
		Log.d(TAG, "Layout size Y: " + result);
		
		return result;
	}

	@Override
	public void onAdSuccess() {
		Log.d(TAG, "onAdSuccess");
		
		// This is the only place in the class where adjustPriorViewUp is called, so it runs only
		// after a successful load.
		adjustPriorViewUp();
	}

	@Override
	public void onAdFailure(String msg) {
		Log.d(TAG, "onAdFailure: " + msg);
	}

	@Override
	public AdManager.MRAIDAdType getAdType() {
		return AdManager.MRAIDAdType.ExpandableAdType;
	}
}
