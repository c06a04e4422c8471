/*
 * Acts as the WebView client for a content hub: it keeps zbimdb links inside the WebView and
 * offers other links to an external app, serves zbimdb requests from the content database, and
 * denies or passes through other requests depending on state and content source mode. External
 * assets are answered at once with a lazy stream that downloads and checksum-checks the real bytes
 * on first read. Page callbacks are fanned out to weakly held listeners. Each hub, channel or
 * article request ends the previous item's timing, reporting a content_consumed metric and
 * app-indexing stop, then starts timing, metrics and indexing for the new item. The timing fields,
 * the last-loaded item and the outstanding-stream counter are shared across these paths, and the
 * counter is only touched while holding this client's monitor.
 */
package com.renravel.zbim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.renravel.zbim.exceptions.CryptoOperationFailureException;
import com.renravel.zbim.exceptions.IntentionalException;
import com.renravel.zbim.listeners.OnPageActionListener;
import com.renravel.zbim.model.ContentItem;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.ClientToWebRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom WebViewClient
 *
 */
class ContentHubWebViewClient extends WebViewClient {

    /**
     * App-indexing client; it stays null unless checkGooglePlayServices built it, and every method
     * that uses it checks for null first, so indexing is skipped when it is absent.
     */
    private GoogleApiClient mClient;

    /**
     * Tag of requests for external assets. An external asset is stored in the DB as a JSON
     * with a 'url' element holding the URL of the asset and a 'cksum' element holding its checksum.
     */
    private static final String ZBIM_EXTERNAL_REQUEST_TAG = "external";
    /**
     * Key of the download address inside the JSON stored as an external_asset item's content;
     * getExternalAssetData downloads only if this key and the checksum key are both present and
     * non-empty.
     */
    public static final String ZBIM_EXTERNAL_ASSET_URL = "url";
    /**
     * Key of the expected checksum, compared case-insensitively with the string form of the SHA-1
     * digest of the downloaded bytes.
     */
    public static final String ZBIM_EXTERNAL_ASSET_CHECKSUM = "cksum";

    private static final Logger logger = LoggerFactory.getLogger(ContentHubWebViewClient.class);


    private ObservableWebView mWebView;
    /**
     * Listeners are held through WeakReference so registering does not keep them alive; each
     * dispatch loop below drops entries whose referent has been collected. The 5 is only the
     * initial capacity.
     */
    private ArrayList<WeakReference<OnPageActionListener>> pageActionListeners;
    private ZBiMInternal mZBiMInternal;

    /**
     * Constructor
     *
     * @param webView webView from activity UI
     */
    public ContentHubWebViewClient(ObservableWebView webView) {
        mWebView = webView;
        pageActionListeners = new ArrayList<>(5);
        // Obtained once from the web view's context; every manager lookup (state, config, content,
        // metrics, user) goes through it.
        this.mZBiMInternal = ZBiMInternal.getInstance(webView.getContext());
    }


    /**
     * Disconnects the indexing client if one was built; onResume reconnects the same instance.
     */
    public void onStop() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    public void onResume() {
        if (mClient != null) {
            mClient.connect();
        }
    }

    /**
     * The client is built at most once, and only when the config property appIndexingEnabled is
     * true (default false). If Play services are unavailable but the error is user-resolvable, the
     * platform error dialog is shown on the given activity instead. mClient then stays null, so a
     * later call repeats the check.
     */
    public void checkGooglePlayServices(Activity activity) {

        // If google-play-services is available, set up google indexing
        // enabled in config
        if (mClient == null
            && mZBiMInternal.getConfigManager().getBooleanProperty("appIndexingEnabled", false)) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity.getApplicationContext());

