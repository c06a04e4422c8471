/*
 * Holds a batch of ads fetched from a configured URL and hands them out one at a time, each at
 * most once. preloadStreamAds needs a URL from one of the setUrl overloads. It starts an
 * asynchronous GET, parses the JSON reply into ZBiStreamAd objects and replaces the whole cache,
 * reporting to an optional ZBiPreloadListener. populateStreamAd and getStreamAd then take the
 * first ad not yet marked consumed and mark it, so each ad is served once until the next preload
 * replaces the list. StreamableComponent ties each ad field to its JSON key.
 */
package com.renravel.zbim.zbicommon.utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbim.zbicommon.commands.tasks.GetURLAsyncTask;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdStreamManager
{

    /**
     * Ads from the latest preload, in reply order. A successful preload or a failed one replaces
     * this list, which also discards the consumed flags of the old ads.
     */
    private List<ZBiStreamAd> streamAdCache = new ArrayList<ZBiStreamAd>();
    /**
     * Request URL for preloads. It stays null until set, and the String and URI setters set it
     * back to null when parsing fails.
     */
    private URL               url;

    private static final Logger logger = LoggerFactory.getLogger(AdStreamManager.class);

    /**
     * Retrieves an advertisement details from the preloaded pool of batch
     * requested advertisements.
     *
     * @param item - the item containing data that the ad may include.
     */
    public synchronized boolean populateStreamAd(final ZBiStreamable item)
    {
        // Scans in list order and stops at the first unconsumed ad: its values go to the item and
        // the ad is marked consumed, so a second call gets the next ad. Returns false and leaves
        // the item untouched when the cache is empty or every ad is consumed.
        if (streamAdCache != null && !streamAdCache.isEmpty())
        {
            for (final ZBiStreamAd streamAd : streamAdCache)
            {
                if (!streamAd.isConsumed())
                {
                    item.setViaAdDetails(streamAd.getValues());
                    streamAd.setConsumed(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if there is an unused ad available.
     */
    public synchronized boolean isStreamAdAvailable()
    {
        // Runs the same scan as populateStreamAd but marks nothing, so it can be called any number
        // of times without using up an ad.
        if (streamAdCache != null && !streamAdCache.isEmpty())
        {
            for (final ZBiStreamAd streamAd : streamAdCache)
            {
                if (!streamAd.isConsumed())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the first unconsumed ad and returns it, or returns null when none is left. Unlike
     * populateStreamAd, the caller gets the ad object itself and reads its values.
     */
    public synchronized ZBiStreamAd getStreamAd()
    {
        // Keeps a null or empty cache out of the loop below. Both methods synchronize on this
        // manager, so the nested call reuses the lock already held.
        if (!isStreamAdAvailable())
        {
            return null;
        }

        for (final ZBiStreamAd streamAd : streamAdCache)
        {
            if (!streamAd.isConsumed())
            {
                streamAd.setConsumed(true);
                return streamAd;
            }
        }
        return null;
    }

    /**
     * Calls the interface to retrieve a full batch of ads for use within the
     * stream. Uses the GetURLAsyncTask to request the configured url and
     * deliver it to the class.
     */
    public void preloadStreamAds()
    {
        preloadStreamAds(null);
    }

    /**
     * Returns as soon as the request starts; the cache changes later, inside the callback. A null
     * listener is allowed, but then no outcome is reported.
     */
    public void preloadStreamAds(final ZBiPreloadListener listener)
    {
        // Checked before any request is made, so a missing or unparsable URL fails at once with
        // IllegalArgumentException.
        if (url == null)
        {
            throw new IllegalArgumentException("adRequestUrl must not be null");
        }

        if (listener == null)
        {
            logger.warn("Not using a ZBiPreloadListener; ads may be out of date or unavailable");
        }

        final GetURLAsyncTask.GetURLAsyncTaskListener urlListener = new GetURLAsyncTask.GetURLAsyncTaskListener()
        {
            @Override
            public void onSuccess(final String result)
            {
                // A null body is reported as a failure but leaves the current cache as it was.
                if (result == null)
                {
                    if (listener != null)
                    {
                        listener.onFailure(new Exception("Unable to retrieve stream; result null"));
                    }
                } else
                {
                    final Gson gson = new Gson();
                    // The reply is read as a generic map, and its "ads" entry is cast to a list of
                    // objects with string fields.
                    final Type listType = new TypeToken<Map<String, Object>>() {}.getType();
                    try
                    {
                        final Map<String, Object> adStructure = gson.fromJson(result, listType);
                        final List<Map<String, String>> array = (List<Map<String, String>>) adStructure.get("ads");
                        // A fresh list replaces the cache, so ads left over from the previous
                        // batch are dropped rather than merged.
                        streamAdCache = new ArrayList<ZBiStreamAd>();
                        for (final Map<String, String> mapAd : array)
                        {
                            final Map<StreamableComponent, String> details = new HashMap<StreamableComponent, String>();
                            // Every component gets an entry, looked up by its API key, and a field
                            // missing from the ad maps to null. An ad object with only "title" and
                            // "link" gives ten entries, eight of them null.
                            for (final StreamableComponent key : StreamableComponent.values())
                            {
                                details.put(key, mapAd.get(key.getApiKey()));
                            }
                            streamAdCache.add(new ZBiStreamAd().setValues(details));
                        }
                        logger.debug("Found {} ads for use", streamAdCache.size());
                        if (listener != null)
                        {
                            listener.onSuccess();
                        }
                    } catch (final Exception e)
                    {
                        // Any parse problem leaves an empty cache, so no stale ad is served after
                        // a failed refresh. A reply with no "ads" entry is one such case: the loop
                        // meets a null list and throws.
                        streamAdCache = new ArrayList<ZBiStreamAd>(0);
                        if (listener != null)
                        {
                            listener.onFailure(new Exception("Unable to process stream. " + e.getMessage()));
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(final String error)
            {
                // A failed request also empties the cache.
                streamAdCache = new ArrayList<ZBiStreamAd>(0);
                if (listener != null)
                {
                    listener.onFailure(new Exception("Unable to retrieve stream: " + error));
                }
            }
        };
        final GetURLAsyncTask task = new GetURLAsyncTask(urlListener, url.toString(), true);
        task.execute();
    }

    public URL getUrl()
    {
        return url;
    }

    public void setUrl(final URL url)
    {
        this.url = url;
    }

    /**
     * A malformed URI sets the URL to null, so the next preload throws. A relative URI makes toURL
     * throw IllegalArgumentException, which is not caught here.
     */
    public void setUrl(final URI uri)
    {
        try
        {
            url = uri.toURL();
        } catch (final MalformedURLException e)
        {
            url = null;
            e.printStackTrace();
        }
    }

    /**
     * A string that does not parse as a URL sets the URL to null, so the next preload throws
     * IllegalArgumentException.
     */
    public void setUrl(final String url)
    {
        try
        {
            this.url = new URL(url);
        } catch (final MalformedURLException e)
        {
            this.url = null;
            e.printStackTrace();
        }
    }

    /**
     * onSuccess is called after the new cache is in place; onFailure carries an exception that
     * wraps the reason.
     */
    public interface ZBiPreloadListener
    {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Implemented by items that can be filled from an ad; populateStreamAd hands over the ad's
     * whole component map.
     */
    public interface ZBiStreamable
    {
        String getConfigKey();

        void setViaAdDetails(final Map<StreamableComponent, String> details);
    }

    /**
     * Each constant carries the JSON field name read from an ad object during preload, so adding a
     * constant adds one entry to every ad's map.
     */
    public enum StreamableComponent
    {
        TITLE("title"),
        CONTENT("content"),
        EXCERPT("excerpt"),
        AUTHOR("author"),
        DATE("pubDate"),
        IMAGE_URL("image"),
        IDENTIFIER("identifier"),
        LINK("link"),
        AD_DATA("zbi_data"),
        AD_IMAGE("campaign_image_url");

        final String apiKey;

        public String getApiKey()
        {
            return apiKey;
        }

        StreamableComponent(final String apiKey)
        {
            this.apiKey = apiKey;
        }
    }

    /**
     * One ad from a batch: its component values plus a consumed flag that the manager sets when it
     * hands the ad out. The setters return this so they can be chained at creation.
     */
    public class ZBiStreamAd
    {

        public boolean                       consumed = false;
        public Map<StreamableComponent, String> values;

        public boolean isConsumed()
        {
            return consumed;
        }

        public ZBiStreamAd setConsumed(final boolean consumed)
        {
            this.consumed = consumed;
            return this;
        }

        public Map<StreamableComponent, String> getValues()
        {
            return values;
        }

        public ZBiStreamAd setValues(final Map<StreamableComponent, String> values)
        {
            this.values = values;
            return this;
        }
    }
}
