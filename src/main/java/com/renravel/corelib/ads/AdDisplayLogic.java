/*
 * Keeps a shared record of which ad sections have already had their interstitial, so each section
 * gets at most one interstitial swap until reset. Each swap method looks the section up in the
 * map. If the section is unmarked, it marks it and hands the view swap to AdManager's singleton. A
 * marked section gets false back and no swap. getInstance creates the instance lazily and
 * setInstance can replace it.
 */
package com.renravel.corelib.ads;

import android.view.View;
import android.view.ViewGroup;

import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.BannerAdView;
import com.renravel.corelib.ads.views.mraid.tablet.SidecarAdView;

import java.util.HashMap;

public class AdDisplayLogic {

    private static final String TAG = "AdDisplayLogic";

    private static AdDisplayLogic instance;
    /**
     * Maps a section name to its shown flag; a missing key and false both mean not yet shown.
     * reset replaces the whole map rather than clearing it.
     */
    private HashMap<String, Boolean> interstitialsShown;

    /**
     * Passing null here makes the next getInstance build a fresh instance with an empty record.
     */
    public static void setInstance(AdDisplayLogic inst) {
        instance = inst;
    }

    public static AdDisplayLogic getInstance() {
        if(instance == null) {
            instance = new AdDisplayLogic();
        }
        return instance;
    }

    private AdDisplayLogic() {
        reset();
    }

    /**
     * Shows the interstitial for the section once; later calls for the same
     * section do nothing and return false.
     */
    public boolean swapInterstitialForSectionWithFallback(ViewGroup parent, BannerAdView ad, String section){
        Boolean hasDisplayed = interstitialsShown.get(section);
        //Don't display twice
        if(hasDisplayed != null && hasDisplayed.booleanValue()){
            return false;
        }


        interstitialsShown.put(section, true);
        AdManager.getInstance().swapInterstitialForBannerWithFallback(parent, ad, section);

        return true;
    }

    /**
     * This is the tablet sidecar variant. For an already marked section, it has the sidecar set up
     * its fallback at the anchor using the tablet BannerAdView class, and returns false.
     */
    public boolean swapInterstitialForBannerFallbackToLeader(ViewGroup parent, SidecarAdView ad, View adAnchor, String section){
        Boolean hasDisplayed = interstitialsShown.get(section);
        //Don't display twice
        if(hasDisplayed != null && hasDisplayed.booleanValue()){
            ad.initializeFallbackAd(ad.getContext(), adAnchor, parent,
                    com.renravel.corelib.ads.views.mraid.tablet.BannerAdView.class);
            return false;
        }

        interstitialsShown.put(section, true);
        AdManager.getInstance().swapInterstitialForSidecarFallbackToLeader(parent, ad, adAnchor, section);

        return true;
    }

    public boolean swapInterstitialForSectionWithFallback(ViewGroup parent, BaseMoceanAdView oldAd, AdManager.MRAIDAdType secondaryAdType, String sectionName){
        // Has the interstitial for this section already been shown?
        Boolean hasDisplayed = interstitialsShown.get(sectionName);

        if (hasDisplayed == null || hasDisplayed.booleanValue() == false) {
            // Mark this section's interstitial as shown before displaying it
            interstitialsShown.put(sectionName, true);

            AdManager.getInstance().swapInterstitialForSectionWithFallback(parent, oldAd, secondaryAdType, sectionName);
            return true;
        }

        return false;
    }

    public void reset(){
        interstitialsShown = new HashMap<String, Boolean>();
    }

    /**
     * Marks the section without showing anything, so later swap calls for it return false. For
     * example, after dontSwapSection("home"), a swap for "home" does nothing.
     */
    public void dontSwapSection(String sectionName){
        interstitialsShown.put(sectionName, true);
    }

}