            if (result == ConnectionResult.SUCCESS) {
                // Built with the context held by mZBiMInternal, not with the activity passed in,
                // and registered only for the AppIndex API.
                mClient = new GoogleApiClient.Builder(mZBiMInternal.getContext()).addApi(
                        AppIndex.API).build();
                mClient.connect();
            } else if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 9000).show();
            }
        }
    }

    /**
     * Allow activity to register for events around UI view
     * @param listener listener to add
     * @return true if listener added, false otherwise,
     */
    public boolean registerListener(@NonNull OnPageActionListener listener) {
        // A null listener is refused with false; otherwise the result of ArrayList.add is
        // returned, which is always true. Duplicates are not checked, so a listener registered
        // twice receives each event twice.
        return (listener != null) ? this.pageActionListeners.add(new WeakReference<>(listener)) : false;
    }

    /**
     * Returning false lets the WebView load the URL itself; returning true tells it the app took
     * care of it. While the Disabled state is set, every navigation is blocked and no dialog
     * appears. Otherwise only zbimdb URLs load in place, and any other URL is blocked and handled
     * through a dialog.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad) {

        logger.debug("shouldOverrideUrlLoading: {}", urlToLoad);

        boolean retVal;

        // Check to make sure ZBiM is not in lock-down (e.g. because disabled) mode.
        final StateManager stateManager = mZBiMInternal.getStateManager();
        if (stateManager.hasSet(ZBiMState.Disabled)) {
            retVal = true;
            logger.error("{}Content hub cannot load content when ZBiM SDK is in a disabled (lockdown) mode.", "com.renravel.zbim.public_log");
        } else {

            // At this point we have to determine if the URL that we're being asked to load
            // is either a 1.) A zbimdb reference, or 2.) Something else entirely. If #1 is true
            // then we should process the request (e.g. load content), otherwise we offer
            // to open it outside of the app
            Uri url = Uri.parse(urlToLoad);
            if (url.getScheme().equalsIgnoreCase("zbimdb")) {
                retVal = false;
            } else {
                // Built on the web view's context and shown in both branches below; the chosen
                // button decides what happens afterwards.
                AlertDialog.Builder builder = new AlertDialog.Builder(mWebView.getContext());
                // Final copy so the anonymous click listener can capture it for the metric.
                final String externalURL = urlToLoad;

                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, url);

                // resolveActivity returns null when no installed app handles ACTION_VIEW for this
                // URI; in that case only an OK button is offered and nothing is launched.
                if (viewIntent.resolveActivity(mWebView.getContext().getPackageManager()) != null)
                {
                    builder.setMessage("The link you selected must be opened by your default browser. Would you like to leave the app now?");

                    builder.setPositiveButton("Leave",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // The external-link metric is recorded only when the user confirms
                                // with Leave, not on Cancel, and before the activity is started.
                                mZBiMInternal.getMetricsManager().reportExternalLinkClicked(externalURL);
                                mWebView.getContext().startActivity(viewIntent);
                            }
                        });

                    builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                } else {
                    builder.setMessage("The link you selected cannot be opened.");

                    builder.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            }
                        });

                }
                builder.show();

                // true whatever the user picks: the dialog is asynchronous, and the WebView itself
                // must never follow the link; any launch happens later from the Leave button.
                retVal = true;
            }

        }

        return retVal;
    }

    /**
     * Synchronized on this client, the same monitor used by getOkHttpClient,
     * externalAssetRequestsOutstanding and the stream's counter updates. The checks run in this
     * order: a malformed URL gets 400, the Disabled state gets 403, a zbimdb URL is answered from
     * the DB (404 if absent), any other URL in LocalContentOnly mode gets 403, and anything else
     * returns null. A null result lets the WebView fetch the resource normally.
     */
    @Override
    public synchronized WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        logger.debug("shouldInterceptRequest()...url:{}", url);

        WebResourceResponse retVal;

        final StateManager stateManager = mZBiMInternal.getStateManager();

        final ContentManager contentManager = mZBiMInternal.getContentManager();
        URI contentUri;
        try {
            // Attempt to create a URI from the string passed in. If it's malformed,
            // the request is rejected as a bad request.
            contentUri = new URI(url);
        } catch (URISyntaxException ex) {
            // Returned before the Disabled check, so a malformed URL gets 400 even in lockdown.
            return getBadRequestResponse();
        }

        if (stateManager.hasSet(ZBiMState.Disabled)) {
            retVal = getRequestForbiddenResponse();
            logger.error("shouldInterceptRequest()...{}Content hub cannot load content when ZBiM SDK is in a disabled (lockdown) mode.", "com.renravel.zbim.public_log");
        } else if ("zbimdb".equals(contentUri.getScheme())) {

            // Default result, replaced only when a matching item is found below.
            retVal = getResourceNotFoundResponse();
            URI contentUriExcludingUIFragment = null;
            if(contentUri.getFragment() != null) {
                // URL has'#fragment...'
                // Exclude the fragment and continue processing
                logger.debug("has fragment...");
                String strFrag = contentUri.toString();
                strFrag = strFrag.substring(0, strFrag.indexOf('#'));
                try {
                    contentUriExcludingUIFragment = new URI(strFrag);
                } catch (URISyntaxException e) {
                    // This really should NEVER happen....
                    logger.error("Shouldn't ever happen....");
                }
            }

            // Retrieve corresponding ContentItem from DB.
            ContentItem dbData = null;
            if(contentUriExcludingUIFragment != null) {
                // If re-parsing failed above, contentUriExcludingUIFragment is still null and the
                // else branch looks up the full URI, fragment included.
                dbData = contentManager.getContentItemSync(contentUriExcludingUIFragment);
            } else {
                dbData = contentManager.getContentItemSync(contentUri);
            }

            if (dbData != null) {
                // Only hub, channel and article items drive metrics; other stored resources
                // requested by the page do not. recordResourceUsage runs here, on the intercept
                // call, before the response is built.
                if (isHubChannelArticle(dbData)) {
                    recordResourceUsage(dbData);
                }
                if ("external_asset".equalsIgnoreCase(dbData.getResourceType())) {
                    // Returns at once with a lazy stream; the download happens when the WebView
                    // first reads it, so this call does not wait on the network.
                    retVal = getWebResourceResponseForExternalAsset(dbData);
                    logger.debug("shouldInterceptRequest()... {}...External asset status code:{}", url, retVal.toString());
                }
                else {
                    // Stored bytes are served as they are, labelled with the item's MIME type.
                    retVal = getWebResourceResponseForDBAsset(dbData);
                    logger.debug("shouldInterceptRequest()... {}...Internal asset status code:{}", url, retVal.toString());
                }
            } else {
                // URL not found; the not-found response is returned.
                logger.error("shouldInterceptRequest()... {}...URL not be found in the DB", url);
            }
        } else if (mZBiMInternal.getContentSourceMode() == ZBiMContentSourceMode.LocalContentOnly) {
            // When ZBiM is in local-content-only content source mode it must prevent requests to loading
            // resources from locations other than its own private store.
            retVal = getRequestForbiddenResponse();
            logger.warn("shouldInterceptRequest()...{}The following URL is being denied by ZBiM SDK as it does not meet security criteria: {}", "com.renravel.zbim.public_log", contentUri.toString());
        } else {
            // null means "not intercepted": the WebView performs its own network load for this
            // URL.
            retVal = null;
            logger.debug("shouldInterceptRequest()... {}...No, don't intercept...", url);
        }

        return retVal;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Listeners are notified only after the two ClientToWebRequest calls, and super runs last.
        logger.debug("onLoadFinished()...url:{} \n" +
                "\tWebView dimension: {}x{} px", url, String.valueOf(mWebView.getWidth()), String.valueOf(mWebView.getHeight())
        );

        // send device info back upon finishing processing HTML
        String deviceInfo = "DeviceInfo = { available : true };";

        ClientToWebRequest.sendDeviceInfo(mWebView, deviceInfo);
        ClientToWebRequest.resetWebQueue(mWebView);

        // An explicit Iterator is used so itor.remove can drop collected references during the
        // loop; removing inside a for-each loop would throw ConcurrentModificationException. The
        // other callbacks below repeat this pattern.
        Iterator<WeakReference<OnPageActionListener>> itor = this.pageActionListeners.iterator();
        while (itor.hasNext()) {
            OnPageActionListener listener = itor.next().get();
            if (listener == null) {
                // holding weak ref & garbage collected
                itor.remove();
            } else {
            listener.onPageFinished(view, url);
            }
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logger.debug("onLoadStarted(): {}", url);

        // Same dispatch as onPageFinished: collected references are removed, live listeners are
        // called, then super runs.
        Iterator<WeakReference<OnPageActionListener>> itor = this.pageActionListeners.iterator();
        while (itor.hasNext()) {
            OnPageActionListener listener = itor.next().get();
            if (listener == null) {
                // holding weak ref & garbage collected
                itor.remove();
            } else {
            listener.onPageStarted(view, url);
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    /**
     * Overrides the variant of onReceivedError that takes an int error code and a failing URL
     * string; errors are forwarded only through this overload.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        logger.debug("onReceivedError() failingUrl: {} description: {} ", failingUrl, description);

        Iterator<WeakReference<OnPageActionListener>> itor = this.pageActionListeners.iterator();
        while (itor.hasNext()) {
            OnPageActionListener listener = itor.next().get();
            if (listener == null) {
                // holding weak ref & garbage collected
                itor.remove();
            } else {
            listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }


        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        logger.debug("onFormResubmission()");

        // Listeners are told before super; the default WebViewClient implementation sends the
        // dontResend message.
        Iterator<WeakReference<OnPageActionListener>> itor = this.pageActionListeners.iterator();
        while (itor.hasNext()) {
            OnPageActionListener listener = itor.next().get();
            if (listener == null) {
                // holding weak ref & garbage collected
                itor.remove();
            } else {
                listener.onFormResubmission(view, dontResend, resend);
            }
        }

        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        logger.debug("onLoadResource()  url:{}", url);

        // Runs for every resource the page loads, so listeners get one call per resource.
        Iterator<WeakReference<OnPageActionListener>> itor = this.pageActionListeners.iterator();
        while (itor.hasNext()) {
            OnPageActionListener listener = itor.next().get();
            if (listener == null) {
                // holding weak ref & garbage collected
                itor.remove();
            } else {
            listener.onLoadResource(view, url);
            }
        }

        super.onLoadResource(view, url);
    }


    /**
     * A null content array yields a response with a null data stream. Any exception from reading
     * the item gives an empty text/plain response rather than a status code.
     */
    private WebResourceResponse getWebResourceResponseForDBAsset(ContentItem dbItem) {
        WebResourceResponse resourceResponse = null;

        try {
            byte[] dbContentData = dbItem.getContent();

            resourceResponse = new WebResourceResponse(
                    dbItem.getMimeType(),
                    "UTF-8",
                    dbContentData != null ? new ByteArrayInputStream(dbContentData) : null);
        } catch (Exception ex) {
            logger.error("Failed creating response for intercepted request for content data from DB. Exception: {}", ex);
            resourceResponse = new WebResourceResponse("text/plain", "UTF-8", null);
        }

        return resourceResponse;
    }

    /**
     * Constructing the stream increments this client's outstanding-request count; the count drops
     * when the WebView closes the stream.
     */
    private WebResourceResponse getWebResourceResponseForExternalAsset(ContentItem dbItem) {

        // Generate an 'AsyncByteArrayInputStream' that will be the response's data stream.
        // The stream will coordinate downloading of the external resource asynchronously
        // and return binary data when it becomes available.
        WebResourceResponse resourceResponse =
                new WebResourceResponse(
                        dbItem.getMimeType(),
                        "UTF-8",
                        new AsyncByteArrayInputStream(dbItem, this));

        return resourceResponse;
    }

    /**
     * Blocking and static: it throws UnsupportedOperationException on the main thread because
     * execute() waits for the network. It parses the item content as a JSON string map, downloads
     * the url with a tagged request and checks the SHA-1 checksum. Bytes are returned only when
     * the download succeeded and the checksum matched; missing metadata, a non-2xx status or a
     * mismatch all give null. Network failures, including cancellation, surface as IOException.
     */
    protected static byte[] getExternalAssetData(ContentItem contentItem, final OkHttpClient okHttpClient) throws IOException, CryptoOperationFailureException {
        byte[] assetData = null;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new UnsupportedOperationException("getExternalAssetData should never be called on UI thread.");
        }

        final byte[] contentData = contentItem.getContent();
        // new String(byte[]) decodes with the platform default charset.
        final String externalAssetJSON = new String(contentData);
        // The anonymous TypeToken subclass captures the generic type Map<String, String> for Gson.
        final Type mapType = new TypeToken<Map<String, String>>() {}.getType();

        final Map<String, String> externalAssetMap = ZBi.Gson_Parser.fromJson(externalAssetJSON, mapType);

        // Both keys must be present with non-null, non-empty values; for example,
        // {"url":"","cksum":"ab"} takes the else branch, is logged and returns null.
        if (externalAssetMap.containsKey(ZBIM_EXTERNAL_ASSET_URL) && externalAssetMap.containsKey(ZBIM_EXTERNAL_ASSET_CHECKSUM)
                && externalAssetMap.get(ZBIM_EXTERNAL_ASSET_URL) != null && externalAssetMap.get(ZBIM_EXTERNAL_ASSET_URL).isEmpty() == false
                && externalAssetMap.get(ZBIM_EXTERNAL_ASSET_CHECKSUM) != null && externalAssetMap.get(ZBIM_EXTERNAL_ASSET_CHECKSUM).isEmpty() == false) {
            final String externalAssetUrl = externalAssetMap.get(ZBIM_EXTERNAL_ASSET_URL);
            // The shared tag lets cancelOutstandingExternalAssetRequests cancel every such call at
            // once.
            final Request getRequestInternal = new Request.Builder()
                    .tag(ZBIM_EXTERNAL_REQUEST_TAG) // This tag is used to cancel outstanding requests.
                    .url(externalAssetUrl)
                    .build();

            // execute() blocks until a response arrives, up to the timeouts set in getOkHttpClient
            // (10 s connect, 30 s read).
            final Response externalAssetResponse = okHttpClient.newCall(getRequestInternal).execute();

            // isSuccessful is true only for 2xx status codes.
            if (externalAssetResponse.isSuccessful()) {

                // Retrieve data
                assetData = externalAssetResponse.body().bytes();

                // Perform integrity check
                final byte[] assetDataSum = Utilities.getSHA1Digest(assetData);
                final String assetDataSumAsHexString = Utilities.bytesToString(assetDataSum);
                final String expectedChecksumAsHexString = externalAssetMap.get(ZBIM_EXTERNAL_ASSET_CHECKSUM);

                // On a mismatch the bytes are discarded and null is returned, which the stream
                // reports to the WebView as end of data.
                if (assetDataSumAsHexString.equalsIgnoreCase(expectedChecksumAsHexString) == false) {
                    String failureReason = String.format("Request cannot be completed due to a failure to verify the integrity of the retrieved underlying external asset. URL: %s, checksum: %s, downloaded_asset checksum: %s", externalAssetMap.get(ZBIM_EXTERNAL_ASSET_URL), externalAssetMap.get(ZBIM_EXTERNAL_ASSET_CHECKSUM), assetDataSumAsHexString);
                    logger.error(failureReason);
                    assetData = null;
                }
            }
            else {
                logger.error("Failed downloading external asset for intercepted request for content data from DB. Error: {}", externalAssetResponse.message());
                // The unread body is closed so the failed response releases its connection.
                externalAssetResponse.body().close();
            }
        }
        else {
            String failureReason = String.format("Request cannot be completed due to missing external asset metadata. URL: %s, checksum: %s", externalAssetMap.get(ZBIM_EXTERNAL_ASSET_URL), externalAssetMap.get(ZBIM_EXTERNAL_ASSET_CHECKSUM));
            logger.error(failureReason);

        }

        return assetData;
    }

    /**
     * Cancels every queued or running call with the tag, across all streams; a blocked read then
     * gets an IOException, which read() turns into -1.
     */
    protected void cancelOutstandingExternalAssetRequests() {
        // Instead of canceling individual calls, this will cancel all calls
        // tagged as external.
        getOkHttpClient().cancel(ZBIM_EXTERNAL_REQUEST_TAG);
    }

    /**
     * Reads the counter under this client's monitor, the lock the stream constructor and close()
     * use to change it. The result is true while at least one stream has been created and not yet
     * closed, whether or not its download has started.
     */
    protected boolean externalAssetRequestsOutstanding() {
        boolean retVal;
        synchronized (this) {
            retVal = this.mNumberOutstandingAsyncRequests > 0;
        }
        return retVal;
    }

    /**
     * Stream handed to the WebView for external assets. The superclass holds only a one-byte
     * placeholder, and the real data lives in internalByteArrayInputStream, filled by the first
     * successful array read. Each instance raises the client's counter when constructed and lowers
     * it in close().
     */
    public static class AsyncByteArrayInputStream extends ByteArrayInputStream {
        ContentItem mContentItem;
        ContentHubWebViewClient mContentHubWebViewClient;

        /**
         * Stays null until a download succeeds; a failed attempt leaves it null, so the next read
         * tries the download again.
         */
        ByteArrayInputStream internalByteArrayInputStream = null;

        public AsyncByteArrayInputStream(ContentItem contentItem, ContentHubWebViewClient contentHubWebViewClient) {
            // We initialize superclass with a single-byte placeholder array. The actual data is
            // downloaded asynchronously when it is first read.
            super(new byte[1]);

            if (contentItem == null) {
                throw new IllegalArgumentException("contentItem cannot be null.");
            }
            if (contentHubWebViewClient == null) {
                throw new IllegalArgumentException("contentHubWebViewClient cannot be null.");
            }

            mContentItem = contentItem;
            mContentHubWebViewClient = contentHubWebViewClient;

            // Update outstanding number of requests
            synchronized (mContentHubWebViewClient) {
                // Changed only while holding the client's monitor, the same lock
                // externalAssetRequestsOutstanding reads under.
                ++mContentHubWebViewClient.mNumberOutstandingAsyncRequests;
            }

        }

        @Override
        public synchronized /*CALLED FROM MULTIPLE THREADS*/ int read() {
            throw new UnsupportedOperationException("Not implemented. Instead use: read(byte[] buffer, int byteOffset, int byteCount).");
        }

        @Override
        public synchronized /*CALLED FROM MULTIPLE THREADS*/ int read(byte[] buffer, int byteOffset, int byteCount) {
            // These are the values that will be returned to the caller in case of success/failure (respectively).
            int bytesRead = -1; // -1 means no byte read. semantically similar to EOF.

            // Response buffer has not been retrieved yet. This situation is created when client does not request all data available,
            // or when multiple threads try to read data. Either way we ensure only first caller attempts download of data.
            if (internalByteArrayInputStream == null) {
                try {
                    final byte[] assetData = getExternalAssetData(mContentItem, mContentHubWebViewClient.getOkHttpClient());
                    if(assetData == null) {
                        return bytesRead;
                    }
                    internalByteArrayInputStream = new ByteArrayInputStream(assetData);
                }
                catch(IOException | CryptoOperationFailureException e) {
                    // Network errors, including cancellation, and digest failures both become end
                    // of data for the caller.
                    return bytesRead;
                }
            }

            // Cleared all hurdles. Retrieve buffer that has been downloaded either now or before.
            bytesRead = internalByteArrayInputStream.read(buffer, byteOffset, byteCount);

            return bytesRead;
        }

        @Override
        public synchronized int available() {

            // Before the download, MAX_VALUE is reported; afterwards, the number of bytes the real
            // buffer has left.
            int available = Integer.MAX_VALUE; // Initialize it with MAX_VALUE because the response buffer is not available yet,
            // so we cannot have a reasonable estimate of what data is available.

            if(internalByteArrayInputStream != null) {
                available = internalByteArrayInputStream.available();
            }

            return available;
        }

        @Override
        public void close() throws IOException {
            super.close();

            // Update outstanding number of requests
            synchronized (mContentHubWebViewClient) {
                --mContentHubWebViewClient.mNumberOutstandingAsyncRequests;
            }
        }
    }

    /**
     * Lazily creates one shared client under this object's monitor, so concurrent first reads from
     * several streams still get the same instance. Connect and write time out after 10 s, read
     * after 30 s.
     */
    private synchronized OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient();

            mOkHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
            mOkHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
            mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        }

        return mOkHttpClient;
    }
    private OkHttpClient mOkHttpClient;

    /**
     * Start of the current item's visit, in seconds from Utilities.currentTimeSecs; 0 after a
     * report, and set again by recordResourceUsage or resumeCountingTimeForContentConsumed.
     */
    private long mLastLoadedContentTimestamp;
    /**
     * URI string of the item shown before mLastLoadedContentItem, or "" when there was none.
     */
    private String mReferringContentItemId;
    /**
     * Item whose content_consumed metric is still outstanding; recordResourceUsage reports it and
     * then replaces it.
     */
    private ContentItem mLastLoadedContentItem;
    private ArrayList<String> mLastLoadedContentTags;
    /**
     * Number of AsyncByteArrayInputStream objects created and not yet closed.
     */
    private int mNumberOutstandingAsyncRequests;
    /**
     * Seconds summed over intervals that have already been closed for the current item.
     */
    private long mTotalTimeSpentShowingResource;
    /**
     * Start of the open timing interval; 0 means the timer is paused, which is all
     * isCountingTimeForContentConsumed checks.
     */
    private long mStartTimeOfIntervalShowingResource;

    /**
     * Closes any open interval into the total, then reports content_consumed only if the total is
     * above zero, and resets the timing fields. For example, with a load at 100, a pause at 130
     * (total 30), a resume at 200 and this call at 210, duration is 40, start_time 100 and
     * end_time 210. With a zero total nothing is reported and the fields are left as they are. The
     * type assertions run only in debug builds.
     */
    public void reportOutstandingContentConsumedMetric(ContentItem contentItem) {
        if (contentItem == null && BuildConfig.DEBUG) {
            throw new RuntimeException("ZBIM_ASSERT: Attempted reporting content consumed metric, but there's none outstanding.");
        }
        /* Guard against passing a contentItem of a content type other than those supported,
         * as the code in this method assumes that.
         */
        String type = contentItem.getResourceType();
        if (BuildConfig.DEBUG
                 && !type.equals("article")
                 && !type.equals("channel")
                 && !type.equals("hub"))
            throw new RuntimeException(String.format(
            "ZBIM_ASSERT: Attempted reporting content-consumed metric for content item that's not of type: %s, %s, %s",
                    "hub",
                    "channel",
                    "article"
            ));
        logger.debug("reportOutstandingContentConsumedMetric()... uri:{}", mLastLoadedContentItem.getUri().toString());
        // Stop 'hit' timer
        final long now = Utilities.currentTimeSecs();
        if (isCountingTimeForContentConsumed()) {
            mTotalTimeSpentShowingResource += now - mStartTimeOfIntervalShowingResource;
        }
        // Record the visit to this content item if any time was spent showing it
        if (mTotalTimeSpentShowingResource > 0) {

            // Record usage
            final HashMap<String, Object> metricAttributes = new HashMap<>();
            metricAttributes.put("content_id", contentItem.getUri().toString());
            metricAttributes.put("content_type", contentItem.getResourceType());
            metricAttributes.put("start_time", mLastLoadedContentTimestamp);
            metricAttributes.put("referring_content_id", (mReferringContentItemId != null && !mReferringContentItemId.isEmpty()) ? mReferringContentItemId : "");
            metricAttributes.put("end_time", now);
            metricAttributes.put("duration", mTotalTimeSpentShowingResource);
            metricAttributes.put("tags", mLastLoadedContentTags);
            metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
            metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
            metricAttributes.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
            metricAttributes.put("content_session_id", mZBiMInternal.getActiveContentHub().getContentSessionID());

            // For a hub or channel, the first consumption of that item id is recorded through the
            // user manager, so is_new_user is true only the first time.
            if ("hub".equals(contentItem.getResourceType())
                    || "channel".equals(contentItem.getResourceType()))
            {
                final boolean isContentConsumed =
                        mZBiMInternal.getUserManager().isContentConsumed(contentItem.getId());
                // If the content was not consumed before, then this is a new user
                if(!isContentConsumed) mZBiMInternal.getUserManager().recordContentConsumed(contentItem.getId());
                metricAttributes.put("is_new_user", !isContentConsumed);
            }

            mZBiMInternal.getMetricsManager().reportMetric("content_consumed", metricAttributes);

            // Zeroing the interval start stops the timer until recordResourceUsage or
            // resumeCountingTimeForContentConsumed opens a new one.
            mLastLoadedContentTimestamp = 0;
            mTotalTimeSpentShowingResource = 0;
            mStartTimeOfIntervalShowingResource = 0;
        }
    }



    /**
     * Called from shouldInterceptRequest for each hub, channel or article request. The order is:
     * report the previous item's consumed metric and indexing stop, start indexing for the new
     * item, broadcast, restart the timer, report content_started, record article tags, then shift
     * the referring id and the last-loaded item.
     */
    protected void recordResourceUsage(ContentItem contentItem) {
        if (contentItem == null && BuildConfig.DEBUG) {
            throw new IntentionalException("ZBIM_ASSERT: Attempted recording resource usage, but content item is undefined.");
        }

        if (!isHubChannelArticle(contentItem) && BuildConfig.DEBUG) {
            throw new IntentionalException((String.format(
                    "ZBIM_ASSERT: Attempting recording resource usage for a content item of unsupported type: %s. Allowed types are: %s, %s, %s.",
                    contentItem.getResourceType(),
                    "article",
                    "channel",
                    "hub"))
            );
        }

        final String referringContentId;

        // First time we record resource usage or not?
        if (mLastLoadedContentItem == null) {
            // The first item recorded has no referrer.
            referringContentId = "";
        } else {

            referringContentId = mLastLoadedContentItem.getUri().toString();

            // Report the outstanding metric and app indexing action of the previously loaded item.
            logger.debug("recordResourceUsage()  ContentItem.uri:{}", contentItem.getUri().toString());
            // Must run before the timer fields are overwritten below, because it reads the
            // previous item's open interval and accumulated total.
            reportOutstandingContentConsumedMetric(mLastLoadedContentItem);
            reportActionStop(mLastLoadedContentItem);

        }
        reportActionStart(contentItem);

        // Broadcast local-only message letting everyone know what's happening here
        final Intent intent = new Intent("com.renravel.zbim.actions.ContentTypeChanged");
        intent.putExtra("com.renravel.zbim.actionExtras.ResourceType", contentItem.getResourceType());
        intent.putExtra("com.renravel.zbim.actionExtras.ResourceURL", contentItem.getUri());
        intent.putExtra("com.renravel.zbim.actionExtras.ResourceTitle", contentItem.getTitle());
        // sendBroadcastSync delivers to local receivers before returning, on the thread that made
        // this call.
        LocalBroadcastManager.getInstance(this.mZBiMInternal.getContext()).sendBroadcastSync(intent);

        final long now = Utilities.currentTimeSecs();
        mLastLoadedContentTimestamp = now;
        // Timing for the new item opens now, so isCountingTimeForContentConsumed becomes true
        // without a resume call.
        mStartTimeOfIntervalShowingResource = mLastLoadedContentTimestamp;
        mLastLoadedContentTags = contentItem.getTags();

        // Report content-started metric 
        final HashMap<String, Object> metricAttributesA = new HashMap<>();
        metricAttributesA.put("start_time", now);
        metricAttributesA.put("timestamp", now);
        metricAttributesA.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
        metricAttributesA.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
        metricAttributesA.put("content_session_id", mZBiMInternal.getActiveContentHub().getContentSessionID());
        final String userID = mZBiMInternal.getUserManager().getActiveUserID();
        metricAttributesA.put("user_id", userID);
        // is_new_user here comes from isFirstTimeUser on the user id, not from the per-item check
        // used in content_consumed.
        metricAttributesA.put("is_new_user", mZBiMInternal.getUserManager().isFirstTimeUser(userID));
        metricAttributesA.put("content_id", contentItem.getUri().toString());
        metricAttributesA.put("content_type", contentItem.getResourceType());
        metricAttributesA.put("referring_content_id", referringContentId);
        mZBiMInternal.getMetricsManager().reportMetric("content_started", metricAttributesA);

        // If this is an article (as opposed to hub or channel) we need to 'unpack' its tags and record each
        // of them as being 'used' in this current session/visit.
        if ("article".equalsIgnoreCase(contentItem.getResourceType())) {
            ArrayList<String> articleTags = contentItem.getTags();

            // The tag list is converted to an array for recordTagsUsage, attributed to the active
            // user.
            mZBiMInternal.getUserManager()
                    .recordTagsUsage(mZBiMInternal.getActiveUser(), articleTags.toArray(new String[articleTags.size()]));
        }

        // Update 'referring id' BEFORE overwriting `mLastLoadedContentItem`
        mReferringContentItemId =
            (mLastLoadedContentItem != null ? mLastLoadedContentItem.getUri().toString() : "");
        mLastLoadedContentItem = contentItem;
    }

    /**
     * DEBUGGING
     */
    private void debugAppIndexingClient() {
        if(this.mClient != null) {
            boolean connected = this.mClient.isConnected();
            logger.debug("debugAppIndexingClient()...  connected:{}", connected);

        } else {
            logger.debug("debugAppIndexingClient()...  Null mClient!");
        }
    }

    /**
     * Start the client activity for online indexing
     * http://schema.org/ViewAction
     * @param contentItem -START: http://schema.org/ViewAction
     */
    private void reportActionStart(ContentItem contentItem) {

        debugAppIndexingClient();

        if (mClient != null
        && contentItem.getResourceType().equalsIgnoreCase("article")
        ) {
        // only report app indexing for articles
            Action action = getActionForContentItem(contentItem);
            try {
                if (action != null) {
                    logger.info("{} ---> START: {}", "com.renravel.zbim.public_log", action);
                    AppIndex.AppIndexApi.start(mClient, action);
                } else {
                    logger.error("{} ---> Not reporting START action. Original URL is missing from DB.", "com.renravel.zbim.public_log");
                }
            } catch (Exception e) {
                logger.error("reportActionStart()... Caught exception: {}", e.getLocalizedMessage());
            }
        }
    }

    /**
     * End the client activity for current implementation of a resource item
     * http://schema.org/ViewAction
     * @param contentItem END: http://schema.org/ViewAction
     */
    private void reportActionStop(ContentItem contentItem) {

        if (mClient != null
            && "article".equalsIgnoreCase(contentItem.getResourceType())) {
            Action action = getActionForContentItem(mLastLoadedContentItem);
            try {
                if (action != null) {
                    logger.info("{} ---> END: {}", "com.renravel.zbim.public_log" ,action);
                    AppIndex.AppIndexApi.end(mClient, action);
                } else {
                    logger.error("{} ---> Not reporting END action. Original URL is missing from DB.", "com.renravel.zbim.public_log");
                }
            } catch (Exception e) {
                logger.error("reportActionStop()... Caught Exception: {}", e.getLocalizedMessage());
            }
        }
    }

    private Action getActionForContentItem(ContentItem contentItem) {
        Action action;
        if(contentItem.getDeeplinkUri() == null) {
            // If a DeeplinkURI isn't available, then we don't report app-indexing metrics for this action
            action = null;
        } else {
            final String APP_URI_PREFIX = "android-app://" + mZBiMInternal.getContext().getPackageName()
                    + "/zbimdb/";

            final String originalURL = contentItem.getOriginalUrl();
            final String appURI = contentItem.getUri().toString().replace("zbimdb://", APP_URI_PREFIX);

            logger.info("{} ---> ACTION title: {}, original URL: {}, DB URI: {}, app URI: {}",
                    "com.renravel.zbim.public_log",
                    contentItem.getTitle(),
                    originalURL,
                    contentItem.getUri(),
                    appURI);

            action =
                Action.newAction(
                        "http://schema.org/ViewAction",     // action type
                        contentItem.getTitle(),             // action name
                        Uri.parse(originalURL),             // uri
                        Uri.parse(appURI));                 // app- URI
        }
        return action;
    }

    /**
     * Case-insensitive match against three types; it filters which intercepted items update
     * metrics and backs the assertion in recordResourceUsage.
     */
    private boolean isHubChannelArticle(ContentItem item) {
        return "hub".equalsIgnoreCase(item.getResourceType())
                || "channel".equalsIgnoreCase(item.getResourceType())
                || "article".equalsIgnoreCase(item.getResourceType());
    }

    /**
     * Adds the open interval's seconds to the total and marks the timer paused; for example, start
     * 500 and now 530 adds 30. Nothing happens if it is already paused. Debug builds assert the
     * showing-content state.
     */
    public void pauseCountingTimeForContentConsumed() {
        if (isCountingTimeForContentConsumed()) {
            if(BuildConfig.DEBUG) {
                if (!(mZBiMInternal.getStateManager().hasSet(ZBiMState.UIVisibleShowingContent))) {
                    throw new IntentionalException(String.format(
                            "ZBIM_ASSERT: Attempted pausing content consumed metric timer when not in showing-content state."));
                }
            }
            mTotalTimeSpentShowingResource += Utilities.currentTimeSecs() - mStartTimeOfIntervalShowingResource;
            mStartTimeOfIntervalShowingResource = 0;
            logger.debug("Paused counting time for content consumed metric.");
        }
    }

    /**
     * Opens a new interval only when paused, and throws in every build, not just debug, if the
     * showing-content state is not set. If the last report reset the visit start to 0, this
     * interval's start becomes the new visit start.
     */
    public void resumeCountingTimeForContentConsumed() {
        if (!isCountingTimeForContentConsumed()) {

            if (!(mZBiMInternal.getStateManager().hasSet(ZBiMState.UIVisibleShowingContent))) {
                throw new RuntimeException(String.format(
                        "Attempting to start an interval tracking time spent in article, but showing-content state is not set"
                ));
            }

            mStartTimeOfIntervalShowingResource = Utilities.currentTimeSecs();

            // First time counting time for this content item?
            if (mLastLoadedContentTimestamp == 0) {
                mLastLoadedContentTimestamp = mStartTimeOfIntervalShowingResource;
            }
            logger.debug("Resumed counting time for content consumed metric.");
        }
    }

    /**
     * A zero start time marks the paused state, so only positive timestamps count as running.
     */
    protected boolean isCountingTimeForContentConsumed() {
        return mStartTimeOfIntervalShowingResource > 0;
    }

    /**
     * The status-code constructor needs API 21 or later; older devices get the empty generic
     * response instead of a 400.
     */
    private static WebResourceResponse getBadRequestResponse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WebResourceResponse("text/plain", "UTF-8", 400, "ZBiM SDK could not understand request and blocked it.", null, null);
        } else {
            return getGenericErrorResponse();
        }
    }

    /**
     * Same API split as above: 403 on API 21 or later, the empty generic response below it.
     */
    private static WebResourceResponse getRequestForbiddenResponse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "ZBiM SDK blocked request as it violates ZBiM's security model.", null, null);
        } else {
            return getGenericErrorResponse();
        }
    }

    /**
     * Same API split: 404 on API 21 or later, the empty generic response below it.
     */
    private static WebResourceResponse getResourceNotFoundResponse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "ZBiM SDK could not find a resource for the given request.", null, null);
        } else {
            return getGenericErrorResponse();
        }
    }

    private static WebResourceResponse getGenericErrorResponse() {
        // Signal that an error occurred with an empty response, as no status code
        // can be set below API level 21.
        return new WebResourceResponse("text/plain", "UTF-8", null);
    }

}
