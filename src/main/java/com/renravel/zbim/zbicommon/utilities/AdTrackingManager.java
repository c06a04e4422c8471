/*
 * Records ad impressions and clicks by turning each tracking string into a pair of tracking URLs
 * and sending requests to them. The first event for a string starts an asynchronous fetch of its
 * ad data and waits in a queue, and while that fetch is pending, more events for the same string
 * also queue. When the reply arrives, getTrackingPair extracts a click URL and an impression URL,
 * the string is unlocked and the head of each queue is replayed. An impression URL is sent at most
 * once per pair. A click first sends the impression if needed, then the click URL, and drops the
 * pair, so a later event fetches again.
 */
package com.renravel.zbim.zbicommon.utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.commands.tasks.GetURLAsyncTask;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdTrackingManager
{
    /**
     * Field names in the ad reply: "url" holds the click URL and "track" holds the impression URL.
     */
    private static final String KEY_CLICK = "url";
    private static final String KEY_TRACK = "track";
    /**
     * Tracking URLs per tracking string, filled by fetch replies. A failed fetch stores a pair
     * with no URLs.
     */
    private Map<String, TrackingPair> trackingPairs;
    /**
     * Events waiting for a fetch to finish, oldest first. Each reply replays one impression and
     * one click.
     */
    private LinkedList<String> impressionsQueue;
    private LinkedList<String> clickQueue;
    /**
     * Tracking strings whose fetch is in flight. An event for a string in this list is only
     * queued.
     */
    private List<String> responseLock;

    private static final Logger logger = LoggerFactory.getLogger(AdTrackingManager.class);

    public AdTrackingManager()
    {
        trackingPairs = new HashMap<String, TrackingPair>();
        impressionsQueue = new LinkedList<String>();
        clickQueue = new LinkedList<String>();
        responseLock = new ArrayList<String>();
    }

    public synchronized void trackImpression(final String adTrackingString)
    {
        logger.debug("TRACK IMPRESSION: {}", adTrackingString);
        trackImpressionInternal(adTrackingString);
    }

    public synchronized void trackClick(final String adTrackingString)
    {
        logger.debug("TRACK CLICK: {}", adTrackingString);
        trackClickInternal(adTrackingString);
    }

    /*
     * Search the list of pending responses to see if response should be gotten
     * or queue up. Search the list of track responses to see if response has
     * come back. Will send track request once and whether or not a click
     * happened.
     */
    private synchronized void trackImpressionInternal(final String adTrackingString)
    {
        // A fetch for this string is already pending, so the event waits instead of starting
        // another fetch.
        if (responseLock.contains(adTrackingString))
        {
            impressionsQueue.add(adTrackingString);
        } else
        {
            // First event for this string: queue it, lock the string and fetch. The reply replays
            // the event once the pair is known.
            if (trackingPairs.get(adTrackingString) == null)
            {
                impressionsQueue.add(adTrackingString);
                responseLock.add(adTrackingString);
                getResponse(adTrackingString);
            } else
            {
                // The consumed flag makes repeated impressions of the same pair send the
                // impression URL only once.
                if (!trackingPairs.get(adTrackingString).isImpressionConsumed())
                {
                    sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getImpressionUrl());
                    trackingPairs.get(adTrackingString).setImpressionConsumed(true);
                }
            }
        }
    }

    /**
     * Appends the tracking string as extra query parameters to a fixed base request URL.
     */
    private synchronized String generateUrlFromAdTrackingString(final String adTrackingString)
    {
        return "http://ads.mocean.mobi/ad?key=5&" + adTrackingString;
    }

    /*
     * Search the list of pending responses to see if response should be gotten
     * or queue up. Search the list of track responses to see if response has
     * come back. Will send track request once and whether or not a click
     * happened. Will send click and remove track response.
     */
    private synchronized void trackClickInternal(final String adTrackingString)
    {
        // Same queueing as for impressions, but on the click queue.
        if (responseLock.contains(adTrackingString))
        {
            clickQueue.add(adTrackingString);
        } else
        {
            if (trackingPairs.get(adTrackingString) == null)
            {
                clickQueue.add(adTrackingString);
                responseLock.add(adTrackingString);
                getResponse(adTrackingString);
            } else
            {
                // A click implies an impression, so the impression URL is sent first if it has not
                // been sent yet.
                if (!trackingPairs.get(adTrackingString).isImpressionConsumed())
                {
                    sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getImpressionUrl());
                    trackingPairs.get(adTrackingString).setImpressionConsumed(true);
                }
                sendTrackingRequestToServer(trackingPairs.get(adTrackingString).getClickUrl());
                // Removing the pair after the click means the next event for this string starts a
                // new fetch and builds a new pair.
                trackingPairs.remove(adTrackingString);
            }
        }
    }

    /**
     * Requests the ad data for the tracking string. Both callbacks must unlock the string, or
     * every later event for it would queue and never be sent.
     */
    private synchronized void getResponse(final String adTrackingString)
    {
        final GetURLAsyncTask.GetURLAsyncTaskListener listener = new GetURLAsyncTask.GetURLAsyncTaskListener()
        {
            @Override
            public void onSuccess(final String result)
            {
                logger.debug("SUCCESS GETTING AD CONTENT");
                // An unparsable or empty reply still stores an empty pair. The string then counts
                // as resolved, its queued events are released, and the send step skips their null
                // URLs.
                final TrackingPair trackingPair = getTrackingPair(result);
                if (trackingPair != null)
                {
                    trackingPairs.put(adTrackingString, trackingPair);
                } else
                {
                    trackingPairs.put(adTrackingString, new TrackingPair());
                }
                logger.debug("TRACKING PAIRS: {}",
                            Config.Gson_Parser.toJson(AdTrackingManager.this.trackingPairs));
                // Unlock before replaying. The replay methods check the lock, and while the string
                // is still locked they would queue the events again.
                responseLock.remove(adTrackingString);
                // Only the head of each queue is replayed per reply. Trace: trackImpression("s")
                // queues s and fetches; the reply stores the pair for s, unlocks it and replays s,
                // which now finds the pair and sends its impression URL.
                if (!impressionsQueue.isEmpty())
                {
                    trackImpressionInternal(impressionsQueue.removeFirst());
                }
                if (!clickQueue.isEmpty())
                {
                    trackClickInternal(clickQueue.removeFirst());
                }
            }

            @Override
            public void onFailure(final String error)
            {
                logger.debug("FAILED TO GET AD CONTENT");
                // A failed fetch records an empty pair, so queued events for this string drop out
                // without any tracking request.
                trackingPairs.put(adTrackingString, new TrackingPair());
                responseLock.remove(adTrackingString);
                if (!impressionsQueue.isEmpty())
                {
                    trackImpressionInternal(impressionsQueue.removeFirst());
                }
                if (!clickQueue.isEmpty())
                {
                    trackClickInternal(clickQueue.removeFirst());
                }
            }
        };
        final String url = generateUrlFromAdTrackingString(adTrackingString);
        logger.debug("URL: {}", url);
        final GetURLAsyncTask task = new GetURLAsyncTask(listener, url, true);
        task.execute();
    }

    /**
     * Fire-and-forget: a null URL is only logged. Otherwise a new thread makes the request and
     * this call returns at once, so the manager's lock is not held during the network call.
     */
    private synchronized void sendTrackingRequestToServer(final String urlString)
    {
        if (urlString == null)
        {
            logger.debug("sendTrackingRequestToServer: (null)");
            return;
        } else
        {
            final Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        logger.debug("sendTrackingRequestToServer: {}", urlString);
                        final URL url = new URL(urlString);
                        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        // Reading the response code makes the connection send the GET request and
                        // wait for the status. A status other than 200 is only logged.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        {
                            logger.debug("Url returned non 200 HTTP code: {}", conn.getResponseCode());
                        }
                        conn.disconnect();
                    } catch (final Exception e)
                    {
                        logger.error("Problem sending click to URL. Error: {}", e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns null for a null or too-short reply or when parsing fails; the caller then stores an
     * empty pair.
     */
    private synchronized TrackingPair getTrackingPair(final String adContents)
    {
        if (adContents == null)
        {
            return null;
        }
        final String trimmed = adContents.trim();
        if (trimmed.length() < 2)
        {
            return null;
        }
        // Drops the first and last characters of the trimmed reply, so [{"url":"c","track":"i"}]
        // becomes {"url":"c","track":"i"}, giving click URL c and impression URL i. A
        // two-character reply leaves an empty string; Gson then returns null and the lookup below
        // throws into the catch.
        final String formattedString = trimmed.substring(1, trimmed.length() - 1);
        logger.debug("FORMATTED STRING: {}", formattedString);
        try
        {
            final Gson gson = new Gson();
            final Type listType = new TypeToken<Map<String, String>>() {}.getType();
            final Map<String, String> trackingPair = gson.fromJson(formattedString, listType);
            final TrackingPair pair = new TrackingPair();
            pair.setClickUrl(trackingPair.get(KEY_CLICK));
            pair.setImpressionUrl(trackingPair.get(KEY_TRACK));
            return pair;
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Click and impression URLs for one tracking string, with a flag that is set once the
     * impression has been sent. Either URL may be null.
     */
    private class TrackingPair
    {
        private String  clickUrl;
        private String  impressionUrl;
        private boolean impressionConsumed;

        public String getClickUrl()
        {
            return clickUrl;
        }

        public TrackingPair setClickUrl(final String clickUrl)
        {
            this.clickUrl = clickUrl;
            return this;
        }

        public String getImpressionUrl()
        {
            return impressionUrl;
        }

        public TrackingPair setImpressionUrl(final String impressionUrl)
        {
            this.impressionUrl = impressionUrl;
            return this;
        }

        public boolean isImpressionConsumed()
        {
            return impressionConsumed;
        }

        public TrackingPair setImpressionConsumed(final boolean impressionConsumed)
        {
            this.impressionConsumed = impressionConsumed;
            return this;
        }
    }
}
