package com.renravel.killerbunny.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.Command;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link AsyncTask} that returns the raw HTML from a URL. The results of
 * this asynchronous process are provided as a return from the JS interface
 * method <i>getURL</i>.
 */
public class GetURLAsyncTask extends AsyncTask<Void, Void, String> {
    /** Constant for timeout on network requests. */
    private static final int REQUEST_TIMEOUT = 15000;

    /** Class log identifier. */
    private static final String TAG = "GetURLAsyncTask";

    /** The {@link URL} to request. */
    private String url;

    /** The function that called this request. */
    private String callback;

    private boolean cache;

    /**
     * Creates a new task with the given command.
     *
     * @param parent
     *            The command that created this async task (unused).
     *
     * @param callback
     *            The name of the function that called this task.
     *
     * @param url
     *            The {@link URL} to request.
     */
    public GetURLAsyncTask(Command parent, String callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    /**
     * Creates a new task with the given command.
     *
     * @param parent
     *            The command that created this async task (unused).
     *
     * @param callback
     *            The name of the function that called this task.
     *
     * @param url
     *            The {@link URL} to request.
     *
     * @param cache
     *            True if caching is enabled
     */
    public GetURLAsyncTask(Command parent, String callback, String url, boolean cache) {
        this.callback = callback;
        this.url = url;
        this.cache = cache;
    }

    /**
     * Performs the actual request to get the contents from the address. The
     * contents are sent to the web as the result of the JS call to the
     * <i>getURL</i> function and passed to the callback specified as the
     * second argument to the request.
     *
     * @param params
     *            Unused.
     *
     * @return Null if the request fails to get the contents of the URL or the
     *         raw HTML contents of the URL upon success.
     */
    @Override
    protected String doInBackground(Void... params) {
        String result = "";
        HttpURLConnection urlConnection = null;

        try {
            // Set protocol settings
            URL requestedUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestedUrl.openConnection();

            try {
                if (cache) {
                    urlConnection.setUseCaches(true);
                } else {
                    urlConnection.setUseCaches(false);
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "Attempted to set caching to: " + cache, e);
            }

            urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
            urlConnection.setReadTimeout(REQUEST_TIMEOUT);
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

            Log.d(TAG, "Content encoding: " + urlConnection.getContentEncoding());
            Log.d(TAG, "Content type: " + urlConnection.getContentType());

            // Make sure we connected correctly before reading
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ZBi.getInstance().getClientToWebManager().sendErrorToWeb(TAG + ".getURL", callback,
                        "Url returned non 200 HTTP code",
                        3);

                return null;
            }

            // Read the result
            InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader br = new BufferedReader(in);
            String temp = "";
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) != -1) {
                temp = new String(buf, 0, n);
                result += temp;
            }
            br.close();
        } catch (Exception e) {
            Log.e(TAG, "Unable to get Url contents", e);

            try {
                ZBi.getInstance().getClientToWebManager().sendErrorToWeb(TAG + ".getURL", callback,
                        "Unable to get contents from Url",
                        1);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.d(TAG, "Got URL contents: " + result);

        return result;
    }

    /**
     * Sends the result of the request to the web callback, or a null
     * primitive if the request failed.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                ZBi.getInstance().getClientToWebManager().sendStringToWeb(TAG + ".getURL", callback, result);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG + ".getURL", "Unable to send result of getURL to web", e);
            }
        } else {
            ZBi.getInstance().getClientToWebManager().sendPrimitiveToWeb(TAG + ".getURL", callback, null);
        }
    }
}
