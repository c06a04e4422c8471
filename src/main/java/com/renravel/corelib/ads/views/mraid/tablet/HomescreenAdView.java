package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;

/**
 * Tablet variant of <code>HomescreenAdView</code> that reports the Rumba ad type.
 * 
 * <p>All of the initialization logic is handled by the base
 * class <code>HomescreenAdView</code>.</p>
 * 
 */
public class HomescreenAdView extends com.renravel.corelib.ads.views.mraid.HomescreenAdView {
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
        // Reports Rumba in place of HomeScreenAdType, and it is the only change from the phone
        // home screen view.
        return AdManager.MRAIDAdType.Rumba;
    }

}
