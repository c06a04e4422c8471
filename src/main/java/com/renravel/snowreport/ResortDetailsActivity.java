/*
 * Shows the detail page for one favorite resort in a WebView, building its URL from the resort id
 * in the start intent, the unit settings and the configured version. The page talks back to native
 * code by loading resources whose path ends in "client_notify". ResortDetailsWebViewClient parses
 * their query to finish the activity, update metrics and ads, show or hide the share button, or
 * open external links. A history counter goes up on each visited-history update and down by two on
 * an in-page back, and it decides whether back goes through the page's JavaScript or finishes the
 * activity. The previous and next menu items are enabled from the resort's position in the
 * favorites list.
 */
package com.renravel.snowreport;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.SharingUtil;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.ads.AdManager;
import com.renravel.snowreport.utilities.ClearViewBridge;
import com.renravel.snowreport.utilities.FavoritesManager;
import com.renravel.zbi.webplayer.WebPlayerChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;

/*
 * This activity displays the detail page for a particular resort
 * The URL is determined according to the Resort ID passed in the start Bundle
 */
public class ResortDetailsActivity extends RenravelActivityBase {

    /**
     * Intent extra flag; when true, onSuccessfulCreate applies the sliding theme before the layout
     * is inflated.
     */
    public static final String EXTRA_OTS_LOAD_REVERSED = "from_right";

    private static final String TAG = ResortDetailsActivity.class.getSimpleName();
    private static final String RESORTS_SECTION_NAME = "resort";
    private static final String APP_KEY = "Application";
    private static final String DEBUG_KEY = "Debug";

    private ClearViewBridge clearViewBridge;
    private String resortId;
    private String contentUrl;
    /**
     * Both flags are computed once in onSuccessfulCreate and read each time the options menu is
     * prepared.
     */
    private boolean previousEnabled = false;
    private boolean nextEnabled = false;
    private WebView webview;
    /**
     * Becomes true on the first client_notify message from the page; until then the back key
     * always finishes the activity.
     */
    private boolean pageLoaded = false;
    /**
     * Incremented by every doUpdateVisitedHistory call, including the initial load, and reduced by
     * two on each in-page back; values above 1 allow going back inside the page.
     */
    private int mHistoryCount = 0;
    /**
     * The first view notification only sets the metric name; later ones also record a view and
     * reload ads.
     */
    private boolean firstPageView = true;
    /**
     * Set from the "Debug" entry of the "Application" config map; enables the HTML dump interface
     * and the debugTimer URL parameter.
     */
    private boolean debugMode = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme is set before setContentView so that it applies to the inflated layout.
        if (getIntent().getBooleanExtra(EXTRA_OTS_LOAD_REVERSED, false))
            setTheme(R.style.SlidingTheme);

        // set content
        setContentView(R.layout.resortdetails);
        registerBackButton(R.id.back);
        registerShareButton(R.id.share);

        // Boolean.valueOf yields true only for "true", ignoring case; a missing map or entry
        // leaves debug mode off.
        HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey(APP_KEY);
        if (config != null) {
            String tmp = (String)config.get(DEBUG_KEY);
            if (tmp != null)
                debugMode = Boolean.valueOf(tmp);
        }

        sectionName = RESORTS_SECTION_NAME;

        // get resort ID from Bundle, else exit activity
        Bundle startParams = getIntent().getExtras();
        if (startParams != null) {
            // Missing extras or a missing key leave resortId null, which closes the activity just
            // below.
            resortId = startParams.getString("BUNDLE_PARAM_FCM_PUSH_EXTRA", null);
        }

        if (resortId == null) {
            finish();
            return;
        }

        // Check favorites and exit if we can't find the resort ID
        HashMap<String, Object> resort = FavoritesManager.getSharedManager().getResortForId(resortId);
        // Only resorts known to FavoritesManager can be shown; any other id closes the activity.
        if (resort == null) {
            finish();
            return;
        }

        // Set the custom URL for this resort
        contentUrl = (String) ConfigManager.getInstance().hashmapForKey("URLs").get("Resort") + resortId;

        // The flags are inverted from the settings: cm=true when imperial height is off,
        // celsius=true when imperial temperature is off. With both imperial defaults the query is
        // "?cm=false&celsius=false&version=" followed by the configured Version.
        contentUrl += ("?cm="  + (SettingsActivity.useImperialHeight(this)?"false":"true"));
        contentUrl += ("&celsius=" + (SettingsActivity.useImperialTemperature(this)?"false":"true"));
        contentUrl += ("&version=" + ConfigManager.getInstance().hashmapForKey("URLs").get("Version"));

