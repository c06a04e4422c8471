package com.renravel.zbim.zbicommon;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.renravel.zbim.ObservableWebView;
import com.renravel.zbim.zbicommon.utilities.AdStreamManager;
import com.renravel.zbim.zbicommon.utilities.AdTrackingManager;
import com.renravel.zbim.zbicommon.utilities.ClientToWebManager;
import com.renravel.zbim.zbicommon.utilities.FacebookUtility;
import com.renravel.zbim.zbicommon.utilities.InternalRegistry;
import com.renravel.zbim.zbicommon.utilities.OrientationProperties;
import com.renravel.zbim.zbicommon.utilities.WebViewUtility;
import com.renravel.zbim.zbicommon.webplayer.ClientToWebRequest;
import com.renravel.zbim.zbicommon.webplayer.WebClientBridge;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.CommandError;
import com.renravel.zbim.zbicommon.webplayer.interfaces.Route;

import java.util.Vector;

/**
 * A class that contains all of the components of ZBi
 */
public final class ZBi {

    public static Gson Gson_Parser = Config.Gson_Parser;

    // singleton instance
    private static ZBi instance = new ZBi();
    private ObservableWebView webView;

    private Registry registry = new Registry().initZBiRegistry();
    private InternalRegistry internalRegistry = new InternalRegistry();
    private Vector<Route> routes = Routes.getRoutesSet();
    private Config config = new Config();
    private OrientationProperties orientationProperties = new OrientationProperties();
    private AdTrackingManager adTrackingManager = new AdTrackingManager();
    private AdStreamManager adStreamManager = new AdStreamManager();

    private View mCustomMicrositeView;
    private String mCustomMicrositeCloseButtonName;
    private String mCustomMicrositeBackButtonName;
    private String mCustomMicrositeWebViewName;

    /**
     * Private contructor for the singleton
     */
    private ZBi() {

    }

    public synchronized static ZBi getInstance() {
        return instance;
    }

