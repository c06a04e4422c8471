/*
 * A tablet sidecar ad view that extends BaseMoceanAdView directly, not a phone view. Because of
 * that, it has none of the full-width sizing or prior-view adjustments found in the banner and
 * expandable views. It only reports the Rumba type, and its constructors, including the one taking
 * a reused view, forward their arguments unchanged to the base class.
 */
package com.renravel.corelib.ads.views.mraid.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.interfaces.OnInitListener;
import com.renravel.corelib.ads.views.BaseMoceanAdView;

/**
 * Tablet sidecar ad view that reports the Rumba ad type.
 * 
 * <p>All of the initialization logic is handled by the base
 * class <code>BaseMoceanAdView</code>.</p>
 * 
 */
public class SidecarAdView extends BaseMoceanAdView implements OnInitListener {
    public SidecarAdView(Context context) {
        super(context);
    }

    public SidecarAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SidecarAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public SidecarAdView(Context context, Integer site, Integer zone) {
		super(context, site, zone);
	}
	
	public SidecarAdView(Context context, String adZoneName, String sectionName) {
		super(context, adZoneName, sectionName);
	}
	
	public SidecarAdView(Context context, BaseMoceanAdView reusedAdView) {
		super(context, reusedAdView);
	}
    
    @Override
    public AdManager.MRAIDAdType getAdType() {
        return AdManager.MRAIDAdType.Rumba;
    }
    
}
