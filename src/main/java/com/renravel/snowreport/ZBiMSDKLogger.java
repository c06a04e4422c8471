/*
 * Forwards ZBiM SDK log calls to logcat under the tag "ZBiM SDK", writing only the raw message for
 * errors and warnings and ignoring the formatted argument.
 */
package com.renravel.snowreport;

import android.util.Log;

import com.renravel.zbim.logging.ZBiMLogging;

public class ZBiMSDKLogger implements ZBiMLogging {
    @Override
    public void error(String error, String formatted) {
        Log.println(Log.ERROR, "ZBiM SDK", error);
    }

    @Override
    public void warning(String warning, String formatted) {
        Log.println(Log.WARN, "ZBiM SDK", warning);
    }

    @Override
    public void info(String info) {
        Log.println(Log.INFO, "ZBiM SDK", info);
    }
}
