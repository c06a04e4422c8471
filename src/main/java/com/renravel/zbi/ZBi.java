/*
 * Holds the process-wide state of the web bridge in one lazily created singleton: the WebView,
 * both registries, the route list, config, orientation properties and ad tracking. setup prepares
 * a WebView's settings, exposes a JavaScript bridge on it and stores it. Later callbacks,
 * client-to-web managers and buildZBiRequest's dimension lookup all act on that stored WebView, so
 * setup or setWebView has to come first. Static helpers recognise "zz" URIs, map them to http, and
 * add version and dimension query parameters to outgoing requests.
 */
package com.renravel.zbi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.renravel.zbi.utilities.AdTrackingManager;
import com.renravel.zbi.utilities.ClientToWebManager;
import com.renravel.zbi.utilities.FacebookUtility;
import com.renravel.zbi.utilities.InternalRegistry;
import com.renravel.zbi.utilities.OrientationProperties;
import com.renravel.zbi.utilities.WebViewUtility;
import com.renravel.zbi.webplayer.ClientToWebRequest;
import com.renravel.zbi.webplayer.WebClientBridge;
import com.renravel.zbi.webplayer.command.interfaces.CommandError;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.util.Vector;

public final class ZBi {

    /**
     * For parsing objects into strings
     */
    public static Gson Gson_Parser = Config.Gson_Parser;

    private static ZBi instance;

    private WebView webView;

    private WebClientBridge.OnPageInteraction onPageInteractionListener;

    private AdTrackingManager adTrackingManager;

    private Registry registry;
    private InternalRegistry internalRegistry;

    private Vector<Route> routes;
    private Config config;
    private OrientationProperties orientationProperties;

    private ZBi() {
        // Defaults built once per instance; routes come from Routes.getRoutesSet, so the order of
        // matches follows that list.
        this.registry = new Registry().initZBiRegistry();
        this.internalRegistry = new InternalRegistry();
        this.routes = Routes.getRoutesSet();
        this.config = new Config();
        this.orientationProperties = new OrientationProperties();
        this.adTrackingManager = new AdTrackingManager();
    }

    /**
     * Synchronized so that two threads calling this for the first time still create one instance.
     */
    public synchronized static ZBi getInstance() {
        if (instance == null) {
            instance = new ZBi();
        }
        return instance;
    }

    public static boolean isZBiUri(Uri uri) {
        // True for any scheme starting with "zz", such as "zzvideo", "zzbrandblast" or
        // "zzbrowser"; a null uri gives false.
        return (uri == null) ? false : uri.getScheme().startsWith("zz");
    }

    public static Uri convertZBiUri(Uri uri) {
        final Uri.Builder builder = uri.buildUpon();
        builder.scheme("http");
        return builder.build();
    }

    public static Uri buildZBiRequest(Uri uri) {
        // Any URI whose text contains "doubleclick" is returned with no parameters added.
        if (!uri.toString().contains("doubleclick")) {
            if (uri.getQuery() == null || (uri.getQuery().contains("http") && !uri.getQuery().contains("?"))) {
                uri = Uri.parse(uri.toString() + "?");
            }
            final Uri.Builder builder = uri.buildUpon();
            // Adds one parameter for each enabled Config.Version, in enum order, followed by one
            // for each WebView dimension.
            for (Config.Version version : Config.Version.values()) {
                if (version.getEnabled()) {
                    builder.appendQueryParameter(version.getName(), version.getVersion());
                }
            }
            // Reads dimensions from the singleton's stored WebView, so this needs setup or
            // setWebView to have run.
            for (WebViewUtility.Dimension dimension : WebViewUtility.getInstance(ZBi.getInstance().getWebView()).getDimensions()) {
                builder.appendQueryParameter(dimension.name, String.valueOf(dimension.value));
            }
            uri = builder.build();
        }
        return uri;
    }

