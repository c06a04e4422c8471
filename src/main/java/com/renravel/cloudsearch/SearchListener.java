package com.renravel.cloudsearch;

import java.util.List;

/**
 * Callback for search results. onFailure receives the Status that stopped the search.
 */
public interface SearchListener {

    /**
     * Invoked when search results are successfully retrieved
     *
     * @param results search result
     */
    void onSuccess(List<SearchItem> results);

    /**
     * Invoked when any part of the search process has an error.
     *
     * @param status What type of failure occurred?
     */
    void onFailure(SearchResults.Status status);

}
