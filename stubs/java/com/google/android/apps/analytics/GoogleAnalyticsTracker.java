// Stand-in for the Google Analytics for Android v1 tracker (not served by Maven Central):
// GoogleAnalyticsTracker. It keeps page views until dispatch(), which only logs them; nothing is
// sent anywhere.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;

    private String accountId;
    private final List<String> pendingPageViews = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
        Log.d(TAG, "started for account " + accountId);
    }

    public synchronized void stop() {
        Log.d(TAG, "stopped for account " + accountId + ", dropping " + pendingPageViews.size() + " page views");
        pendingPageViews.clear();
        accountId = null;
    }

    /** Queues a page view; ignored while the tracker is not started. */
    public synchronized void trackPageView(String page) {
        if (accountId == null) {
            Log.d(TAG, "not started, page view ignored: " + page);
            return;
        }
        pendingPageViews.add(page);
    }

    /** Logs and clears the queued page views. Returns false when there was nothing to send. */
    public synchronized boolean dispatch() {
        if (pendingPageViews.isEmpty()) {
            return false;
        }
        for (String page : pendingPageViews) {
            Log.d(TAG, "page view for " + accountId + ": " + page);
        }
        pendingPageViews.clear();
        return true;
    }
}
