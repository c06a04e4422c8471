package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;

/**
 * Tablet variant of <code>InlineAdView</code> that reports the Rumba ad type.
 * 
 * <p>All of the initialization logic is handled by the base
 * class <code>InlineAdView</code>.</p>
 * 
 */
public class InlineAdView extends com.renravel.corelib.ads.views.mraid.InlineAdView {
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
        // Reports Rumba in place of InlineAdType, and nothing else differs from the phone inline
        // view.
        return AdManager.MRAIDAdType.Rumba;
    }

}
