/*
 * A tablet loading ad that changes only the reported type to Rumba. The fixed display time, the
 * listener wiring and the interstitial shown on download end are all inherited. The inherited
 * getAdSize still reads LoadingAdType's proportions, so the tablet size is scaled by those and not
 * by Rumba's size.
 */
package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;

public class LoadingAdView extends com.renravel.corelib.ads.views.mraid.LoadingAdView {
	
    public LoadingAdView(Context context) {
        super(context);
    }

    public LoadingAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
    public AdManager.MRAIDAdType getAdType() {
        return AdManager.MRAIDAdType.Rumba;
    }

}
