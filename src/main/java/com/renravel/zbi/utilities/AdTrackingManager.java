package com.renravel.zbi.utilities;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renravel.zbi.Config;
import com.renravel.zbi.commands.tasks.GetURLAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Used for tracking click and impression for ads served in event streams/article streamer/etc
 */
public final class AdTrackingManager {
    public static final String TAG = AdTrackingManager.class.getSimpleName();

    private Map<String, TrackingPair> trackingPairs;
    private LinkedList<String> impressionsQueue;
    private LinkedList<String> clickQueue;
    private List<String> responseLock;

    private static final String KEY_TRACK = "track";
    private static final String KEY_CLICK = "url";

    public AdTrackingManager() {
    	trackingPairs = new HashMap<String, TrackingPair>();
        impressionsQueue = new LinkedList<String>();
        clickQueue = new LinkedList<String>();
        responseLock = new ArrayList<String>();
    }

    /**
     * Tracks an impression
     *
     * @param adTrackingString - ad tracking query string
     */
    public synchronized void trackImpression(String adTrackingString) {
        Log.d(TAG, "TRACK IMPRESSION: " + adTrackingString);
        trackImpressionInternal(adTrackingString);
    }

    /**
     * Tracks a click event
     *
     * @param adTrackingString - ad tracking query string
     */
    public synchronized void trackClick(String adTrackingString) {
        Log.d(TAG, "TRACK CLICK: " + adTrackingString);
        trackClickInternal(adTrackingString);
    }

    /**
     * Tracks impression internally.  Uses back-off functionality by adding impression requests to queues if a call to get ad data is already in progress
     *
     * @param adTrackingString - ad tracking query string
     */
    private synchronized void trackImpressionInternal(String adTrackingString) {
        if (responseLock.contains(adTrackingString)) {
            impressionsQueue.add(adTrackingString);
        } else if (trackingPairs.get(adTrackingString) == null) {
            impressionsQueue.add(adTrackingString);
            responseLock.add(adTrackingString);
            getResponse(adTrackingString);
        } else if (!trackingPairs.get(adTrackingString).isImpressionConsumed()) {
            sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getImpressionUrl());
            trackingPairs.get(adTrackingString).setImpressionConsumed(true);
        }
    }

    /**
     * Generates the URL used to get tracking data
     *
     * @param adTrackingString
     * @return - URL String in the form: <code>http://ads.mocean.mobi/ad?key=5&<adTrackingString></code>
     *
     */
    private synchronized String generateUrlFromAdTrackingString(String adTrackingString) {
        return "http://ads.mocean.mobi/ad?key=5&" + adTrackingString;
    }

    /**
     * Tracks a click internally.  Uses back-off functionality by adding click requests to queues if a call to get ad data is already in progress
     *
     * @param adTrackingString
     */
    private synchronized void trackClickInternal(String adTrackingString) {
        if (responseLock.contains(adTrackingString)) {
            clickQueue.add(adTrackingString);
        } else if (trackingPairs.get(adTrackingString) == null) {
            clickQueue.add(adTrackingString);
            responseLock.add(adTrackingString);
            getResponse(adTrackingString);
        } else {
            if (!trackingPairs.get(adTrackingString).isImpressionConsumed()) {
                sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getImpressionUrl());
                trackingPairs.get(adTrackingString).setImpressionConsumed(true);
            }
            sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getClickUrl());
            trackingPairs.remove(adTrackingString);
        }
    }

    /**
     * Gets response from generated URL, and logs all data.
     *
     * @param adTrackingString
     */
    private synchronized void getResponse(final String adTrackingString) {
        GetURLAsyncTask.GetURLAsyncTaskListener listener = new GetURLAsyncTask.GetURLAsyncTaskListener() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "SUCCESS GETTING AD CONTENT");

                TrackingPair pair = getTrackingPair(result);
                if (pair != null) {
                    trackingPairs.put(adTrackingString, pair);
                }

                Log.d(TAG, "TRACKING PAIRS: " + Config.Gson_Parser.toJson(trackingPairs));

                responseLock.remove(adTrackingString);
                int impressions = removeAll(impressionsQueue, adTrackingString);
                int clicks = removeAll(clickQueue, adTrackingString);
                if (pair != null) {
                    for (int i = 0; i < impressions; i++)
                        trackImpressionInternal(adTrackingString);
                    for (int i = 0; i < clicks; i++)
                        trackClickInternal(adTrackingString);
                }

            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "FAILED TO GET AD CONTENT");
                responseLock.remove(adTrackingString);
                removeAll(impressionsQueue, adTrackingString);
                removeAll(clickQueue, adTrackingString);
            }
        };
        String url = generateUrlFromAdTrackingString(adTrackingString);
        Log.d(TAG, "URL: " + url);
        GetURLAsyncTask task = new GetURLAsyncTask(listener, url, true);
        task.execute();
    }

    /**
     * Removes every queued entry for the given ad tracking string
     *
     * @return - number of entries removed
     */
    private int removeAll(LinkedList<String> queue, String adTrackingString) {
        int count = 0;
        while (queue.remove(adTrackingString)) {
            count++;
        }
        return count;
    }

    /**
     * Sends tracking data to the server on a separate thread
     * @param urlString - url to send tracking data to
     */
    private synchronized void sendTrackingRequestToServer(final String urlString) {
        if (urlString == null) {
            Log.d(TAG, "sendTrackingRequestToServer: (null)");
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "sendTrackingRequestToServer: " + urlString);
                        URL url = new URL(urlString);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        if (conn.getResponseCode() != 200) {
                            Log.d(TAG, "Url returned non 200 HTTP code: " + conn.getResponseCode());
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.d(TAG, "Problem sending click to URL", e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Gets Tracking Data from a wrapped JSON response
     *
     * @param adContents - String representation of the response
     *
     * @return Tracking Pair object containing click and impression URL
     */
    @SuppressWarnings("unchecked")
	private synchronized TrackingPair getTrackingPair(String adContents) {
        TrackingPair tPair = null;
        if (adContents == null) {
            return null;
        }
        // strip the wrapping characters around the JSON body
        String trimmed = adContents.trim();
        if (trimmed.length() < 2) {
            return null;
        }
        String formattedString = trimmed.substring(1, trimmed.length() - 1);
        Log.d(TAG, "FORMATTED STRING: " + formattedString);
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
            Gson naturalGson = gsonBuilder.create();
    
            Map<String, Object> tempMap = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, formattedString);
    
            Map<String, String> trackingMap = new HashMap<String, String>();
            trackingMap.put(KEY_TRACK, (String) tempMap.get(KEY_TRACK));
            trackingMap.put(KEY_CLICK, (String) tempMap.get(KEY_CLICK));
    
            tPair = new TrackingPair().setClickUrl((String) tempMap.get(KEY_CLICK)).setImpressionUrl((String) tempMap.get(KEY_TRACK));
        } catch (Exception e)
        {
        	//Nothing to do, tpair is null
        }
        
        return tPair;
    }

    /**
     * Pair that represents a click and impression url grouped together
     */
    private class TrackingPair {
        private String clickUrl;
        private String impressionUrl;
        private boolean impressionConsumed;

        public String getClickUrl() {
            return clickUrl;
        }

        public TrackingPair setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
            return this;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public TrackingPair setImpressionUrl(String impressionUrl) {
            this.impressionUrl = impressionUrl;
            return this;
        }

        public boolean isImpressionConsumed() {
            return impressionConsumed;
        }

        public TrackingPair setImpressionConsumed(boolean impressionConsumed) {
            this.impressionConsumed = impressionConsumed;
            return this;
        }
    }
}
