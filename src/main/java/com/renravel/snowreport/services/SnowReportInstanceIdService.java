/*
 * Reacts to a new Firebase instance token by storing it in the app's private preferences and then
 * re-applying topic subscriptions. Each favorite resort from FavoritesManager is subscribed or
 * unsubscribed according to its notifications_enabled value. The fixed topics in alwaySubscribe
 * are subscribed last.
 */
package com.renravel.snowreport.services;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class handling instance id updates.
 *
 */
public class SnowReportInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Preference key for the token, kept in the preferences file named after the package.
     */
    public static final String PREF_KEY_INSTANCE_ID = "gcm_instance_id";
    private static final String TAG = SnowReportInstanceIdService.class.getSimpleName();

    /**
     * List of topics that should always be subscribed to.
     */
    public static final String[] alwaySubscribe = {"broadcast", "production", "ver_3.4_a"};

    /**
     * Handles instance id token updates.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String newTokenValue = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onTokenRefresh()... new value: " + newTokenValue);
        //store the new token
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // apply() writes the preference in the background without blocking this callback.
        prefs.edit().putString(PREF_KEY_INSTANCE_ID, newTokenValue).apply();
        //Subscribe the user to the favorite resorts
        ArrayList<HashMap<String, Object>> favoriteResorts = FavoritesManager.getSharedManager().getResorts();
        for (Iterator<HashMap<String, Object>> favoriteItor = favoriteResorts.iterator(); favoriteItor.hasNext(); ) {
            HashMap<String, Object> resort = favoriteItor.next();
            // A resort's topic is "SnoCountry_" + its sc_id, as FavoritesManager names it.
            String resortId = (String) resort.get("sc_id");
            String enableStatus = (String) resort.get("notifications_enabled");
            // Only the strings "true" and "false" cause any change; a missing or other value
            // leaves that resort's subscription as it is. Comparing from the literal avoids a
            // NullPointerException when the key is absent.
            if ("true".equals(enableStatus)) {
                FirebaseMessaging.getInstance().subscribeToTopic("SnoCountry_" + resortId);
                Log.d(TAG, MessageFormat.format("Setting notifications ON for resort:{0}", resort.get("name")));
            } else if ("false".equals(enableStatus)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("SnoCountry_" + resortId);
                Log.d(TAG, MessageFormat.format("Setting notifications OFF for resort:{0}", resort.get("name")));
            }
        }

        //Subscribe to any 'broadcast' topics
        for (String broadcastTopic : alwaySubscribe) {
            // These topics are subscribed on every token refresh, whatever the favorites hold.
            FirebaseMessaging.getInstance().subscribeToTopic(broadcastTopic);
        }

    }
}
