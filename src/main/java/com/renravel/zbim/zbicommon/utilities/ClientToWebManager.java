/*
 * Builds javascript: URLs that call functions on a page-side Api object and passes them, with the
 * wrapped web view, to postToHandler. Each script wraps its call in try/catch, so a failing page
 * call only logs to the browser console. Values reach the script in one of three forms: escaped by
 * escapeJsString for quoted literals, URL-encoded JSON or text for callback results, or raw
 * JavaScript supplied by the caller. Most methods do nothing when the web view is null.
 */
package com.renravel.zbim.zbicommon.utilities;

import com.renravel.zbim.ObservableWebView;
import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.ClientToWebRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientToWebManager extends ClientToWebRequest
{
    /**
     * Target of every script. It may be null, and then the methods that check it skip posting.
     */
    protected ObservableWebView webView;

    private static final Logger logger = LoggerFactory.getLogger(ClientToWebManager.class);

    public ClientToWebManager(final ObservableWebView webView)
    {
        this.webView = webView;
    }

    public void resetWebQueue()
    {
        if (webView != null)
        {
            final String javaScript = "javascript:"
                    + "try{"
                    + "Api.queueReady();"
                    + "}catch(e){ console.log('Error executing resetWebQueue: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    /**
     * deviceObject is placed in the script unescaped, so it must be a complete JavaScript
     * statement.
     */
    public void sendDeviceInfo(final String deviceObject)
    {
        if (webView != null)
        {
            final String javaScript = "javascript:"
                    + "try{"
                    + deviceObject
                    + "}catch(e){console.log('Error executing sendDeviceInfo: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    /**
     * The int id is written as a numeric literal, so the page receives a number.
     */
    public void fireNativeButton(final int postStreamButtonId)
    {
        if (webView != null)
        {
            final String javaScript = "javascript:"
                    + "try{"
                    + "Api.fireNativeButton("
                    + String.valueOf(postStreamButtonId)
                    + ");}catch(e){console.log('Error executing fireNativeButton: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    /**
     * buttonName goes into the call unescaped, so the page reads it as a JavaScript expression: a
     * plain name is a variable reference unless the caller supplies quotes.
     */
    public void fireNativeButton(final String buttonName)
    {
        if (webView != null)
        {
            final String javaScript = "javascript:"
                    + "try{"
                    + "Api.fireNativeButton("
                    + buttonName
                    + ");}catch(e){console.log('Error executing fireNativeButton: ' + e);}";
            postToHandler(webView, javaScript);
        }
    }

    public void fireForeground()
    {
        if (webView != null)
        {
            final String javaScript = "javascript:try{Api.fireForeground();}catch(e){ console.log('Error executing fireForeground: ' + e);}";
            logger.debug("fireForeground: {}", javaScript);
            postToHandler(webView, javaScript);
        }
    }

    /**
     * Builds an object literal from the map in its key iteration order. Number values are written
     * bare; everything else, null included, becomes an escaped string. For example {count=3,
     * name=x y} gives Api.fireUpdateView({"count":3,"name":"x y"}), and a null value becomes
     * "null". The map must not be null.
     */
    public void fireUpdateView(final Map<String, Object> events)
    {
        if (webView != null)
        {
            String javaScript = "javascript:try{Api.fireUpdateView({";

            boolean firstVal = true;
            for (final String key : events.keySet())
            {
                final Object value = events.get(key);
                // firstVal puts a comma before every entry but the first.
                javaScript += firstVal ? "" : ",";
                javaScript += "\"" + escapeJsString(key) + "\":" + (value instanceof Number ? "" : "\"")
                        + (value instanceof Number ? value : escapeJsString(String.valueOf(value)))
                        + (value instanceof Number ? "" : "\"");
                firstVal = false;
            }

            javaScript += "});}catch(e){ console.log('Error executing fireUpdateView: ' + e);}";

            logger.debug("fireUpdateView: {}", javaScript);
            postToHandler(webView, javaScript);
        }
    }

    public void fireBackground()
    {
        if (webView != null)
        {
            final String javaScript = "javascript:try{Api.fireBackground();}catch(e){ console.log('Error executing fireBackground: ' + e);}";
            logger.debug("fireBackground: {}", javaScript);
            postToHandler(webView, javaScript);
        }
    }

    public void clientErrorCallback(final String callback, final String message, final Integer code)
    {
        final String javaScript;
        if (webView != null)
        {
            final Map<String, Object> msgObj = new HashMap<String, Object>();
            msgObj.put("message", message);
            msgObj.put("code", code);

            // The message object goes into the call as a raw JSON literal, not URL-encoded as in
            // sendErrorToWeb.
            final String msgStringObj = ZBi.Gson_Parser.toJson(msgObj);
            javaScript = "javascript:"
                    + "try{"
                    + "Api.clientErrorCallback('"
                    + escapeJsString(callback)
                    + "', "
                    + msgStringObj
                    + ");}catch(e){console.log('Error executing clientErrorCallback: ' + e);}";

            postToHandler(webView, javaScript);
        }
    }

    public void sendClientCallback(final String callbackId, final String tag, final String error)
    {
        if (webView != null)
        {
            // All three values are escaped, so each stays inside its single-quoted literal. error
            // serves as the console label when the page call throws.
            final String javaScript = String.format(
                    "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                    escapeJsString(callbackId),
                    escapeJsString(tag),
                    escapeJsString(error));

            postToHandler(webView, javaScript);
        }
    }

    public void sendObjectToWeb(final String MethodName, final String clientFunctionId, final Object result) throws UnsupportedEncodingException
    {
        // A null result becomes an empty object. The JSON is then URL-encoded, which leaves only
        // letters, digits and a few marks, so the value cannot close its surrounding quotes.
        // Replacing '+' with %20 keeps spaces as %20, which standard URI decoding turns back into
        // spaces.
        String encodedResult = result == null ? "{}" : ZBi.Gson_Parser.toJson(result);
        encodedResult = URLEncoder.encode(encodedResult, "UTF-8").replace("+", "%20").replace("'", "%27");

        // getClass gives the runtime subclass, so the console label names the manager actually in
        // use.
        final String errMessage = "Error executing " + getClass().getSimpleName() + "." + MethodName;

        final String javaScript = String.format(
                "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                escapeJsString(clientFunctionId),
                encodedResult,
                escapeJsString(errMessage));

        logger.debug("{}. JS:{}", MethodName, javaScript);
        postToHandler(webView, javaScript);
    }

    /**
     * Uses the same encoding as sendObjectToWeb, but for plain text. A null result is sent
     * unencoded as the word null.
     */
    public void sendStringToWeb(final String clientMethodName, final String clientFunctionId, final String result)
            throws UnsupportedEncodingException
    {
        final String javaScript;

        final String errMessage = "Error executing " + getClass().getSimpleName() + "." + clientMethodName;
        javaScript = String.format(
                "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                escapeJsString(clientFunctionId),
                result != null ? URLEncoder.encode(result, "UTF-8").replace("+", "%20").replace("'", "%27")
                        : String.valueOf(result),
                escapeJsString(errMessage));

        logger.debug("{}. JS:{}", clientMethodName, javaScript);
        postToHandler(webView, javaScript);
    }

    /**
     * Sends String.valueOf(result) escaped rather than URL-encoded, so true or 3.5 arrive as those
     * strings and null arrives as null.
     */
    public void sendPrimitiveToWeb(final String clientMethodName, final String clientFunctionId, final Object result)
    {
        final String javaScript;

        final String errMessage = "Error executing " + getClass().getSimpleName() + "." + clientMethodName;
        javaScript = String.format(
                "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                escapeJsString(clientFunctionId),
                escapeJsString(String.valueOf(result)),
                escapeJsString(errMessage));

        logger.debug("{}. JS:{}", clientMethodName, javaScript);
        postToHandler(webView, javaScript);
    }

    public void sendErrorToWeb(final String clientMethodName, final String errorFunctionId, final String message,
            final int errorCode) throws UnsupportedEncodingException
    {
        final String javaScript;

        // The error payload has the same message-and-code shape as in clientErrorCallback, but it
        // is URL-encoded and quoted like the other results.
        final HashMap<String, Object> errorObj = new HashMap<String, Object>();
        errorObj.put("message", message);
        errorObj.put("code", errorCode);

        String encodedResult = ZBi.Gson_Parser.toJson(errorObj);
        encodedResult = URLEncoder.encode(encodedResult, "UTF-8").replace("+", "%20").replace("'", "%27");
        final String errMessage = "Error executing " + getClass().getSimpleName() + "." + clientMethodName
                + " (Error callback)";
        javaScript = String
                .format(
                        "javascript:try{Api.clientErrorCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                        escapeJsString(errorFunctionId),
                        encodedResult,
                        escapeJsString(errMessage));

        logger.debug("{} (sendErrorToWeb). JS:{}", clientMethodName, javaScript);
        postToHandler(webView, javaScript);
    }

    private static String escapeJsString(final String value)
    {
        if (value == null)
        {
            return String.valueOf(value);
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ')
            {
                sb.append(c);
            } else
            {
                // Works per UTF-16 unit, so a surrogate pair becomes two escapes, which JavaScript
                // joins back into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

}
