/*
 * Fetches the body of a URL over HTTP as text on a background thread and passes it to a
 * GetURLAsyncTaskListener. doInBackground opens the connection, applies the cache choice and the
 * timeouts, rejects any status other than 200, and reads the whole body into a string. Failures
 * call onFailure directly from the background thread and return null. A non-null result reaches
 * onSuccess from onPostExecute on the UI thread.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetURLAsyncTask extends AsyncTask<Void, Void, String> {
  private static final Logger logger = LoggerFactory.getLogger(GetURLAsyncTask.class);
  /**
   * Connect and read timeout in milliseconds (15 seconds).
   */
  private static final int REQUEST_TIMEOUT = 15000;
  private String url;
  private boolean cache;
  private GetURLAsyncTaskListener listener;

  public interface GetURLAsyncTaskListener {
    public void onSuccess(String result);
    public void onFailure(String reasonPhrase);
  }

  public GetURLAsyncTask(GetURLAsyncTaskListener listener, String url) {
    this.listener = listener;
    this.url = url;
    // The two-argument form allows cached responses.
    this.cache = true;
  }

  public GetURLAsyncTask(GetURLAsyncTaskListener listener, String url, boolean cache) {
    this.listener = listener;
    this.url = url;
    this.cache = cache;
  }

  @Override
  protected String doInBackground(Void... params) {
    String result = "";
    InputStream is;
    URL requestedUrl;

    HttpURLConnection urlConnection = null;
    logger.debug("Connecting to: {}", url);
    try {
      requestedUrl = new URL(url);
      urlConnection = (HttpURLConnection) requestedUrl.openConnection();

      // setUseCaches throws IllegalStateException once the connection is established. The task
      // logs this and continues with whatever caching setting the connection already had.
      try {
        // Make sure that we disable caching if we are not using caching
        if (cache) {
          urlConnection.setUseCaches(true);
        } else {
          urlConnection.setUseCaches(false);
        }
      } catch(IllegalStateException e) {
        logger.warn("Attempted to set caching to: {}. Error: {}", String.valueOf(cache), e);
      }

      // Both timeouts are 15 seconds and must be set here, because the header getters below open
      // the connection implicitly.
      urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
      urlConnection.setReadTimeout(REQUEST_TIMEOUT);
      urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

      logger.debug("Content encoding: {}", urlConnection.getContentEncoding()); // may be null!!
      logger.debug("Content type: {}", urlConnection.getContentType());
      // Only exactly 200 counts as success. Any other code, including other 2xx codes such as 204,
      // ends here with onFailure and a null result.
      if (urlConnection.getResponseCode() != 200) {
        logger.debug("Url returned non 200 HTTP code: {}",
            urlConnection.getResponseCode());
            if (listener != null) {
                listener.onFailure("Url returned non 200 HTTP code");
            }
        return null;
      }
      is = new BufferedInputStream(urlConnection.getInputStream());
      // InputStreamReader turns the bytes into chars using the platform default charset, whatever
      // the Accept-Charset header asked for.
      BufferedReader dis = new BufferedReader(new InputStreamReader(is));
      char[] buf = new char[4096];
      int n;
      // read in chunks so line terminators are kept. An empty body gives "".
      while ((n = dis.read(buf)) != -1) {
        result += new String(buf, 0, n);
      }
      dis.close();
    } catch (Exception e) {
      logger.error("Unable to get contents from Url. Error: {}", e);
      logger.error("Unable to get contents from Url: {}" + e.getMessage());

      if (listener != null) {
        listener.onFailure("Unable to get contents from Url");
      }
      return null;
    } finally {
      // disconnect runs on every path, including the early non-200 return and the exception path.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    logger.debug("Got URL contents: {}", result);
      return result;
  }

  /**
   * This runs for every completed execution, including the paths that return null. Those paths
   * have already reported onFailure, so onSuccess is not called for them.
   */
  @Override protected void onPostExecute(String result) {
    if (listener != null && result != null) {
        listener.onSuccess(result);
    }
  }
}
