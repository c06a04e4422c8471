package com.renravel.cloudsearch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renravel.zbi.utilities.NaturalDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Generic task for retrieving a list of items from the AWS CloudSearch endpoint. Intended to be
 * slightly more flexible than full-fledged SearchListFragment-based searching.
 * </p>
 * Developers can implement new search tasks and use this class to perform a generic search.
 * 
 */
public class SearchTask extends AsyncTask<Void, Void, SearchResults> {

    private static final String TAG = SearchTask.class.getSimpleName();

    private SearchClient client;
    private SearchQuery query;
    private SearchListener listener;
    private SearchCacheDAO cache;
    private boolean useCache;

    /**
     * Basic constructor.
     * 
     * @param client
     * @param query
     * @param context
     * @param listener
     */
    public SearchTask(SearchClient client, SearchQuery query, Context context, SearchListener listener) {
        this.client = client;
        this.query = query;
        this.listener = listener;
        this.useCache = true;
        // The cache is created even when useCache is later turned off.
        this.cache = new SearchCacheDAO(context);
    }

    /**
     * Retrieves the search results and reports to the listeners.
     */
    @Override
    protected SearchResults doInBackground(Void... params) {
        SearchResults results = null;

        // Check for cached items
        if (useCache) {
            // Cached results are processed with useCache false so they are not written back to the
            // cache.
            results = this.cache.loadResults(this.query);
            if (results != null) {
                try {
                    return processResults(results, false);
                } catch (IOException e) {
                    // failed to process cache; immediately try to get search results
                    Log.w(TAG, "Unable to get cached search results; attemping new search", e);
                }
            }
        }

        // Search for new items
        try {
            // Any exception, not only IO errors, is reported as CONNECTION_FAILURE.
            results = client.search(query);
        } catch (Exception e) {
            Log.w(TAG, "Unable to get search results", e);
            // Results is non-null here only when a cached copy was loaded but failed to process;
            // that object then carries the failure status.
            if (results == null) {
                results = new SearchResults();
            }
            return results.setStatus(SearchResults.Status.CONNECTION_FAILURE);
        }

        // Process and return said items
        try {
            results = processResults(results, useCache);
        } catch (IOException e) {
            Log.w(TAG, "Unable to process search results", e);
            // Marks results whose processing threw IOException, such as a failed HTML fragment
            // fetch.
            results = results.setStatus(SearchResults.Status.READ_FAILURE);
        }

        // Results found and read
        return results;
    }

    /**
     * Callbacks
     */
    @Override
    protected void onPostExecute(SearchResults result) {
        // Runs on the UI thread; with no listener the outcome is only logged.
        if (this.listener == null) {
            Log.d(TAG, "Listener was null; missed " + result.getStatus());
            return;
        } 

        if (result.getStatus() == SearchResults.Status.SUCCESS || result.getStatus() == SearchResults.Status.SUCCESS_CACHE) {
            listener.onSuccess(result.getItems());
        } else {
            listener.onFailure(result.getStatus());
        }
    }

    /**
     * Processes the results from the initial search attempt. Fetches the HTML fragment for items
     * that have an overflow URL, and keeps only the most recent item for each title.
     * 
     * @param results
     *            search results holding the raw JSON string
     * @param useCache
     *            whether to save the results and items to the local cache
     * @return the processed results
     */
    @SuppressWarnings("unchecked")
    private SearchResults processResults(SearchResults results, boolean useCache) throws IOException {
        List<SearchItem> items = new ArrayList<SearchItem>();

        if (results.getStatus() == SearchResults.Status.SUCCESS || results.getStatus() == SearchResults.Status.SUCCESS_CACHE) {
            if (useCache) {
                // Raw results are saved before parsing, so malformed JSON is cached too.
                cache.saveResults(this.query, results);
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Map deserialization
            gsonBuilder.registerTypeAdapter(java.lang.Object.class, new NaturalDeserializer());
            Gson naturalGson = gsonBuilder.create();

            // Transform raw results
            Map<String, Object> rawObj;
            try {
                rawObj = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, results.getRawResults());
            } catch (JsonSyntaxException e) {
                // if we have an illegal JSON formatted object, then the search is definitely
                // invalid, so report it as a read failure
                e.printStackTrace();
                throw new IOException("Malformed search results: " + e.getMessage());
            }

            // Step through the mappings to get each item
            Map<String, Object> hits = (Map<String, Object>) rawObj.get("hits");
            Integer found = (Integer) hits.get("found");
            // With no hits, results are returned with their items untouched.
            if (found == null || found < 1) {
                return results;
            }

            Object[] rawItems = (Object[]) hits.get("hit");
            for (Object rawItem : rawItems) {
                Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) rawItem)
                        .get("data");
                SearchItem item = SearchItem.fromCloudSearchMap(data);

                // Need to go get the html if there is an overflow_url
                if (item.getOverflowUrl() != null) {
                    // Reusing a cached fragment by digest avoids a network fetch per item.
                    SearchItem savedItem = cache.loadSearchItem(item.getDigest());
                    if (savedItem != null) {
                        item.getDetailObj().htmlFragment = savedItem.getDetailObj().htmlFragment;
                    } else {
                        item.getDetailObj().htmlFragment = SearchClient.fetchHtmlFragment(item
                                .getOverflowUrl());
                    }
                }

                // add item to the list
                items.add(item);

                // save the item to the db now that we have all of the data
                if (useCache) {
                    // Saved only after the fragment is filled in, so the cached item is complete.
                    cache.saveSearchItem(item);
                }
            }

            // filter the items so that only the most recent item with a given title
            // is displayed
            HashMap<String, SearchItem> sortedItems = new LinkedHashMap<String, SearchItem>();

            for (SearchItem item : items) {
                // Only use the item if we don't have another one with the same title already
                // in the map, or if this item is newer than the current entry in the map
                if (sortedItems.containsKey(item.getTitle())) {
                    // With ">=", a tie on pubDate keeps the later hit; two "A" items dated 5 and 5
                    // keep the second.
                    if (item.getPubDate() >= sortedItems.get(item.getTitle()).getPubDate()) {
                        sortedItems.put(item.getTitle(), item);
                    }
                } else {
                    sortedItems.put(item.getTitle(), item);
                }
            }

            // Convert the map back to list
            List<SearchItem> finalItems = new ArrayList<SearchItem>();

            // The map keeps the order of the first hit of each title, so the search ranking stays.
            for (Map.Entry<String, SearchItem> entry : sortedItems.entrySet()) {
                finalItems.add(entry.getValue());
            }

            // Set final list
            results.setItems(finalItems);

        } else {
            Log.d(TAG, "Results was not a success");
        }

        return results;
    }

	/**
	 * Whether the process should keep a local cache of the search items.
	 * 
	 * @return
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Whether the process should keep a local cache of the search items.
	 * 
	 * @param useCache
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

}
