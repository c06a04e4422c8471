package com.renravel.zbi.utilities;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renravel.zbi.commands.tasks.GetURLAsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdStreamManager {
    private URL url;
    private List<ZBiStreamAd> streamAdCache;

    public AdStreamManager(URL url) {
        this.url = url;
        streamAdCache = new ArrayList<ZBiStreamAd>();
    }

    public void preloadStreamAds() {
        preloadStreamAds(null);
    }

    public void preloadStreamAds(final ZBiPreloadListener listener) {
        if (url == null) {
            throw new IllegalArgumentException("adRequestUrl (Param 1) must not be null");
        }

        if (listener == null) {
            Log.w(getClass().getSimpleName(), "Not using a ZBiPreloadListener; ads may be out of date or unavailable");
        }

        GetURLAsyncTask.GetURLAsyncTaskListener urlListener = new GetURLAsyncTask.GetURLAsyncTaskListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String result) {
                if (result == null) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                } else {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
                    Gson naturalGson = gsonBuilder.create();
                    Object[] array;
                    try {
                        array = ((Map<String, Object[]>)NaturalDeserializer.fromJson(naturalGson, result)).get("ads");
                    } catch (RuntimeException e) {
                        array = null;
                    }
                    if (array == null) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                        return;
                    }

                    streamAdCache = new ArrayList<ZBiStreamAd>();
                    for (Object rawAd : array) {
                        Map<StreamableComponent, String> details = new HashMap<StreamableComponent,String>();
                        Map<String, Object> mapAd = (Map<String, Object>) rawAd;
                        for (StreamableComponent key : StreamableComponent.values()) {
                            details.put(key, (String)mapAd.get(key.getApiKey()));
                        }
                        streamAdCache.add(new ZBiStreamAd()
                            .setValues(details));
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                streamAdCache = new ArrayList<ZBiStreamAd>(0);
                if (listener != null) {
                    listener.onFailure();
                }
            }
        };

        GetURLAsyncTask task = new GetURLAsyncTask(urlListener, url.toString(), true);
        task.execute();
    }

    public boolean populateStreamAd(ZBiStreamable item) {
        boolean populated = false;
        if (streamAdCache != null && !streamAdCache.isEmpty()) {
            for (ZBiStreamAd ad : streamAdCache) {
                if (!ad.isConsumed()) {
                    item.setViaAdDetails(ad.getValues());
                    populated = true;
                    ad.setConsumed(true);
                    break;
                }
            }
        }
        return populated;
    }

    public boolean areStreamAdsAvailable() {
        boolean result = false;
        if (streamAdCache != null && !streamAdCache.isEmpty()) {
            for (ZBiStreamAd ad : streamAdCache) {
                if (!ad.isConsumed()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Listener for checking the status of the preload operation
    public interface ZBiPreloadListener {
        public void onSuccess();
        public void onFailure();
    }

    // All ad components that can be applied to different views
    public enum StreamableComponent {
        TITLE("title"),             // name of the object, i.e. name of the product
        CONTENT("content"),         // main body of content; can contain html
        EXCERPT("excerpt"),         // excerpt of content / short off description of object
        AUTHOR("author"),           // author of content / name of person
        DATE("pubDate"),            // date content was published
        IMAGE_URL("image"),         // URL of image associated with content
        IDENTIFIER("identifier"),   // Identifier for object
        LINK("link"),               // URL to object page on native site
        AD_DATA("zbi_data"),        // the client side usage of the property to tell the web view additional data
        AD_IMAGE("campaign_image_url"); // image associated with ads

        final String apiKey;
        public String getApiKey() {
            return apiKey;
        }
        private StreamableComponent(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    // Objects that have the ability to be applied with ad content should implement this interface
    public interface ZBiStreamable {
        public String getConfigKey();
        public void setViaAdDetails(Map<StreamableComponent, String> details);
    }

    // Used to keep track of which ads have already been used
    // Also contains a Map of all the relevant components needed to populate a view that serves ads
    public class ZBiStreamAd {
        public boolean consumed = false;
        public Map<StreamableComponent, String> values;

        public boolean isConsumed() {
            return consumed;
        }
        public ZBiStreamAd setConsumed(boolean consumed) {
            this.consumed = consumed;
            return this;
        }
        public Map<StreamableComponent, String> getValues() {
            return values;
        }
        public ZBiStreamAd setValues(Map<StreamableComponent, String> values) {
            this.values = values;
            return this;
        }
    }

}
