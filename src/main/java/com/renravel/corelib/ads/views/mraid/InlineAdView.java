/*
 * An inline ad view whose only override reports InlineAdType. Sizing, init and ad callbacks all
 * come from BaseMoceanAdView, and each constructor forwards its arguments unchanged to the
 * matching base constructor.
 */
package com.renravel.corelib.ads.views.mraid;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

/**
 * The tablet InlineAdView subclass replaces only the reported type.
 */
public class InlineAdView extends BaseMoceanAdView {
	private static final String TAG = InlineAdView.class.getName();
	
	public InlineAdView(Context context) {
		super(context);
	}

	public InlineAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InlineAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public InlineAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public InlineAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
	}
	
	@Override
	public AdManager.MRAIDAdType getAdType() {
		return AdManager.MRAIDAdType.InlineAdType;
	}
}
