package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the web asset zip at a URL changed since it was last fetched, from the ETag (or,
 * without one, the Last-Modified) header of a HEAD request. The header value seen is kept in
 * shared preferences per URL once the zip it names is installed. Makes a network request, so call
 * it off the main thread.
 */
public class AssetHeaderVerification {

    private static final String TAG = AssetHeaderVerification.class.getSimpleName();

    private static final String PREFS_NAME = "com.renravel.killerbunny.web_asset_headers";

    /** The time in milliseconds to wait for a response from the URL. */
    private static final int TIMEOUT = 30000;

    private Context mContext;
    private URL mUrl;
    private String mVersion;

    public AssetHeaderVerification(Context context, URL url) {
        mContext = context;
        mUrl = url;
    }

    /**
     * Asks the server for the zip's headers. The URL is stale (worth downloading) when its ETag or
     * Last-Modified value differs from the one last seen, when the server gives neither, or when
     * no downloaded web root is ready. Not stale when the server cannot be reached or answers with
     * an error.
     *
     * @return True if the zip should be downloaded.
     */
    public boolean isUrlStale() {
        String version;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HEAD " + mUrl + " answered " + status);
                return false;
            }
            version = connection.getHeaderField("ETag");
            if (version == null) {
                version = connection.getHeaderField("Last-Modified");
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to check " + mUrl, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (version == null) {
            Log.d(TAG, "No version header for " + mUrl + "; treating as stale");
            return true;
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = mUrl.toString();
        String lastVersion = prefs.getString(key, null);
        boolean stale = !version.equals(lastVersion) || !WebAssetManager.isExternalWebAssetDirReady(mContext);
        if (stale) {
            mVersion = version;
        }
        Log.d(TAG, "Version of " + mUrl + ": " + version + " (last " + lastVersion + "), stale: " + stale);
        return stale;
    }

    /** Keeps the version that isUrlStale saw, once the zip it named has been installed. */
    public void saveVersion() {
        if (mVersion != null) {
            mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(mUrl.toString(), mVersion).commit();
        }
    }
}
