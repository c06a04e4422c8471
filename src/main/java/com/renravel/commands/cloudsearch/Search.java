/*
 * Runs a cloud search and replies to the web layer asynchronously. execute validates params,
 * builds a listener and starts the search; onSuccess or onFailure later sends the reply under the
 * same command name and request id.
 */
package com.renravel.commands.cloudsearch;

import android.content.Context;

import com.renravel.cloudsearch.SearchItem;
import com.renravel.cloudsearch.SearchListener;
import com.renravel.cloudsearch.SearchManager;
import com.renravel.cloudsearch.SearchResults;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Search implements Executable {

    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception {

        //get the args to call the endpoint
        final String callback = (String) params.get("requestId");
        if (callback == null || callback.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        String terms = (String) params.get("search_terms");
        if (terms == null || terms.equals(""))
            throw new MissingArgumentException("You must specify param: search_terms");

        // Final so that the anonymous listener can capture it.
        final Boolean verbose = (Boolean) params.get("verbose");
        Integer start = (Integer) params.get("start");
        Integer limit = (Integer) params.get("limit");

        //TODO: SearchListener's onSuccess should definitely persist phase
        SearchListener listener = new SearchListener() {

            @Override
            public void onSuccess(List<SearchItem> results) {
                // Each result is turned into a map shaped by verbose before the list is sent.
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (SearchItem item : results) {
                    list.add(item.getAsMap(verbose));
                }
                // Encoding errors are printed inside the callback and are not passed back to
                // execute's caller.
                try {
                    ZBi.getInstance().getClientToWebManager().sendObjectToWeb("CloudSearchCommand.search", callback, list);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(SearchResults.Status error) {
                // On failure the reply is an empty list, so the web side sees the same shape as a
                // search with no hits, and the error status is dropped.
                try {
                    ZBi.getInstance().getClientToWebManager().sendObjectToWeb("CloudSearchCommand.search", callback, new ArrayList<SearchItem>());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };

        // Missing paging params default to offset 0 and at most 30 results, so a request with
        // neither param calls search(terms, 0, 30).
        if (start == null)
            start = 0;
        if (limit == null)
            limit = 30;

        new SearchManager(context, listener).search(terms, start, limit);
    }
}
