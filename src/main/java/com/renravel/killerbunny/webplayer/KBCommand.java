/*
 * Base class for web player commands. It holds the Activity and WebView a command works against,
 * supplied through the public setters.
 */
package com.renravel.killerbunny.webplayer;

import android.app.Activity;
import android.webkit.WebView;

import java.io.IOException;

public abstract class KBCommand {

    protected static final boolean DEBUG = false;
    protected static final String TAG = KBCommand.class.getSimpleName();
    protected static final String URL_ENCODE_STR = "UTF-8";

    /**
     * Both references start as null and stay null until setActivity and setWebView are called, so
     * subclasses must not use them before that.
     */
    protected Activity mActivity = null;
    protected WebView mWebView = null;

    public WebView getWebView() {
        return mWebView;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public final void writeObjectToFile(Object obj, String filename) throws IOException{
    }
}
