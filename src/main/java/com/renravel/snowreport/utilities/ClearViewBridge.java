package com.renravel.snowreport.utilities;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ClearViewBridge {
    private WebView webView;

    public ClearViewBridge(WebView inView)
    {
        webView = inView;
    }

    @JavascriptInterface
    public void clearView()
    {
        // The bridge runs on its own thread; the WebView may be used only on the UI thread.
        webView.post(new Runnable() {
            public void run() {
                webView.clearView();
            }
        });
    }
}
