/*
 * Receives calls from page JavaScript through two exec entry points and runs each one as a native
 * command. An optional listener hears of every call first, even an empty one. A non-empty command
 * name is then parsed by CommandFactory, built into a Command and executed, and any exception is
 * logged and swallowed. After each non-empty command, whether or not it succeeded, resetWebQueue
 * tells the page its queue is ready again.
 */
package com.renravel.zbim.zbicommon.webplayer;

import android.webkit.JavascriptInterface;

import com.renravel.zbim.ObservableWebView;
import com.renravel.zbim.zbicommon.webplayer.command.Command;
import com.renravel.zbim.zbicommon.webplayer.command.CommandFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientBridge {
    private static final Logger logger = LoggerFactory.getLogger(WebClientBridge.class);

    /**
     * Supplies the context passed to commands and is the target of the queue reset.
     */
    private final ObservableWebView mWebView;
    private OnPageInteraction mListener;

    public WebClientBridge(ObservableWebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void exec(final String command, final String parameters) {
        logger.debug("Command: {}. Params: {}", command, parameters);

        if (mListener != null) {
            mListener.onBridgeExec(command, parameters);
        }

        // Parse errors thrown by the factory constructor are caught here as well, so bad parameter
        // JSON is logged rather than propagated back to the page.
        if (command != null && !"".equals(command)) {
            try {
                final CommandFactory commandFactory = new CommandFactory(command, parameters,
                        mWebView.getContext());
                final Command executable = commandFactory.getInstance();

                executable.execute();
            } catch (final Exception e) {
                logger.warn("Error executing command: {}. Params: {}. Error: {}", command, parameters, e);
            }

            // This sits outside the try, so the page queue is released even when building or
            // running the command failed.
            ClientToWebRequest.resetWebQueue(mWebView);
        }
    }

    @JavascriptInterface
    public void exec(final String command) {
        logger.debug("Command: {}", command);

        if (mListener != null) {
            mListener.onBridgeExec(command);
        }

        if (command != null && !"".equals(command)) {
            try {
                // Passing null parameters makes the factory start with an empty argument map.
                final CommandFactory commandFactory = new CommandFactory(command, null, mWebView.getContext());
                final Command executable = commandFactory.getInstance();

                executable.execute();
            } catch (final Exception e) {
                logger.warn("Error executing command: {}. Error: {}", command, e);
            }

            ClientToWebRequest.resetWebQueue(mWebView);
        }
    }

    public void setOnPageInteractionListener(OnPageInteraction listener) {
        mListener = listener;
    }

    public OnPageInteraction getOnPageInteractionListener() {
        return mListener;
    }

    public interface OnPageInteraction {
        void onBridgeExec(String command, String parameters);

        void onBridgeExec(String command);
    }

}
