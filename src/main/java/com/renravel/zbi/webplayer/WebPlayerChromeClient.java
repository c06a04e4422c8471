package com.renravel.zbi.webplayer;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the web player. The page reports failures of the native callbacks with
 * console.log (see ClientToWebRequest), so the page's console output is written to logcat.
 */
public class WebPlayerChromeClient extends WebChromeClient {
    private static final String TAG = WebPlayerChromeClient.class.getSimpleName();

    public WebPlayerChromeClient() {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        final String msg = consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
        switch (consoleMessage.messageLevel()) {
            case ERROR:
                Log.e(TAG, msg);
                break;
            case WARNING:
                Log.w(TAG, msg);
                break;
            default:
                Log.d(TAG, msg);
                break;
        }
        return true;
    }
}
