package com.renravel.corelib.ads.interfaces;

/**
 * Load outcome callback, set through ILaunchAd.setOnAdLoadResultListener.
 */
public interface OnAdLoadResultListener {

    /**
     * Fired when the ad has successfully loaded.
     */
    void onSuccess();

    /**
     * @param err description of cause why the ad failed to load
     */
    void onFailure(String err);
}
