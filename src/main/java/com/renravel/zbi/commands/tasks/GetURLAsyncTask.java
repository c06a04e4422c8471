/*
 * Performs a blocking HTTP GET on a background thread and hands the response body to a listener as
 * one string. doInBackground sets caching, timeouts and a charset header, requires status 200 and
 * then reads the whole body. A non-200 status or any exception is reported through onFailure and
 * returns null. onPostExecute calls onSuccess only for a non-null result, so each run makes at
 * most one callback. The finally block disconnects the connection after the body is read and after
 * each failure.
 */
package com.renravel.zbi.commands.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL body as a string. On failure onFailure runs on the background thread, and
 * onSuccess is not called.
 */
public class GetURLAsyncTask extends AsyncTask<Void, Void, String> {
  private static final String TAG = "GetURLAsyncTask";
  public static interface GetURLAsyncTaskListener {
    void onSuccess(final String result);
    void onFailure(final String message);
  }
  
  // HttpRequest time outs. 
  private static final int REQUEST_TIMEOUT = 15000;
  
  private String url;
  /**
   * Passed to setUseCaches; the two-argument constructor defaults it to true.
   */
  private boolean cache;
  private GetURLAsyncTaskListener listener;
  
  public GetURLAsyncTask(final GetURLAsyncTaskListener listener, final String url) {
    this.listener = listener;
    this.url = url;
    cache = true;
  }
  
  public GetURLAsyncTask(final GetURLAsyncTaskListener listener, final String url, final boolean cacheFlag) {
    this.listener = listener;
    this.url = url;
    cache = cacheFlag;
  }
  
  protected String doInBackground(Void... args) {
    InputStream is = null; 
    HttpURLConnection urlConnection = null;
    String result = "";
    
    Log.d(TAG, "Connecting to: " + url);

    try {
      URL u = new URL(url);
      urlConnection = (HttpURLConnection) u.openConnection();
      
      // setUseCaches throws IllegalStateException once the connection is open; that is only
      // logged, and the request goes on with the existing setting.
      try {
        if (cache) {
          urlConnection.setUseCaches(true);
        } else {
          urlConnection.setUseCaches(false);
        }
      } catch (final IllegalStateException e) {
        Log.w(TAG, "Attempted to set caching to: " + String.valueOf(cache), e);
      }

      // Both the connect timeout and the read timeout are set here.
      urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
      urlConnection.setReadTimeout(REQUEST_TIMEOUT);
      // This must come before the header getters below, because getContentEncoding opens the
      // connection and request properties can't be changed after that.
      urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

      final String contentEncoding = urlConnection.getContentEncoding();
      Log.d(TAG, "Content encoding: " + contentEncoding);
      final String contentType = urlConnection.getContentType();
      Log.d(TAG, "Content type: " + contentType);
      // The second getResponseCode call in the log line below returns the status already received;
      // it does not send a new request.
      if (urlConnection.getResponseCode() == 200) {
        is = new BufferedInputStream(urlConnection.getInputStream());
      } else {
        Log.d(TAG, "Url returned non 200 HTTP code: " + urlConnection.getResponseCode());
        if (listener != null) {
          listener.onFailure("Url returned non 200 HTTP code");
        }
        return null;
      }

      // wrap in buffered reader  
      final BufferedReader dis = new BufferedReader(new InputStreamReader(is));
      // read in chunks so line terminators are kept
      final char[] buf = new char[4096];
      int n;
      while ((n = dis.read(buf)) != -1) {  
          // An empty body leaves result as an empty string, which is non-null and so still reaches
          // onSuccess.
          result += new String(buf, 0, n);  
      }  
  
      // close input stream  
      dis.close();  
    } catch (final Exception e) {
      Log.e(TAG, "Unable to get contents from Url", e);
      Log.e(TAG, "Unable to get contents from Url: " + e.getMessage());
      if (listener != null) {
        listener.onFailure("Unable to get contents from Url");
      }
      return null;
    } finally {
      // Runs after both the normal path and the early null returns, so the connection is released
      // on failure too.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }

    Log.d(TAG, "Got URL contents: " + result);

    return result;
  }
  
  /**
   * Runs on the main thread, unlike onFailure, which is called from doInBackground.
   */
  protected void onPostExecute(String result) {
    // a failure was already reported through onFailure
    if (listener != null && result != null) {
      listener.onSuccess(result);
    }
  }
}
