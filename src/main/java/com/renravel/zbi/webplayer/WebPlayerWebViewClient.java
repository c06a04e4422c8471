package com.renravel.zbi.webplayer;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.zbi.Routes;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.interfaces.Route;

/**
 * Class used to handle page events and URL navigation of the web player.
 */
public class WebPlayerWebViewClient extends WebViewClient {
    private static final String TAG = WebPlayerWebViewClient.class.getSimpleName();

    protected static final String EXTERNAL_BROWSER_PARAMETER = "z_external";

    private WebView mWebView;
    private OnPageActionListener mOnPageActionListener;
    private boolean mAllowBrowsing;
    // Set once this view has started its first page. Until then an http or https page is the
    // view's own start page, which loads even when browsing is not allowed.
    private boolean mPageStarted;

    public WebPlayerWebViewClient(WebView webView) {
        this(webView, null);
        mAllowBrowsing = false;
    }

    /**
     * With a listener, the view's client becomes a new one-argument instance with the listener set
     * afterwards, not this object. The one-argument path passes null, so construction does not
     * recurse.
     */
    public WebPlayerWebViewClient(WebView webView, OnPageActionListener listener) {

        this.mWebView = webView;
        this.mOnPageActionListener = listener;

        // Initialize the listeners if needed
        if (listener != null) {
            webView.setWebChromeClient(new WebPlayerChromeClient());
            WebPlayerWebViewClient webCli = new WebPlayerWebViewClient(webView);
            webCli.setOnPageActionListener(listener);
            webView.setWebViewClient(webCli);
        }

        this.mAllowBrowsing = false;
    }


    // When a web page is finished loading, send inject device information to the
    // webplayer.
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished: " + url);

        // Sent before resetWebQueue, so DeviceInfo is defined by the time the page is told its
        // queue is ready.
        String deviceInfo = "DeviceInfo = { available : true };";

        // Native client will send device information to the web player
        ClientToWebRequest.sendDeviceInfo(mWebView, deviceInfo);
        ClientToWebRequest.resetWebQueue(mWebView);

        Log.i(TAG, "WebView dimension: " +
                String.valueOf(mWebView.getWidth()) + "x" +
                String.valueOf(mWebView.getHeight() + " pixels"));

        if (mOnPageActionListener != null) {
            mOnPageActionListener.onPageFinished(view, url);
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted: " + url);

        if (mOnPageActionListener != null) {
            mOnPageActionListener.onPageStarted(view, url, favicon);
        }
        mPageStarted = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onReceivedError: " + failingUrl);

        if (mOnPageActionListener != null) {
            mOnPageActionListener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // Local file URLs are loaded directly; other URLs are dispatched to a matching route.
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        // Returning false lets the WebView load the URL itself.
        boolean handled = false;

        // A null url throws here.
        if ( url.startsWith("file://") ) {
            // Load local file path to the web view
            mWebView.loadUrl(url);
            handled = true;
        } else {
            // Allow the default handler for routes that apply to web views otherwise
            // dispatch the respective actions to their routes.
            if ( ZBi.getInstance().getRoutes() != null ) {

                // Routes are tried in list order, and the first one that matches and starts an
                // activity wins.
                for ( Route route : ZBi.getInstance().getRoutes() ) {
                    if ( route.matchesScheme(url) ) {

                        // If the route is an http or https one, continue to the default handler only when browsing is allowed
                        if (route.getName().equals(Routes.getRoutesMap().get(Routes.Type.HTTP).getName())) {
                            // Leaves handled false only when browsing is allowed or for the start page, so http and https pages load in this WebView.
                            handled = !mAllowBrowsing && mPageStarted;
                            break;
                        }

                        // Here the route matches, so let's forward the intent to whom is listening
                        try {
                            mWebView.getContext().startActivity(route.getIntent(url));

                            handled = true;
                            break;

                            // Skip any error that may occur if matching routes with the same scheme fail.
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Error executing route for url" + url, e);
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Indicates that the app is allowed to proceed to any other page.
     */
    public void setAllowBrowsing(boolean allow) {
        mAllowBrowsing = allow;
    }


    /**
     * Interface used to communicate the web client actions.
     */
    public interface OnPageActionListener {
        public void onPageStarted(WebView v, String url, Bitmap favicon);
        public void onPageFinished(WebView v, String url);
        public void onReceivedError(WebView v, int errorCode, String description, String failingUrl);
    }

    public OnPageActionListener getOnPageActionListener() {
        return mOnPageActionListener;
    }

    /**
     * Sets a listener for page actions
     */
    public void setOnPageActionListener(OnPageActionListener pal) {
        this.mOnPageActionListener = pal;
    }

}
