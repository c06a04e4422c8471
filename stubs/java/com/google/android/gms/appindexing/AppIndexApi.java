// Stand-in for Google Play services App Indexing (not served by Maven Central): AppIndexApi,
// reports the start and end of an Action. Nothing is sent anywhere; a report through a client
// that is not connected is dropped, and either way it is only logged.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    private static final String TAG = "AppIndexApi";

    public void start(GoogleApiClient client, Action action) {
        report(client, "start", action);
    }

    public void end(GoogleApiClient client, Action action) {
        report(client, "end", action);
    }

    private void report(GoogleApiClient client, String what, Action action) {
        if (client == null || !client.isConnected()) {
            Log.d(TAG, what + " dropped, client not connected: " + action);
        } else {
            Log.d(TAG, what + ": " + action);
        }
    }
}
