/*
 * Sends script from native code into the page by turning JavaScript snippets into javascript: URLs
 * and loading them into an ObservableWebView. Each public method does nothing when the view is
 * null. Otherwise it builds a snippet wrapped in try/catch, so an error on the page side is only
 * logged to the browser console, and hands it to postToHandler. That helper queues the load on the
 * main looper of the view's context, so callers may run on any thread, and loads run in the order
 * they were posted.
 */
package com.renravel.zbim.zbicommon.webplayer;

import android.os.Handler;

import com.renravel.zbim.ObservableWebView;
import com.renravel.zbim.zbicommon.ZBi;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientToWebRequest {

    /**
     * Placeholder 1 is the request id, 2 the JSON text and 3 the console log prefix; the id and
     * the JSON both land inside single quotes as JavaScript strings.
     */
    protected static final String CLIENT_CALLBACK = "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}";

    protected static final String CLIENT_ERROR_CALLBACK = "javascript:try{Api.clientErrorCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}";

    protected static final String URL_ENCODE_STR = "UTF-8";

    private static final Logger logger = LoggerFactory.getLogger(ClientToWebRequest.class);

    private static final String TAG = ClientToWebRequest.class.getSimpleName();

    public static void resetWebQueue(final ObservableWebView webView) {
        if (webView != null) {
            logger.debug("ClientToWebRequest:resetWebQueue({})", webView.toString());

            final String javaScript = "javascript:try{Api.queueReady();}catch(e){ console.log('Error executing resetWebQueue: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    public static void sendDeviceInfo(ObservableWebView webView, final String deviceInfo) {
        if (webView != null) {
            // deviceInfo is spliced in as raw script, not quoted, so it must itself be valid
            // JavaScript statements.
            final String javaScript = "javascript:try{" + deviceInfo + "}catch(e){console.log('Error executing sendDeviceInfo: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    public static void clientErrorCallback(ObservableWebView webView, final String requestId, final String message, final Integer code) {
        if (webView != null) {
            final Map<String, Object> error = new HashMap<>();
            error.put("message", message);
            error.put("code", code);

            final String json = ZBi.Gson_Parser.toJson(error);

            // Unlike the success path, the error object goes in as a literal, not a quoted string.
            // Message "fail" and code 3 give Api.clientErrorCallback('r1',
            // {"message":"fail","code":3}), with the key order set by the HashMap.
            final String javaScript = "javascript:try{Api.clientErrorCallback('" + requestId + "', " + json + ");}catch(e){console.log('Error executing clientErrorCallback: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    public static void sendClientCallback(ObservableWebView webView, final String requestId, final String json, final String TAG) {
        if (webView != null) {
            // The TAG parameter shadows the class field. For requestId r1, json {} and TAG Cmd
            // this yields javascript:try{Api.clientCallback('r1',
            // '{}');}catch(e){console.log('Cmd: ' + e);}.
            final String javaScript = String.format(CLIENT_CALLBACK, requestId, json, TAG);
            postToHandler(webView, javaScript);
        }
    }

    protected static void postToHandler(final ObservableWebView webView, final String javaScript) {
        // A new Handler is bound to the main looper on every call, because WebView methods such as
        // loadUrl must run on the thread that owns the view. The view must be non-null, which the
        // public callers check first.
        final Handler mainHandler = new Handler(webView.getContext().getMainLooper());

        final Runnable webRunnable = new Runnable() {
            @Override
            public void run() {
                logger.debug("Sending to web: {}", javaScript);
                webView.loadUrl(javaScript);
            }
        };
        mainHandler.post(webRunnable);
    }
}
