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
        webView.clearView();
    }
}
