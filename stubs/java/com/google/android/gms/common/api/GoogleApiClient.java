// Stand-in for Google Play services (not served by Maven Central): GoogleApiClient. Play services
// are absent, so connect() reaches nothing and the client stays disconnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() here never connects and reports back to no one, unlike Play services, which tells
 * registered listeners of success or failure.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private boolean connected = false;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = new ArrayList<Api>(apis);
    }

    public void connect() {
        Log.d(TAG, "connect(): Google Play services are not available, staying disconnected ("
                + apis.size() + " APIs requested)");
        connected = false;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
