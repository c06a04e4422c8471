/*
 * Sends native events and results into a WebView by building javascript: URLs that call functions
 * on the page's Api object and passing them to postToHandler, which loads each one on the main
 * thread. Each script wraps its call in try/catch, so a missing or failing Api function only logs
 * to the browser console with a caller-chosen prefix. Values placed inside quoted script strings
 * are first run through escapeJsString or URL-encoded, so they cannot end the quote.
 */
package com.renravel.zbi.webplayer;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.renravel.zbi.ZBi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ClientToWebRequest {
    private static final String TAG = ClientToWebRequest.class.getSimpleName();

    /**
     * The slots are %1$s for the callback id, %2$s for the payload and %3$s for the console
     * prefix. The first two land inside single-quoted JavaScript strings, so callers must escape
     * or encode them before formatting.
     */
    protected static final String CLIENT_CALLBACK =
            "javascript:try{Api.clientCallback('%1$s', '%2$s');}" +
                    "catch(e){console.log('%3$s: ' + e);}";

    protected static final String CLIENT_ERROR_CALLBACK =
            "javascript:try{Api.clientErrorCallback('%1$s', '%2$s');}" +
                    "catch(e){console.log('%3$s: ' + e);}";

    protected static final String URL_ENCODE_STR = "UTF-8";

    public static void resetWebQueue(WebView webView) {
        String resetWeb = null;

        if (webView != null) {
            resetWeb =
                    "javascript:try{Api.queueReady();}" +
                            "catch(e){ console.log('Error executing resetWebQueue: ' + e);}";
            // Tells the page its queue is ready. WebClientBridge calls this after each non-empty
            // command.
            postToHandler(webView, resetWeb);
        }
    }

    public static void sendDeviceInfo(WebView webView, String json) {
        if (webView != null) {
            // json is inserted as raw script, not as a string, so it must be a valid statement
            // such as an assignment. A syntax error in it stops the whole URL from parsing, which
            // the try cannot catch.
            String deviceInfo =
                    "javascript:try{" + json + "}"
                            + "catch(e){console.log('Error executing sendDeviceInfo: ' + e);}";

            postToHandler(webView, deviceInfo);
        }
    }

    public static void fireNativeButton(WebView webView, int id) {
        if (webView != null) {
            // An int prints as plain digits, so no escaping is needed. For example, id -1 gives
            // Api.fireNativeButton(-1).
            String fireNativeButton =
                    "javascript:try{Api.fireNativeButton(" + String.valueOf(id) + ");}" +
                            "catch(e){console.log('Error executing fireNativeButton: ' + e);}";

            postToHandler(webView, fireNativeButton);
        }
    }

    public static void fireForeground(WebView webView) {
        if (webView != null) {
            String fireForeground =
                    "javascript:try{Api.fireForeground();}" +
                            "catch(e){ console.log('Error executing fireForeground: ' + e);}";

            Log.d(TAG, "fireForeground: " + fireForeground);

            postToHandler(webView, fireForeground);
        }
    }

    public static void fireUpdateView(WebView webView, Map<String, Object> viewInfo) {
        if (webView != null) {
            // Keys are always quoted and escaped. For {width=320, mode=full} this yields
            // Api.fireUpdateView({"width":320,"mode":"full"}). An empty map yields ({}), and
            // property order follows the map's iteration order.
            String updateView = "javascript:try{Api.fireUpdateView({";
            String sep = "";

            // Append each entry as an object property; numbers are left unquoted
            for (String key : viewInfo.keySet()) {
                Object val = viewInfo.get(key);
                updateView += (sep + "\"" + escapeJsString(String.valueOf(key)) + "\":" +
                        ((val instanceof Number) ? "" : "\"") +
                        ((val instanceof Number) ? String.valueOf(val) : escapeJsString(String.valueOf(val))) +
                        ((val instanceof Number) ? "" : "\""));
                // sep is empty only for the first entry, so no leading comma is written.
                sep = ",";
            }

            updateView += "});}"
                    + "catch(e){ console.log('Error executing fireUpdateView: ' + e);}";

            Log.d(TAG, "fireUpdateView: " + updateView);
            postToHandler(webView, updateView);
        }
    }

    public static void fireBackground(WebView webView) {
        if (webView != null) {
            String fireBackground =
                    "javascript:try{Api.fireBackground();}" +
                            "catch(e){ console.log('Error executing fireBackground: ' + e);}";

            Log.d(TAG, "fireBackground: " + fireBackground);
            postToHandler(webView, fireBackground);
        }
    }

    /**
     * @param id      ID of client callback. Used to correlate calls to callback. An object with
     *                the data returned from native is expected on web side.
     */
    public static void clientErrorCallback(WebView webView, String id, String message, Integer code) {
        if (webView != null) {
            String clientErrorCallback;
            String jsonStr = null;
            Map<String, Object> errorMap = new HashMap<String, Object>();

            errorMap.put("message", message);
            errorMap.put("code", code);

            jsonStr = ZBi.Gson_Parser.toJson(errorMap).replace("%", "\\u0025");
            // jsonStr goes in bare, as an object literal. sendErrorToWeb instead passes a
            // URL-encoded string to the same page function.
            clientErrorCallback = "javascript:try{Api.clientErrorCallback('" + escapeJsString(id)
                    + "', " + jsonStr + ");}"
                    + "catch(e){console.log('Error executing clientErrorCallback: ' + e);}";

            postToHandler(webView, clientErrorCallback);
        }
    }

    public static void sendClientCallback(WebView webView, String id, String dataJson,
                                          String whereClause) {
        if (webView != null) {
            // All three parts are escaped, so the page receives the JSON text as a string, not as
            // an object.
            String clientCallback = String.format(CLIENT_CALLBACK, escapeJsString(id),
                    escapeJsString(dataJson), escapeJsString(whereClause));

            postToHandler(webView, clientCallback);
        }
    }

    public static void sendObjectToWeb(WebView webView, String className, String id, Object data)
            throws UnsupportedEncodingException {
        String dataJson = (data == null ? "{}" : ZBi.Gson_Parser.toJson(data));
        // URLEncoder keeps letters, digits, '.', '-', '*' and '_', turns spaces into '+' and
        // encodes the rest as %XX. A literal '+' is already %2B, so the next line only changes
        // spaces. For {"a":"b c"} the result is %7B%22a%22%3A%22b%20c%22%7D.
        String dataEncoded = URLEncoder.encode(dataJson, URL_ENCODE_STR);
        dataEncoded = dataEncoded.replace("+", "%20");
        dataEncoded = dataEncoded.replace("'", "%27");

        String whereClause = "Error executing ClientToWebRequest." + className;
        // dataEncoded skips escapeJsString because the encoding leaves no quotes or backslashes.
        // Its % signs are harmless here, since String.format parses only the pattern, not its
        // arguments.
        String clientCallback = String.format(CLIENT_CALLBACK, escapeJsString(id), dataEncoded,
                escapeJsString(whereClause));

        Log.d(TAG, className + ": " + clientCallback);
        postToHandler(webView, clientCallback);
    }

    public static void sendStringToWeb(WebView webView, String className, String id, String data)
            throws UnsupportedEncodingException {
        String dataEncoded = null;

        if (data != null) {
            dataEncoded = URLEncoder.encode(data, URL_ENCODE_STR);
            dataEncoded = dataEncoded.replace("+", "%20");
            dataEncoded = dataEncoded.replace("'", "%27");
        } else {
            // A null string reaches the page as the text null inside the quotes, not as a
            // JavaScript null.
            dataEncoded = String.valueOf(data);
        }

        String whereClause = "Error executing ClientToWebRequest." + className;
        String clientCallback = String.format(CLIENT_CALLBACK, escapeJsString(id), dataEncoded,
                escapeJsString(whereClause));

        Log.d(TAG, className + ": " + clientCallback);
        postToHandler(webView, clientCallback);
    }

    public static void sendPrimitiveToWeb(WebView webView, String className, String id, Object data) {
        String whereClause = "Error executing ClientToWebRequest." + className;
        // Numbers and booleans become text such as 3.5 or true, which escapeJsString leaves
        // unchanged.
        String clientCallback = String.format(CLIENT_CALLBACK, escapeJsString(id),
                escapeJsString(String.valueOf(data)), escapeJsString(whereClause));

        Log.d(TAG, className + ": " + clientCallback);
        postToHandler(webView, clientCallback);
    }

    public static void sendErrorToWeb(WebView webView, String className, String id, String message,
                                      int code) throws UnsupportedEncodingException {
        HashMap<String, Object> itemMap = new HashMap<String, Object>();

        itemMap.put("message", message);
        itemMap.put("code", code);

        String dataJson = ZBi.Gson_Parser.toJson(itemMap);
        String dataEncoded = URLEncoder.encode(dataJson, URL_ENCODE_STR);
        dataEncoded = dataEncoded.replace("+", "%20");
        dataEncoded = dataEncoded.replace("'", "%27");

        String whereClause = "Error executing ClientToWebRequest." + className + " (Error callback)";
        // The encoding matches sendObjectToWeb, but the page receives the result through
        // clientErrorCallback.
        String clientCallback = String.format(CLIENT_ERROR_CALLBACK, escapeJsString(id), dataEncoded,
                escapeJsString(whereClause));

        Log.d(TAG, className + " (sendErrorToWeb): " + clientCallback);
        postToHandler(webView, clientCallback);
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal of a javascript: URL.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Posts an event to send to web
     *
     * @param msg     Message to send to web
     */
    protected static void postToHandler(final WebView webView, final String msg) {
        // WebView must be driven from the main thread, so loadUrl runs there and callers may be on
        // any thread. Posts to the same looper run in the order they were made.
        Handler handler = new Handler(webView.getContext().getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Sending to web: " + msg);
                webView.loadUrl(msg);
            }
        };

        handler.post(runnable);
    }
}
