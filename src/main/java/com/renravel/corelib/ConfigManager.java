/*
 * Holds one process-wide configuration map and hands out values from it by key. The map is filled
 * either from a JSON stream that a background task reads and parses, or from a map the caller
 * supplies, optionally deep-merged into the current one. setContext must run before the first
 * getInstance call. configureWithRawJSON returns before loading finishes, so reads made in between
 * see the previous map, or none.
 */
package com.renravel.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;

import xmlwise.Plist;

/**
 * Manages the base configuration
 */
public class ConfigManager
{
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static ConfigManager instance;
	/**
	 * Only checked for null in getInstance; nothing else in this class reads it.
	 */
	private static Context context;

    /**
     * Keys for configForKey and hashmapForKey; some, such as TWITTER, name a nested map in which a
     * second key like TWITTER_CONSUMER_KEY is looked up.
     */
    public static final String URL = "Url";
    public static final String PLATFORM = "Platform";
    public static final String METRICS = "Metrics";
    public static final String ADVERTISING = "AndroidAdvertising";
    public static final String METRICS_HTML = "MetricsHTML";
    public static final String DEFAULTS = "Defaults";
    public static final String MESSAGE = "Message";
    public static final String ZGALLERY = "ZGallery";
    public static final String SYNC_BACKGROUND = "SyncInBackground";
    public static final String SYNC_PERIOD = "SyncPeriod";
    public static final String ALERT_TYPE = "AlertType";
    public static final String ENDPOINT = "Endpoint";
    public static final String FREQUENCY = "Frequency";
    public static final String CONTENT_STREAMING = "ContentStreaming";
    public static final String USE_LOCATION = "UseLocation";
    public static final String SERVICE_URL = "ServiceURL";
    public static final String DATABASE_URL = "DatabaseURL";
    public static final String GALLERY_URL = "GalleryURL";
    public static final String ADS_ENABLED = "AdsEnabled";
    public static final String CONFIG_DATABASE = "ConfigDatabase";
    public static final String USE_CACHE = "UseCache";
    public static final String APP_ALERT = "AppAlert";
    public static final String RESULT_SIZE = "ResultSize";
    public static final String INFINITE_SCROLLING_ENABLED = "InfiniteScrollingEnabled";
    public static final String INFINITE_SCROLLING_MAX_ITEMS = "MaxInfiniteScrollItems";
    public static final String PULL_TO_REFRESH_ENABLED = "PullToRefreshEnabled";
    public static final String CLOUD_SEARCH = "CloudSearch";
    public static final String COMSCORE = "Comscore";
    public static final String FACEBOOK = "Facebook";
    public static final String FACEBOOK_PROD_APPID = "ProdAppId";
    public static final String TWITTER = "Twitter";
    public static final String TWITTER_CONSUMER_KEY = "ConsumerKey";
    public static final String TWITTER_CONSUMER_SECRET = "ConsumerSecret";
    public static final String ADVERTISER_ID = "AdvertiserId";
    public static final String SITE_ID = "SiteId";


	public static void setContext(Context myContext){
		context = myContext;
		
	}

	public static ConfigManager getInstance()
	{
		if (instance == null){
			if (null == context){
				// Checked only on first creation; once instance exists, the context is not
				// consulted again.
				throw new RuntimeException("context not set on com.renravel.corelib.ConfigManager. Use ConfigManager.setContext(Context myContext)");
			}

			instance = new ConfigManager();
		}
		return instance;
	}

	private HashMap config;

	private ConfigManager() {}

	/**
	 * Return the config HashMap in xml format
	 * @return	The configuration as plist XML
	 */
	public String getRawPlist()
	{
		// Serializes the current map with the xmlwise Plist library.
		return Plist.toXml(config);
	}

	/**
	 * Load the default configuration from a supplied InputStream in the form of a raw JSON string
	 *
	 * @param in		The inputstream to read from
	 */
	public void configureWithRawJSON(InputStream in)
	{
		// Returns at once: the stream is read on a background thread and config is replaced later
		// in onPostExecute on the main thread.
		new GetBaseConfigTask().execute(in);
	}

	/**
	 * Replace the configuration with the supplied map
	 *
	 * @param map	The configuration to use
	 * @return			True if successful, false otherwise
	 */
	public boolean configureWithHashMap(HashMap map)
	{
		boolean loaded = false;
		if (map != null) {
			synchronized (this) {
				// A null map is ignored, so the previous configuration stays and false is
				// returned.
				config = map;
			}

			loaded = (map != null);
		}

		return loaded;
	}

	public boolean configureWithHashMap(HashMap map, boolean merge)
	{
		boolean loaded = false;
		if (null != map) {
            synchronized (this)
            {
                if (true == merge)
                {
                    // When merge is true, the incoming map is deep-merged with the existing
                    // config, and the merged result is what gets stored and decides the return
                    // value.
                    map = CollectionsUtility.deepMergeHashMap(config, map);
                }
                
                config = map;

                loaded = (map != null);
            }
		}

		return loaded;
	}

	/**
	 * Callback for data loading complete
	 *
	 * @param result	The loaded JSON data
	 */
	private void onLoadRawComplete(String result)
	{
		try {
			// If parsing throws a JSONException, the assignment is skipped and the earlier config,
			// possibly null, stays in place.
			config = (HashMap) CollectionsUtility.jsonToHashMap(result);
		} catch (JSONException e) {
		}
	}

	/**
	 * Get the object keyed at <code>key</code> from the configuration
	 *
	 * @param key	The key to lookup
	 * @return		The <code>Object</code> located at <code>key</code>
	 */
	public Object configForKey(String key)
	{
		Object value;
		if (config == null) {
			// Before any load, callers get a new placeholder Object instead of null, so a null
			// result means the key is absent from a loaded map.
			value = new Object();
		} else {
			value = config.get(key);
		}

		return value;
	}

	public HashMap hashmapForKey(String key)
	{
		HashMap returnMap;
		if (config == null) {
			returnMap = null;
		} else {
			Object obj = config.get(key);

			if (obj == null) {
				returnMap = null;
			} else if (obj.getClass() != HashMap.class) {
				returnMap = null;
			} else {
				returnMap = (HashMap)obj;
			}
		}

		return returnMap;

	}

	public String getTwitterConsumerKey(){
		return (String)getInstance().hashmapForKey(TWITTER).get(TWITTER_CONSUMER_KEY);
	}

	public String getTwitterConsumerSecret(){
		return (String)getInstance().hashmapForKey(TWITTER).get(TWITTER_CONSUMER_SECRET);
	}

	public String getFacebookAppId(){
		return (String)getInstance().hashmapForKey(FACEBOOK).get(FACEBOOK_PROD_APPID);
	}

	/**
	 * AsyncTask that loads the base config JSON in the background.  After loading, it calls onLoadRawComplete(String result)
	 * with the JSON to parse
	 */
	private class GetBaseConfigTask extends AsyncTask<InputStream, Void, String> {
		@Override
		protected String doInBackground(InputStream... streams)
		{
			String result;
			// If no stream is passed, the result is null, which onPostExecute ignores.
			if (streams.length < 1) {
				result = null;
			} else {
				InputStream is = streams[0];
				StringBuilder sb = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						// readLine drops line terminators, so all lines are joined with no newline
						// between them.
						sb.append(line);
					}

					is.close();
				} catch (IOException e) {
				}

				// After an IOException, whatever text was read before the failure is still
				// returned and handed to the parser.
				result = sb.toString();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null or empty result leaves config untouched and skips parsing.
			if (result != null && !result.equals("")) {
				onLoadRawComplete(result);
			}
		}

	}
}
