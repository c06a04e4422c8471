package com.renravel.corelib.ads.interfaces;

import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;

/**
 * An ad shown at launch. Callers learn its load outcome and richmedia events through the listeners
 * set here.
 */
public interface ILaunchAd {

    /**
     * Set listener to receive updates on success or failure of the LaunchAd. Usually this is used to do something
     * upon ad load, such as adding a view.
     */
    public void setOnAdLoadResultListener(OnAdLoadResultListener listener);

    /**
     * Set a listener to get notifications of richmedia events.
     *
     * @param listener the listener to receive events
     */
    void setOnRichmediaEventListener(ZBiMASTAdDelegate.RichmediaEventHandler listener);
    
    /**
     * Gets the desired display time the spec wants.
     */
    public int getDisplayTime();
}
