/*
 * A tablet banner ad view that reuses all of the phone BannerAdView behaviour and changes only the
 * reported ad type to Rumba. Its width, scaled height, adjustPriorViewDown on init and failure,
 * and logging under the parent's TAG are all inherited. Each constructor forwards its arguments to
 * the matching parent constructor, including the one that takes a reused BaseMoceanAdView.
 */
package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.interfaces.OnInitListener;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

/**
 * Tablet variant of <code>BannerAdView</code> that reports the Rumba ad type.
 * 
 * <p>All of the initialization logic is handled by the base
 * class <code>BannerAdView</code>.</p>
 * 
 */
public class BannerAdView extends com.renravel.corelib.ads.views.mraid.BannerAdView implements OnInitListener {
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
    public AdManager.MRAIDAdType getAdType() {
        // The sizing inherited from the parent still uses getSizeX and getSizeY, which come from
        // the base class.
        return AdManager.MRAIDAdType.Rumba;
    }
    
}
