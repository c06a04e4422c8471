/*
 * A tablet expandable ad view that keeps all of the phone ExpandableAdView behaviour and changes
 * only the reported type to Rumba. It inherits full-width sizing with a scaled height,
 * adjustPriorViewDown on init, and adjustPriorViewUp after a successful load. Unlike the tablet
 * BannerAdView, it has no constructor that takes a reused view.
 */
package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.interfaces.OnInitListener;

/**
 * Tablet variant of <code>ExpandableAdView</code> that reports the Rumba ad type.
 * 
 * <p>All of the initialization logic is handled by the base
 * class <code>ExpandableAdView</code>.</p>
 * 
 */
public class ExpandableAdView extends com.renravel.corelib.ads.views.mraid.ExpandableAdView implements OnInitListener {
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
    public AdManager.MRAIDAdType getAdType() {
        return AdManager.MRAIDAdType.Rumba;
    }
}