    /**
     * @param uri The URI that ZBi may or may not be interested in
     * @return True if ZBi should handle the uri, false if the URI is not related to ZBi and may be
     * handled by other parts of the application.
     */
    public static boolean isZBiUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        return uri.getScheme().startsWith("zz");
    }

    /**
     * @param uri The URI to be converted from zz://.
     * @return http URI for the same location
     */
    public static Uri convertZBiUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.scheme("http");
        return builder.build();
    }

    /**
     * Decorate an arbitrary URI with appropriate settings to make a ZBi request
     *
     * @param uri Forge a ZBi request on the supplied URI
     * @return The ZBi-fied URI
     */
    public static Uri buildZBiRequest(Uri uri) {
        if (!uri.toString().contains("doubleclick")) {
            if (uri.getQuery() == null || (uri.getQuery().contains("http") && !uri.getQuery().contains("?"))) {
                // if no query exists, or the query holds a URL without "?", concatenate "?"
                uri = Uri.parse((uri.toString() + "?"));
            }
            Uri.Builder builder = uri.buildUpon();
            // append all values from Config.Version
            for (Config.Version version : Config.Version.values()) {
                if (version.getEnabled()) {
                    // only append if enabled
                    builder.appendQueryParameter(version.getName(), version.getVersion());
                }
            }

            // append values from Dimensions
            Vector<WebViewUtility.Dimension> dimensions = WebViewUtility.getInstance(getInstance().getWebView()).getDimensions();
            for (WebViewUtility.Dimension dimension : dimensions) {
                builder.appendQueryParameter(dimension.name, String.valueOf(dimension.value));
            }
            uri = builder.build();
        }
        return uri;
    }

    public void sendClientCallback(String requestId, String result, String err) {
        ClientToWebRequest.sendClientCallback(getWebView(), requestId, result, err);
    }

    public void sendClientErrorCallback(String requestId, CommandError e) {
        ClientToWebRequest.clientErrorCallback(getWebView(), requestId, e.getMessage(), e.getCode());
    }

    public ClientToWebManager getClientToWebManager() {
        return new ClientToWebManager(getWebView());
    }

    /**
     * Sets up ZBi for external app consumption and initializes backing datastructures.
     *
     * @param webView The external WebView object
     */
    public void setup(ObservableWebView webView) {
        // override ZBi WebView settings to play nice
        setupExternalWebView(webView);
        this.webView = webView;
        FacebookUtility.getInstance().resetQueue();
    }


    /**
     * Apply display properties and inject the client bridge into an external WebView in order to
     * properly display content packaged specifically for ZBi
     *
     * @param webView The external WebView
     */
    public void setupExternalWebView(ObservableWebView webView) {
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // inject client proxy methods
        WebClientBridge bridge = new WebClientBridge(webView);
        webView.addJavascriptInterface(bridge, "WebClientBridge");
    }

    /**
     * @return The custom application developer defined data csources
     */
    public Registry getRegistry() {
        return registry;
    }

    /**
     * Override the default Registrar endpoints
     *
     * @param registry Developer defined data sources
     */
    public ZBi setRegistry(Registry registry) {
        this.registry = registry;
        return this;
    }

    /**
     * @return The registry which contains all ZBi modules reflections, and data sources.
     */
    public InternalRegistry getInternalRegistry() {
        return internalRegistry;
    }

    /**
     * Overrides the Internal Registry, including modules, reflections, and data sources. WARNING
     * DANGER WILL ROBINSON
     *
     * @param internalRegistry Custom definition of developer's internal reflections
     */
    public ZBi setInternalRegistry(InternalRegistry internalRegistry) {
        this.internalRegistry = internalRegistry;
        return this;
    }

    /**
     * @return Routes are ZBi defined endpoints
     */
    public Vector<Route> getRoutes() {
        return routes;
    }

    /**
     * Override the default enpoints, WARNING DANGER WILL ROBINSON
     *
     * @param routes Developer defined routes for Registrar
     */
    public ZBi setRoutes(Vector<Route> routes) {
        this.routes = routes;
        return this;
    }

    /**
     * @return Static configurations for ZBi
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Configuration options are bundled
     *
     * @param config Developer defined Config
     */
    public ZBi setConfig(Config config) {
        this.config = config;
        return this;
    }

    /**
     * @return Modal view context properties of ZBi
     */
    public OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    /**
     * Set the orientation information for all the views managed by ZBi
     *
     * @param orientationProperties Properties for views in a modal context
     */
    public ZBi setOrientationProperties(OrientationProperties orientationProperties) {
        this.orientationProperties = orientationProperties;
        return this;
    }

    /**
     * Get the web view component assosiated with the content
     */
    public ObservableWebView getWebView() {
        return webView;
    }

    public void setWebView(ObservableWebView webView) {
        this.webView = webView;
    }

    /**
     * @return An ad tracking Manager and related functionality
     */
    public AdTrackingManager getAdTrackingManager() {
        return adTrackingManager;
    }

    /**
     * @return The Ad stream related manager and functionality
     */
    public AdStreamManager getAdStreamManager() {
        return adStreamManager;
    }


    /**
     * Allows a custom Microsite Chrome to be set. This give the ability for microsities to be hosted externally
     * in CMS style tools if the developer desires that.
     * IMPORTANT: Calling this method does not guarantee the chrome will be used. That is entirely in
     * the hands of the content authors.
     *
     * @param chromeView      The custom chrome to give to ZBi. It is detached from any parent view
     *                        when it is retrieved.
     * @param closeBtnName    The Id of the close button in our custom chrome view
     * @param backBtnName     The Id of the back button in our custom chrome view
     * @param webViewName     The Id of the micrositeWebView in the custom chrome view
     * @throws IllegalArgumentException If chromeView, closeBtnName or webViewName are null.
     */
    public void setCustomChromeView(View chromeView, String closeBtnName, String backBtnName, String webViewName)
            throws IllegalArgumentException {
        if(chromeView == null || closeBtnName == null || webViewName == null){
            throw new IllegalArgumentException("view, closeBtnName, and webViewName are required parameters");
        }
        mCustomMicrositeView = chromeView;
        mCustomMicrositeCloseButtonName = closeBtnName;
        mCustomMicrositeBackButtonName = backBtnName;
        mCustomMicrositeWebViewName = webViewName;
    }

    public View getCustomChromeView() {
        if(mCustomMicrositeView != null && mCustomMicrositeView.getParent() != null) {
            ((ViewGroup) mCustomMicrositeView.getParent()).removeView(mCustomMicrositeView);
        }
        return mCustomMicrositeView;
    }

    public String getCustomChromeCloseButtonName() {
        return mCustomMicrositeCloseButtonName;
    }

    public String getCustomChromeBackButtonName() {
        return mCustomMicrositeBackButtonName;
    }

    public String getCustomChromeWebViewName() {
        return mCustomMicrositeWebViewName;
    }
}
