// Stand-in for the Facebook SDK (not served by Maven Central): GraphRequest, a Graph API request
// made as the signed-in user. There is no Facebook service here: the request goes nowhere and is
// answered, on the main thread as the SDK does, with the error Facebook gives a request whose
// access token is missing or not valid.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GraphRequest {

    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        Log.d(TAG, "Graph API not available; " + httpMethod + " " + graphPath + " not sent");
        final GraphResponse response = new GraphResponse(null,
                new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
