package com.renravel.corelib.ads.interfaces;

/**
 * When wrapping the ad network plugin in a multithreaded module/class, since ad networks initiate on their own thread
 * and they don't ever take any arguments for callbacks, set this listener so when the
 * plugin gets initialized (into an adapter, listener(s) and ad object(s), we can handle on the correct thread.
 * <p/>
 * Further, since the AdNetworkPlugin has a "onDestroy", etc, it's best just to wrap these in a main thread handler
 * for simplicity.
 */
public interface OnInitListener {
    /**
     * Fired when the wrapped plugin finishes initializing, which may happen off the main thread.
     */
    void onInit();
}
