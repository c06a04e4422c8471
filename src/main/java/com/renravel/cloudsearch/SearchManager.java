/*
 * Runs searches against the configured cloud search endpoint and reports results through a
 * SearchListener. The constructor reads the "CloudSearch" config map once to get the endpoint, the
 * cache switch and an optional result size. search builds a SearchQuery with a fixed set of return
 * fields, passes it with a new SearchClient to a SearchTask, starts the task and records a metric
 * view. The manager keeps only the latest task, so cancelSearch acts on the most recent search
 * only. getRecentSearches reads past search terms from the cache database.
 */
package com.renravel.cloudsearch;

import android.content.Context;
import android.util.Log;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;

import java.util.HashMap;
import java.util.Map;

public class SearchManager {

    public static final String BASE_SEARCH_METRIC = "/CloudSearch";
    private static final String SEARCH_METRIC = BASE_SEARCH_METRIC + "/PerformCloudSearch";

    private Context context;
    private SearchListener listener;

    private String searchEndpoint;
    private SearchTask task;
    /**
     * Defaults to true; a "UseCache" config entry overrides it, and each new task receives the
     * value.
     */
    private boolean useCache;
    /**
     * Stays null unless configured; when set, it replaces the size passed to search.
     */
    private Integer resultSize;

    /**
     * Prefix for the metric path; searchSection(String) sets it.
     */
    private String searchSection;

    public SearchManager(Context context, final SearchListener listener) {

        this.context = context;
        this.listener = listener;
        useCache = true;

        // Any failure, such as a missing config map or a value of the wrong type, is only logged.
        // Values read before the failure stay, and the rest keep their defaults; the endpoint may
        // be left null.
        try {
            HashMap<?, ?> searchConfig = ConfigManager.getInstance().hashmapForKey("CloudSearch");
            searchEndpoint = (String) searchConfig.get("Endpoint");
            if (searchConfig.containsKey("UseCache")) {
                useCache = (Boolean) searchConfig.get("UseCache");
            }
            if (searchConfig.containsKey("ResultSize")) {
                resultSize = (Integer) searchConfig.get("ResultSize");
            }

        } catch (Exception e) {
            Log.e(SearchManager.class.getSimpleName(), "Missing cloud search configuration; please check documentation for details");
        }
    }

    /**
     * Each call replaces the task field; this method does not cancel the earlier task, it only
     * stops tracking it.
     */
    public void search(String terms, int start, int size) {
        // These return fields are the ones fromCloudSearchMap reads, including the data and
        // resources JSON.
        SearchQuery query = new SearchQuery()
                .setTerms(terms)
                .setStart(start)
                        //a configured result size overrides the requested one
                .setSize(resultSize != null ? resultSize  : size)
                .addReturnField(SearchQuery.RETURN_FIELD_TITLE)
                .addReturnField(SearchQuery.RETURN_FIELD_HTML_FRAGMENT)
                .addReturnField(SearchQuery.RETURN_FIELD_TAGS)
                .addReturnField(SearchQuery.RETURN_FIELD_KEYWORDS)
                .addReturnField(SearchQuery.RETURN_FIELD_PUB_DATE)
                .addReturnField(SearchQuery.RETURN_FIELD_OVERFLOW_URL)
                .addReturnField(SearchQuery.RETURN_FIELD_RESOURCES)
                .addReturnField(SearchQuery.RETURN_FIELD_DATA);


        SearchClient client = new SearchClient(searchEndpoint);

        // Every task receives the same listener, the one given to the constructor.
        task = new SearchTask(client, query, context, listener);
        task.setUseCache(useCache);
        task.execute();

        // Recorded when the search starts, whatever its outcome. For example, the section "/News"
        // gives "/News/CloudSearch/PerformCloudSearch".
        Metrics.getInstance().recordView(searchSection == null ? SEARCH_METRIC : searchSection + SEARCH_METRIC);
    }

    public void cancelSearch() {
        if (task != null) {
            task.cancel(true);
            // Clearing the field makes later calls do nothing until the next search.
            task = null;
        }
    }

    /**
     * One entry per cached query row, so repeated searches give repeated terms. The newest search
     * comes first.
     */
    public static String[] getRecentSearches(Context context) {
        String[] temp;
        // Reads the query table directly, so rows stay listed until a purge in SearchCacheDAO
        // removes them.
        Map<Integer, SearchQuery> queries = SearchCacheDAO.getAllQueries(context);
        temp = new String[queries.size()];

        int i = 0;
        for (SearchQuery query : queries.values()) {
            temp[i] = query.getTerms();
            i++;
        }
        return temp;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public String getSearchSection() {
        return searchSection;
    }

    /**
     * Acts as the setter for the metric prefix, though its name has no "set".
     */
    public void searchSection(String searchSection) {
        this.searchSection = searchSection;
    }
}
