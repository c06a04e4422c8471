// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// core.AdWebView. The real one is the web view that renders the ad; the placeholder renders no web
// content, so this only carries the ad's MRAID interface.
package com.renravel.ZBiMASTAdView.core;

public class AdWebView {

    private final MraidInterface mraidInterface = new MraidInterface();

    public MraidInterface getMraidInterface() {
        return mraidInterface;
    }
}
