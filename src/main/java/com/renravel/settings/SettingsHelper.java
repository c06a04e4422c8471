/*
 * Resolves the view ids of the Facebook and Twitter settings buttons from the SettingsBtn name in
 * each config entry. A missing entry or key is logged as a warning and gives -1. A name that
 * matches no id in the package gives 0, from getIdentifier.
 */
package com.renravel.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.renravel.corelib.ConfigManager;

import java.util.HashMap;

public class SettingsHelper {
    public final static String TAG = "SettingsHelper";

    public static int getFacebookButtonID(Context context) {
        // Stays -1 when reading the config throws before getIdentifier runs.
        int ret = -1;
        ConfigManager configManager = ConfigManager.getInstance();
        HashMap<?,?> map = configManager.hashmapForKey("Facebook");
        try {
            String name = map.get("SettingsBtn").toString();
            Resources resources = context.getResources();
            ret = resources.getIdentifier(name, "id", context.getPackageName());
        } catch (Exception ex)  {
            Log.w(TAG, "config problem", ex);
        }
        return ret;
    }

    /**
     * Does the same lookup as getFacebookButtonID, against the Twitter entry.
     */
    public static int getTwitterButtonID(Context context) {
        int ret = -1;
        ConfigManager configManager = ConfigManager.getInstance();
        HashMap<?,?> map = configManager.hashmapForKey("Twitter");
        try {
            String name = map.get("SettingsBtn").toString();
            Resources resources = context.getResources();
            ret = resources.getIdentifier(name, "id", context.getPackageName());
        } catch (Exception ex)  {
            Log.w(TAG, "config problem", ex);
        }
        return ret;
    }
}
