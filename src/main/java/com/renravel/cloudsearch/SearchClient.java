/*
 * Fetches remote content with HTTP GET through Apache HttpClient, bounding both the connection and
 * each socket read by a 10-second timeout. search builds the request URI from the query and the
 * stored endpoint, then wraps the outcome in a SearchResults whose status tells a good reply, a
 * non-200 reply or any thrown exception apart. fetchHtmlFragment returns only the body text and
 * gives an empty string on any failure. Each call creates its own client and shuts its connection
 * manager down in finally, so calls share no connection state.
 */
package com.renravel.cloudsearch;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SearchClient {

    private static final String TAG = SearchClient.class.getSimpleName();
    /**
     * Handed to query.getRequestURI to build every search URL; it is protected, so subclasses can
     * read or replace it.
     */
    protected String searchEndPoint;

    //10 seconds
    private static final int REQUEST_TIMEOUT = 10 * 1000;

    public SearchClient(String searchEndPoint) {
        this.searchEndPoint = searchEndPoint;
    }

    /**
     * Returns a new SearchResults on every call with one of three outcomes: CONNECTION_FAILURE for
     * a non-200 reply (raw results left unset), READ_FAILURE for any exception (a bad URI, a
     * timeout or a failed body read), or SUCCESS with the body decoded as UTF-8.
     */
    public SearchResults search(SearchQuery query) {
        SearchResults results = new SearchResults();
        String result;
        HttpClient client = null;
        try {
            URI requestUrl = query.getRequestURI(searchEndPoint);
            Log.d(TAG, "Requesting from url: " + requestUrl.toString());

            // TODO: refactor into injected class or factory
            client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // Both limits are 10000 ms: the first bounds opening the connection, the second bounds
            // each wait for data on the socket.
            HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);

            HttpGet getCall = new HttpGet(requestUrl);
            HttpResponse response = client.execute(getCall);

            // Only 200 counts as success, so a 204 or a 301 reply is also reported as a connection
            // failure.
            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Got bad connection: " + response.getStatusLine().getStatusCode());
                return results.setStatus(SearchResults.Status.CONNECTION_FAILURE);
            } else {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to get Url contents", e);
            return results.setStatus(SearchResults.Status.READ_FAILURE);
        } finally {
            // The client is still null when the exception came before it was created, for example
            // from getRequestURI.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        Log.d(TAG, "Got result; success");
        return results.setRawResults(result).setStatus(SearchResults.Status.SUCCESS);
    }

    /**
     * Uses no endpoint; the caller supplies the full URL. A non-200 reply and an exception both
     * yield an empty string, the same as a successful empty body.
     */
    public static String fetchHtmlFragment(URL overflowUrl) {

        String result = "";
        HttpClient client = null;
        try {
            Log.d(TAG, "Requesting from url: " + overflowUrl.toString());

            // TODO: refactor into injected class or factory
            client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);

            // toURI can throw URISyntaxException; the catch below handles it and the method
            // returns an empty string.
            HttpGet getCall = new HttpGet(overflowUrl.toURI());
            HttpResponse response = client.execute(getCall);

            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Got bad connection: " + response.getStatusLine().getStatusCode());
            } else {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to get Url contents", e);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

}
