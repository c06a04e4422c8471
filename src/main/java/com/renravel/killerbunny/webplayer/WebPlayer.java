package com.renravel.killerbunny.webplayer;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.utilities.WebAssetManager;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.WebClientBridge;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home page and web root are static, so setting either one affects every WebPlayer and every
 * caller of the static helpers.
 */
public class WebPlayer {
    /**
     * the targetPageParam variable passed to the full screen webview via the
     * intent bundle.  When present, contains the URL of the page that should be
     * initially displayed
     */
    public static final String EXTRA_TARGET_PAGE_PARAM = "targetPageParam";

    /**
     * The default web page that corresponds to the main entry page.  This can be
     * overridden when a web page other than index.html is the default
     * (see {@link #setDefaultHomePage(String)})
     */
    private static String mDefaultHomePage = "index.html";
    /**
     * the location of the root web content when no external web asset directory
     * is ready.  This can be overridden (see {@link #setWebRootLocation(String)})
     */
    private static String mWebRootLocation = "file:///android_asset/";

    static final String TAG = "WebHelper";

    private KBWebActivity mActivity;

    private WebClientBridge.OnPageInteraction mOnPageInteraction;

    private List<Route> mRoutes;


    public WebPlayer(KBWebActivity activity) {
        mActivity = activity;
        // Starts as an empty, non-null list. setRoutes replaces the list reference and does not
        // copy it, and it also accepts null.
        mRoutes = new ArrayList<Route>();
    }

    /**
     * performs the common setup of webviews needed across the application so
     * that all clients of this code need only perform minimal work
     *
     * @param webView the webview to be set up
     */
    public void setupWebView(WebView webView) {
        ZBi.getInstance().setupExternalWebView(webView);

        // The bridge captures mOnPageInteraction at this moment. Call setOnPageInteractionListener
        // before setupWebView, because a later change does not reach bridges that already exist.
        WebClientBridge bridge = new WebClientBridge(webView);
        bridge.setOnPageInteractionListener(mOnPageInteraction);
        // The page script sees the bridge under the class's simple name. Removing first clears any
        // bridge left from an earlier setup of the same WebView.
        webView.removeJavascriptInterface(WebClientBridge.class.getSimpleName());
        webView.addJavascriptInterface(bridge, WebClientBridge.class.getSimpleName());
    }

    /**
     * Generates the appropriate URL that should be given to webviews loading this
     * activity based on information passed on the intent
     *
     * @return the URL that should be loaded by the webview
     */
    public String getComputedHomePage() {
        return computeHomePage(mActivity);
    }

    /**
     * Generates the appropriate URL that should be given to webviews loading this
     * activity based on information passed on the intent
     *
     * @return the URL that should be loaded by the webview
     */
    public static String getComputedHomePage(Activity activity) {
        return computeHomePage(activity);
    }

    public static String getDefaultComputedHomePage(Activity activity) {
        String sep = getDefaultHomePage().contains("?") ? "&" : "?";
        return getWebRootLocation(activity) + getDefaultHomePage() + sep + getScreenDimensionsAsUrlParams(activity);
    }

    private static String computeHomePage(Activity activity) {
        String computedUrl;
        String targetPageTemp = activity.getIntent().getStringExtra(EXTRA_TARGET_PAGE_PARAM);
        if(targetPageTemp == null) {
            Log.d(TAG, "targetPageParam was null; using default");
            computedUrl = getDefaultComputedHomePage(activity);
        } else {
            // This is a plain substring test. A target that contains the default page name is
            // treated as a path under the web root. Anything else is treated as a query string, so
            // "a=1" becomes root + "index.html?a=1". Screen dimension params are added only when
            // no target is given.
            if(targetPageTemp.contains(getDefaultHomePage())) {
                computedUrl = getWebRootLocation(activity) + targetPageTemp;
            } else {
                computedUrl = getWebRootLocation(activity) + getDefaultHomePage() + "?" + targetPageTemp;
            }
            Log.d(TAG, "Computed page: " + computedUrl);
        }
        return computedUrl;
    }

    public static String getScreenDimensionsAsUrlParams(Activity activity) {
        DisplayMetrics dm = Generic.getDisplayMetrics(activity);
        // dw and dh are integer pixels. pd is the float density, so it always has a decimal, for
        // example "pd=2.0".
        return "dw=" + dm.widthPixels + "&" + "dh=" + dm.heightPixels + "&" + "pd=" + dm.density;

    }

    public void setOnPageInteractionListener(WebClientBridge.OnPageInteraction pageInteraction) {
        mOnPageInteraction = pageInteraction;
    }

    public static void setWebRootLocation(String webRootLocation) {
        WebPlayer.mWebRootLocation = webRootLocation;
    }

    public static String getWebRootLocation(Context context) {
        // A ready external asset directory takes precedence over mWebRootLocation. The trailing
        // '/' lets page names be appended directly.
        if (WebAssetManager.isExternalWebAssetDirReady(context)) {
            File webRoot = WebAssetManager.getExternalWebAssetDir(context);
            return "file://" + webRoot.getAbsolutePath() + '/';
        } else {
            return mWebRootLocation;
        }
    }

    public static void setDefaultHomePage(String defaultHomePage) {
        WebPlayer.mDefaultHomePage = defaultHomePage;
    }

    public static String getDefaultHomePage() {
        return mDefaultHomePage;
    }

    public void setRoutes(List<Route> routes) {
        mRoutes = routes;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }
}
