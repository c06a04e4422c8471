/*
 * A home-screen ad view that only reports HomeScreenAdType as its type. Its sizing, init and load
 * callbacks all come unchanged from BaseMoceanAdView, and every constructor passes its arguments
 * straight through to the matching base constructor.
 */
package com.renravel.corelib.ads.views.mraid;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

/**
 * The tablet HomescreenAdView subclass changes only the reported type.
 */
public class HomescreenAdView extends BaseMoceanAdView {
	private static final String TAG = HomescreenAdView.class.getName();
	
	public HomescreenAdView(Context context) {
		super(context);
	}

	public HomescreenAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomescreenAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HomescreenAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public HomescreenAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
	}
	
	@Override
	public AdManager.MRAIDAdType getAdType() {
		return AdManager.MRAIDAdType.HomeScreenAdType;
	}
}
