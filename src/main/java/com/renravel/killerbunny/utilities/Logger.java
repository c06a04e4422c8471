package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the timing of the web player's page loads.
 */
public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    /**
     * Logs the start of a page load: the screen that loads it, the page and the start time.
     *
     * @param activity
     *            The screen that loads the page.
     * @param url
     *            The page being loaded, with its parameters.
     * @param millis
     *            The start time, in milliseconds since the epoch.
     */
    public static void logPageStart(Activity activity, String url, long millis) {
        Log.i(TAG, "Page start [" + activity.getClass().getSimpleName() + "] at " + millis + ": " + url);
    }
}
