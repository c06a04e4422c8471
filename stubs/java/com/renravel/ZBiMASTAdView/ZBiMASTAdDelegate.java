// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// ZBiMASTAdDelegate, holds the listeners an ad view tells about its downloads, rich-media
// events and clicks.
package com.renravel.ZBiMASTAdView;

public class ZBiMASTAdDelegate {

    /** Told when an ad download starts and how it ends. */
    public interface AdDownloadEventHandler {
        void onDownloadBegin(ZBiMASTAdView sender);

        void onDownloadEnd(ZBiMASTAdView sender);

        void onAdViewable(ZBiMASTAdView sender);

        void onDownloadError(ZBiMASTAdView sender, String error);
    }

    /** Told of events raised by a rich-media (MRAID) ad, such as "close". */
    public interface RichmediaEventHandler {
        void onRichmediaEvent(ZBiMASTAdView sender, String name, String params);
    }

    /** Told when an ad is attached, clicked, expanded, resized or collapsed. */
    public interface AdActivityEventHandler {
        void onAdAttachedToActivity(ZBiMASTAdView sender);

        void onAdDetachedFromActivity(ZBiMASTAdView sender);

        boolean onAdClicked(ZBiMASTAdView sender, String url);

        void onAdExpanded(ZBiMASTAdView sender, int height, int width);

        void onAdResized(ZBiMASTAdView sender, int height, int width);

        void onAdCollapsed(ZBiMASTAdView sender);
    }

    private AdDownloadEventHandler adDownloadHandler;
    private RichmediaEventHandler richmediaEventHandler;
    private AdActivityEventHandler adActivityEventHandler;

    public AdDownloadEventHandler getAdDownloadHandler() {
        return adDownloadHandler;
    }

    public void setAdDownloadHandler(AdDownloadEventHandler handler) {
        this.adDownloadHandler = handler;
    }

    public RichmediaEventHandler getRichmediaEventHandler() {
        return richmediaEventHandler;
    }

    public void setRichmediaEventHandler(RichmediaEventHandler handler) {
        this.richmediaEventHandler = handler;
    }

    public AdActivityEventHandler getAdActivityEventHandler() {
        return adActivityEventHandler;
    }

    public void setAdActivityEventHandler(AdActivityEventHandler handler) {
        this.adActivityEventHandler = handler;
    }
}