        // Setup webview for this resort
        webview = getWebView();
        // The client counts history, reveals the layout when a page finishes, handles
        // client_notify messages and sends page-initiated navigation to outside apps.
        webview.setWebViewClient(new ResortDetailsWebViewClient());
        webview.setWebChromeClient(new WebPlayerChromeClient());
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Setup a bridge between JavaScript and native Java calls.
        clearViewBridge = new ClearViewBridge(webview);
        // Exposes ClearViewBridge to the page's JavaScript as window.resortDetailBridge.
        webview.addJavascriptInterface(clearViewBridge, "resortDetailBridge");
        // HTMLOUT exists only in debug mode, and only then does onPageFinished call it to log the
        // page HTML.
        if (debugMode)
            webview.addJavascriptInterface(new ShowHTMLInterface(), "HTMLOUT");

        // Appended last, so debugTimer follows the version parameter.
        if (debugMode)
            contentUrl += "&debugTimer=true";

        Log.d(TAG, MessageFormat.format("Loading URL: {0}", contentUrl));
        webview.loadUrl(contentUrl);

        // enable previous button if this isn't the first page
        previousEnabled = (FavoritesManager.getSharedManager().getIndexForResortWithId(resortId) > 0);

        // enable next button if this isn't the last page
        nextEnabled = !(FavoritesManager.getSharedManager().getIndexForResortWithId(resortId)
                >= (FavoritesManager.getSharedManager().getNumberOfResorts() - 1));

        // This initial metric name is replaced when the page sends a view notification.
        setMetricName("/ContentView/"+sectionName);
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.resort_detail_menu, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enabled state is refreshed from the two flags each time the menu is prepared.
        MenuItem prev = menu.findItem(R.id.previousButton);
        prev.setEnabled(previousEnabled);