    /**
     * Sends data back to the WebViewClient.
     * Note:  The parser should be used to create JSON data.
     *
     * @param requestId The Request ID
     * @param data      A JSON string including the information needed by the Web Developer.
     * @param error     An String identifying the error
     */
    public void sendClientCallback(String requestId, String data, String error) {
        // Goes to the stored WebView, which stays null until setup or setWebView is called.
        ClientToWebRequest.sendClientCallback(
                this.getWebView(),
                requestId,
                data,
                error);
    }

    public void sendClientErrorCallback(String requestId, CommandError error) {
        // Sends the error's message and code to the page as separate values.
        ClientToWebRequest.clientErrorCallback(
                this.getWebView(),
                requestId,
                error.getMessage(),
                error.getCode());
    }

    public ClientToWebManager getClientToWebManager() {
        // Builds a new manager on each call, bound to whichever WebView is stored at that moment.
        return new ClientToWebManager(this.getWebView());
    }

    /**
     * Set up WebView for ZBi:
     * - Configure WebView
     * - Set the WebView for the ZBi instance
     * - Reset the Facebook queue
     *
     * @param webView WebView to setup
     */
    public void setup(WebView webView) {
        // The WebView is configured and given its bridge before it becomes the stored instance and
        // before the Facebook queue is reset.
        setupExternalWebView(webView);
        this.webView = webView;
        FacebookUtility.getInstance().resetQueue();
    }

    /**
     * Set up WebView for ZBi:
     * - Configure WebView
     * - Add the JavaScript bridge
     *
     * @param webView WebView to setup / override with custom settings
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupExternalWebView(WebView webView) {
        final WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        /**
         * Never use the cache, always load from the network.
         */
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setSupportMultipleWindows(false);

        settings.setAppCacheEnabled(true);

        // The app cache lives in the Context's cache directory and web databases in its files
        // directory.
        settings.setAppCachePath(webView.getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheMaxSize(10 * 1024 * 1024); // 10MB

        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(webView.getContext().getFilesDir().getAbsolutePath());

        /**
         * Transparent background.
         */
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        /**
         *  Add Bridge
         */
        WebClientBridge Bridge = new WebClientBridge(webView);
        // The listener held at this moment is handed to the new bridge, so set it on ZBi before
        // calling setup if this bridge should get it.
        Bridge.setOnPageInteractionListener(onPageInteractionListener);

        /**
         * Exposed to JavaScript under the bridge's class name.
         */
        webView.addJavascriptInterface(Bridge, WebClientBridge.class.getSimpleName());
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Setters return this so calls can be chained; each replaces the reference outright.
     */
    public ZBi setRegistry(Registry registry) {
        this.registry = registry;
        return this;
    }

    public InternalRegistry getInternalRegistry() {
        return internalRegistry;
    }

    public ZBi setInternalRegistry(InternalRegistry internalRegistry) {
        this.internalRegistry = internalRegistry;
        return this;
    }

    public Vector<Route> getRoutes() {
        // Returns the live Vector, so callers that add or remove routes change the list this
        // singleton holds.
        return routes;
    }

    public ZBi setRoutes(Vector<Route> routes) {
        this.routes = routes;
        return this;
    }

    public Config getConfig() {
        return config;
    }

    public ZBi setConfig(Config config) {
        this.config = config;
        return this;
    }

    public OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    public ZBi setOrientationProperties(OrientationProperties orientationProperties) {
        this.orientationProperties = orientationProperties;
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        // Only stores the reference; unlike setup it changes no settings, adds no bridge and
        // leaves the Facebook queue as it is.
        this.webView = webView;
    }

    public WebClientBridge.OnPageInteraction getOnPageInteractionListener() {
        return onPageInteractionListener;
    }

    public void setOnPageInteractionListener(WebClientBridge.OnPageInteraction onPageInteractionListener) {
        this.onPageInteractionListener = onPageInteractionListener;
    }

    public AdTrackingManager getAdTrackingManager() {
        return adTrackingManager;
    }
}
