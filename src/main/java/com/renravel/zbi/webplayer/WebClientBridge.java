/*
 * Receives commands from page JavaScript through the two @JavascriptInterface exec methods. Each
 * call first notifies the optional OnPageInteraction listener. For a non-empty command, it then
 * builds a CommandFactory from the name, parameters and the WebView's context, runs the command it
 * returns, and asks the page to reset its queue through ClientToWebRequest. The listener is the
 * only mutable state.
 */
package com.renravel.zbi.webplayer;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renravel.zbi.webplayer.command.CommandFactory;

public class WebClientBridge {
    private static final String TAG = WebClientBridge.class.getSimpleName();

    private final WebView mWebView;
    private OnPageInteraction mListener;

    /**
     * ctor
     */
    public WebClientBridge(WebView webView) {
        this.mWebView = webView;
    }

    /**
     * This method is called when the JS bridge tries to execute a command
     * with parameters.
     */
    @JavascriptInterface
    public void exec(String cmd, String params) {
        Log.d(TAG, "WebClientBridge: " + cmd + "(" + params + ")");
        // This runs on the WebView's bridge thread, not the main thread, and is reached even for a
        // null or empty cmd.
        if (mListener != null) {
            mListener.onBridgeExec(cmd, params);
        }

        if (cmd != null && !"".equals(cmd)) {
            try {
                CommandFactory cmdFactory = new CommandFactory(cmd, params, mWebView.getContext());
                cmdFactory.getInstance().execute();
            } catch(Exception e) {
                // Any exception from building or running the command is logged and swallowed, so
                // the reset below still runs.
                Log.w(TAG, "Error executing command WebClientBridge: " + cmd + "(" + params + ")", e);
            }

            // This is reached for every non-empty cmd, whether or not the command succeeded.
            ClientToWebRequest.resetWebQueue(mWebView);
        }
    }

    /**
     * Method used by the middleware to run a command with no parameters.
     */
    @JavascriptInterface
    public void exec(String cmd) {
        Log.d(TAG, "WebClientBridge: " + cmd);
        if (mListener != null) {
            mListener.onBridgeExec(cmd);
        }

        if (cmd != null && !"".equals(cmd)) {
            try {
                // The flow matches exec(cmd, params), with null parameters.
                CommandFactory cmdFactory = new CommandFactory(cmd, null, mWebView.getContext());
                cmdFactory.getInstance().execute();
            } catch(Exception e) {
                Log.w(TAG, "Error executing command WebClientBridge: " + cmd, e);
            }

            ClientToWebRequest.resetWebQueue(mWebView);
        }
    }

    /**
     * Allows users of the class to intercept an exec command from the
     * web middleware.
     */
    public interface OnPageInteraction {
        public void onBridgeExec(String cmd, String params);
        public void onBridgeExec(String cmd);
    }

    public void setOnPageInteractionListener(OnPageInteraction l) {
        this.mListener = l;
    }

    public OnPageInteraction getOnPageInteractionListener() {
        return mListener;
    }
}