        MenuItem next = menu.findItem(R.id.nextButton);
        next.setEnabled(nextEnabled);

        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only share is handled here, and every selection, share included, is still passed to the
        // base class.
        switch (item.getItemId()) {
            case R.id.shareButton:
                onShare();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This function is triggered by the Share button.
     * It uses SharingUtil to create the share dialog.
     */
    private void onShare() {
        Log.d(TAG, "onShare");
        // Reads the id again from the intent extras instead of the resortId field.
        String resId = getIntent().getExtras().getString("BUNDLE_PARAM_FCM_PUSH_EXTRA");
        HashMap<String, Object> resort = FavoritesManager.getSharedManager().getResortForId(resId);

        HashMap<?, ?> sharingMap = ConfigManager.getInstance().hashmapForKey("Share");
        // Without a "Share" config map no dialog opens, but the share button is still re-enabled
        // below.
        if (sharingMap != null) {
            String name = (String) resort.get("name");
            // __TITLE__ becomes the resort name in both subject and text, and __EXCERPT__ becomes
            // the snowfall and temperature strings.
            String subject = sharingMap.get("Subject").toString().replace("__TITLE__", name);
            String text = sharingMap.get("Text").toString().replace("__TITLE__", name);
            text = text.replace("__EXCERPT__", "Snow fall: " + FavoritesManager.getSnowfallStringForResort(resort) + ", Temperature: " + FavoritesManager.getTemperatureStringForResort(resort));

            String showcase = (String) ConfigManager.getInstance().hashmapForKey("URLs").get("Showcase");
            SharingUtil shareUtil = new SharingUtil(this, "Default");
            // Shares the configured showcase URL together with this resort's content URL.
            shareUtil.onShare(subject, showcase, text, contentUrl);
        }

        // Re-enables the share button 500 ms later, undoing the disable done in its click
        // listener.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Button b = (Button) findViewById(R.id.share);
                if (b != null)
                    b.setEnabled(true);
            }
        }, 500);
    }

    /**
     * The layout's back button steps back through the page's history instead of closing the
     * activity at once.
     */
    protected void registerBackButton(int id) {
        Button backButton = (Button) findViewById(id);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBackInBrowser();
            }
        });
    }

    protected void registerShareButton(int id) {
        Button backButton = (Button) findViewById(id);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disable the button, wait for the share operation to complete, and then re-enable.
                v.setEnabled(false);
                onShare();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        boolean bCanGoBack = webview.canGoBack();

        // In-page back happens only after the page has sent client_notify, the WebView has history
        // and more than one history entry was counted. Otherwise back finishes the activity, and
        // the back key is always consumed.
        if (pageLoaded && bCanGoBack && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mHistoryCount > 1) {
                goBackInBrowser();
            } else {
                finish();
            }
        } else {
            finish();
        }
        return true;
    }

    /**
     * Used by both the back button and the back key; with a history count of 1 or less it closes
     * the activity.
     */
    private void goBackInBrowser() {
        if (mHistoryCount > 1) {
            // Set breadcrumb flag to decrement
            // since two events that add to the
            // breadcrumb list follow this call:
            // Client.callback('button', 'back');
            mHistoryCount = mHistoryCount - 2;
            webview.loadUrl("javascript:Client.callback('button', 'back');");
        }
        else {
            finish();
        }
    }

    @Override
    protected String getAdSectionName() {
        // The ad section is the "resort" section name set in onSuccessfulCreate.
        return sectionName;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        // Ads are placed in the detailLayout view group.
        return (ViewGroup)findViewById(R.id.detailLayout);
    }

    @Override
    protected WebView getWebView() {
        // onSuccessfulCreate configures the WebView returned here.
        return (WebView)findViewById(R.id.webview);
    }

    // receives various events, e.g. client messages
    private class ResortDetailsWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // After the first page loads the count is 1, so back finishes the activity until the
            // page has added more history.
            mHistoryCount++;
            Log.d(TAG, "History count : " + mHistoryCount);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished: " + url);
            if (debugMode) {
                // Injects script that passes the html element's inner HTML to HTMLOUT.showHTML,
                // which writes it to the log.
                view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
            // Hides the loading indicator and shows the main layout after every finished page
            // load, not only the first.
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            View detailMainLayout = findViewById(R.id.detailMainLayout);
            detailMainLayout.setVisibility(View.VISIBLE);
            // A transparent background lets the layout behind show through; setLayerType exists
            // only from API 11, hence the version check.
            view.setBackgroundColor(0x00000000);
            if ( Build.VERSION.SDK_INT >= 11 )
                view.setLayerType( WebView.LAYER_TYPE_SOFTWARE, null );

            Log.d(TAG, "Webview is visible : " + String.valueOf((view.getWindowVisibility() == View.VISIBLE)));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Uri u = Uri.parse(url);
            String path = u.getEncodedPath();
            // A resource whose encoded path ends in client_notify is handled as a message from the
            // page and is not passed to the base class.
            if (path != null && path.endsWith("client_notify")) {
                pageLoaded = true;
                String query = Uri.parse(url).getEncodedQuery();
                if (query != null) {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    String[] components = query.split("&");

                    for (String component : components) {
                        // Keys are lower-cased; values keep their case (an external link's path is
                        // case-sensitive) and are still URL-encoded. A key without "=" maps to
                        // "true", and a repeated key keeps its last value.
                        String[] params = component.split("=");
                        // For example, "action=unload&View=%2Fresort&debug" gives action=unload,
                        // view=%2Fresort and debug=true. Text after a second "=" is dropped, so
                        // "a=b=c" gives a=b.
                        parameters.put(params[0].toLowerCase(), (params.length > 1) ? params[1] : "true");
                    }

                    if (parameters.get("action") != null) {
                        // Unload opens MainActivity and finishes this one; the checks below still
                        // run for the same message.
                        if (parameters.get("action").equalsIgnoreCase("unload")) {
                            // switch to main ui
                            Intent resortDetailsActIntent = new Intent(getApplication(), MainActivity.class);
                            startActivity(resortDetailsActIntent);

                            // close and free resources from this activity
                            finish();
                        }
                    }

                    if (parameters.get("view") != null) {
                        try {
                            // For example, "%2Fresort" decodes to "/resort", giving the metric
                            // name "/ContentView/resort".
                            String decoded = URLDecoder.decode(parameters.get("view"),
                                    "UTF-8");
                            setMetricName("/ContentView" +  decoded);

                            if (!firstPageView) {
                                // Track view in Metrics
                                Metrics.getInstance().recordView(getMetricName());

                                // reload ads on new page
                                AdManager.getInstance().initAds(getAdSectionName());
                            }

                            firstPageView = false;

                            // The share button is visible only on the "/resort" view, compared
                            // without case.
                            if (decoded.equalsIgnoreCase("/resort"))
                                findViewById(R.id.share).setVisibility(View.VISIBLE);
                            else
                                findViewById(R.id.share).setVisibility(View.INVISIBLE);

                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    if (parameters.get("openexternallink") != null) {
                        try {
                            // The link is URL-decoded and opened with an ACTION_VIEW intent.
                            String decoded = URLDecoder.decode(parameters.get("openexternallink"), "UTF-8");

                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(decoded));
                            startActivity(i);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.d(TAG, "Loading URL: " + url);
                // Other resources go to the default WebViewClient handling.
                super.onLoadResource(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Got URL: " + url);
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(i);
            return true;
        }
    }

    private class ShowHTMLInterface {

        @JavascriptInterface
        public void showHTML(String html)
        {
            Log.d(TAG, html);
        }
    }
}
