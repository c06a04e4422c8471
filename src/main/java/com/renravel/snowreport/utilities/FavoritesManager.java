/*
 * Process-wide store of the user's favorite resorts. Only each favorite's sc_id and notification
 * flag are persisted, as one delimited string in default SharedPreferences that the constructor
 * parses once. Favorites live in an ordered list and in a map keyed by sc_id that point to the
 * same map objects. setContext must run before getSharedManager. Getters merge snow-report columns
 * from the optional DatabaseManager into the resorts they return. Adding, removing and flag
 * changes save the string, update the "SnoCountry_" topic subscription and notify listeners;
 * removeResorts saves and notifies without touching subscriptions.
 */
package com.renravel.snowreport.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.corelib.ConfigManager;
import com.renravel.database.DatabaseManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class FavoritesManager {

	/////////////////////////////////////////////////////////////////////////////////////
	// Members 
	private static final String 			TAG = "FavoritesManager";

	/**
	 * Preference value format: "sc_id=123&notifications_enabled=true;sc_id=456". Nothing is
	 * escaped, so values must not contain ';', '&' or '='.
	 */
	private static final String 			SHARED_PREF_KEY_FAVE_RESORTS = "favoriteResorts";
	/**
	 * Default-prefs boolean read by getTemperatureStringForResort; when it is absent the method
	 * uses Fahrenheit.
	 */
	private static final String SHARED_PREF_KEY_TEMPERATURE_IMPERIAL = "temperatureFahrenheit";
    /**
     * Created lazily by getSharedManager and kept for the life of the process.
     */
    private static FavoritesManager 		sharedManager = null;
    /**
     * Read by the constructor, the static formatters and saveFavorites, so it must be set before
     * any of them run.
     */
    private static Context 					sharedContext = null;
    /**
     * Optional; while it is null, getDetailsForResortWithId returns an empty map and resorts carry
     * only their stored keys.
     */
    private static DatabaseManager 			sharedDatabaseManager = null;

    /**
     * Placeholder stored for null database columns and returned by getSnowfallStringForResort when
     * no figure applies.
     */
    public static final String				RESORT_NA = "NA";
    /**
     * Key of the resort id both in these maps and in the saved string; it matches the
     * resorts.sc_id column, unlike Resort.RESORT_ID_KEY.
     */
    public static final String				RESORT_ID_KEY = "sc_id";
    public static final String				RESORT_NAME_KEY = "name";
    public static final String 				RESORT_NEW_SNOW_IMPERIAL_KEY = "snow_fall_24_hrs";
    public static final String 				RESORT_NEW_SNOW_METRIC_KEY = "snow_fall_24_hrs_metric";
    /**
     * Default-prefs boolean choosing inches (true or absent) or centimeters in
     * getSnowfallStringForResort.
     */
    private static final String SHARED_PREF_KEY_DISTANCE_IMPERIAL = "distanceInches";
    public static final String 				RESORT_TEMPERATURE_IMPERIAL_KEY = "temperature";
    public static final String 				RESORT_TEMPERATURE_METRIC_KEY = "temperature_metric";
    public static final String 				RESORT_BASE_SNOW_IMPERIAL_KEY = "base_snow_depth";
    public static final String 				RESORT_BASE_SNOW_METRIC_KEY = "base_snow_depth_metric";
    public static final String 				RESORT_RECENT_TWEETS_KEY = "tweet_count";
	public static final String 				RESORT_STATUS_KEY = "status";
	public static final String 				RESORT_NOTIFICATIONS_ENABLED = "notifications_enabled";

	// Resort list & properties
	
    private int 							maxResorts = 0;
    /**
     * Duplicates are not checked, so a listener added twice is notified twice per change.
     */
    private ArrayList<FavoritesListener> 	listeners;
    /**
     * Holds the saved order of favorites; indexes in getResortAtIndex and getIndexForResortWithId
     * refer to it.
     */
    private ArrayList<HashMap<String, Object>>	favoritesList;
    /**
     * Points to the same map objects as favoritesList; every add or remove must update both.
     */
    private HashMap<String,HashMap<String, Object>>	favoritesMap;

	/////////////////////////////////////////////////////////////////////////////////////
	// Internal classes

    public class ResortPair {
    	/**
    	 * Pairs serve two-per-row layouts; secondResort stays null for the last pair of an
    	 * odd-sized list.
    	 */
    	private HashMap<String, Object> firstResort;
    	private HashMap<String, Object> secondResort;
    	
		public HashMap<String, Object> getFirstResort() {
			return firstResort;
		}
		public void setFirstResort(HashMap<String, Object> firstResort) {
			this.firstResort = firstResort;
		}
		public HashMap<String, Object> getSecondResort() {
			return secondResort;
		}
		public void setSecondResort(HashMap<String, Object> secondResort) {
			this.secondResort = secondResort;
		}
    	
    }

	/////////////////////////////////////////////////////////////////////////////////////
	// Static methods

	public static synchronized FavoritesManager getSharedManager() throws IllegalStateException {
		// The context check runs on every call, even after the instance exists.
		if (sharedContext == null) {
			throw new IllegalStateException(FavoritesManager.class.getName() + ": A Context must be set (via setContext) before invoking this method");
		}
		
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (sharedManager == null) {
			sharedManager = new FavoritesManager(sharedContext);
		}
		return sharedManager;
	}

	public static void setContext(Context context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException(FavoritesManager.class.getName() + ": The specified context cannot be null");
		}
		
		sharedContext = context;
	}

	public static void setDatabaseManager(DatabaseManager database) throws IllegalArgumentException {
		if (database == null) {
			throw new IllegalArgumentException(FavoritesManager.class.getName() + ": The specified database cannot be null");
		}
		
		sharedDatabaseManager = database;
	}

	/**
	 * Example: a temperature of "23" gives "23°F". A missing value or "NA" gives "--°F".
	 */
	public static synchronized String getTemperatureStringForResort(HashMap<String, Object> resort) {
		String tempString = null;
		
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(sharedContext);
        if (defaultPrefs.getBoolean(SHARED_PREF_KEY_TEMPERATURE_IMPERIAL, true)) {
            if (resort.get(RESORT_TEMPERATURE_IMPERIAL_KEY) != null && !RESORT_NA.equals(resort.get(RESORT_TEMPERATURE_IMPERIAL_KEY))) {
                tempString = (String) resort.get(RESORT_TEMPERATURE_IMPERIAL_KEY) + "\u00B0F";
            } else {
            	tempString = "--\u00B0F";
            }
        } else {
            if (resort.get(RESORT_TEMPERATURE_METRIC_KEY) != null && !RESORT_NA.equals(resort.get(RESORT_TEMPERATURE_METRIC_KEY))) {
            	tempString = (String) resort.get(RESORT_TEMPERATURE_METRIC_KEY) + "\u00B0C";
            } else {
            	tempString = "--\u00B0C";
            }
        }
        
        return tempString;
	}

	public static synchronized String getSnowfallStringForResort(HashMap<String, Object> resort) {
		// The result starts as NA and changes only when the status shows a report and the figure
		// parses as an integer.
		String snowfallString = RESORT_NA;

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(sharedContext);
        String status = (String) resort.get(RESORT_STATUS_KEY);
        if (status == null || status.equals("No Report Available")) {
            snowfallString = RESORT_NA;
        } else {
            if (defaultPrefs.getBoolean(SHARED_PREF_KEY_DISTANCE_IMPERIAL, true)) {
                try {
                    // Example: "6" gives 6" new snow. "6.5", "NA" or a missing key makes
                    // Integer.valueOf throw NumberFormatException, so the result stays NA.
                    int newSnowfall =  Integer.valueOf((String) resort.get(RESORT_NEW_SNOW_IMPERIAL_KEY)); // Internally stored in inches
                    snowfallString = newSnowfall + "\" new snow";
                } catch (NumberFormatException e) {
                    // If the snow is not listed, keep RESORT_NA
                }
            } else {
                try {
                    int newSnowfall =  Integer.valueOf((String) resort.get(RESORT_NEW_SNOW_METRIC_KEY)); // Internally stored in centimeters
                    snowfallString = newSnowfall + "cm new snow";
                } catch (NumberFormatException e) {
                    // If the snow is not listed, keep RESORT_NA
                }
            }
        }
        
        return snowfallString;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	private FavoritesManager(Context context) {

		Log.d(TAG, "FavoritesManager constructor");
        
        listeners = new ArrayList<FavoritesListener>();
        
        HashMap<String, Object> resortsConfig = ConfigManager.getInstance().hashmapForKey("Resorts");
        // Upper bound on favorites, enforced by addResortWithId; it must be an Integer under
        // Resorts/MaxResorts or the cast throws.
        maxResorts = (Integer)resortsConfig.get("MaxResorts");

    	favoritesList = new ArrayList<HashMap<String, Object>>();
    	favoritesMap = new HashMap<String,HashMap<String, Object>>();

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sharedContext);
		// Null when nothing has been saved, which leaves both collections empty.
		String resortsString = prefs.getString(SHARED_PREF_KEY_FAVE_RESORTS, null);
        boolean didAddKey = false;
		if (resortsString != null) {
            
			// Parse semicolon-delimited string that looks like "sc_id=123&name=foo;sc_id=456"
			String resortDelimiter = ";";
        	String parameterDelimiter = "&";
        	
            // A saved empty string gives one empty segment; it parses to a map without sc_id and
            // is skipped.
            String [] resorts = resortsString.split(resortDelimiter);
            for (String resortString : resorts) {
                HashMap<String, Object> resort = new HashMap<String, Object>();

                String [] parameters = resortString.split(parameterDelimiter);
                for (String parameter : parameters) {
                    // A parameter without '=' becomes true, so "sc_id=1&notifications_enabled"
                    // enables notifications. In "a=b=c", the value is "b".
                    String [] keyAndValue = parameter.split("=");
                    String value;
                    if (keyAndValue.length > 1) {
                        value = keyAndValue[1];
                    } else {
                        value = "true";
                    }
                    resort.put(keyAndValue[0], value);
                }

                // Segments without sc_id are dropped. A repeated sc_id is added to the list twice,
                // and the map keeps the last one.
                if (resort.get(RESORT_ID_KEY) != null) {
                	String resortID = (String)resort.get(RESORT_ID_KEY);
                	Log.d(TAG, "Adding resort ID " + resortID + " to favorites");

                	favoritesList.add(resort);
                	favoritesMap.put(resortID, resort);

                    // Add a notifications_enabled value where it is missing
                    if(resort.get(RESORT_NOTIFICATIONS_ENABLED) == null) {
                    	didAddKey = true;

                    	resort.put(RESORT_NOTIFICATIONS_ENABLED, "true");

        				// Also make sure user is subscribed to the resort's topic
        				FirebaseMessaging.getInstance().subscribeToTopic("SnoCountry_"+resortID);
                    }

                }
            }

		}
        
        // Saving once after the loop writes the added flags back in a single commit.
        if (didAddKey) {
            Log.d(TAG, "At least one resort didn't have a 'notification_enabled' key...  resaving list with added key");
            saveFavorites();
        }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Access Methods

	public void addListener(FavoritesListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FavoritesListener listener) {
		listeners.remove(listener);
	}

	public void notifyListeners() {
		// Listeners must not add or remove listeners inside onFavoritesChanged, since that changes
		// the list during this for-each.
		for (FavoritesListener listener : listeners) {
			listener.onFavoritesChanged();
		}
	}

	public int getNumberOfResorts() {
		return favoritesList.size();
	}

	public ArrayList<HashMap<String, Object>> getResorts() {
		// clone() copies only the list. Each element is still the stored map, so callers can
		// change its flags and save; saveFavorites writes only the stored keys.
		ArrayList<HashMap<String, Object>> resorts = (ArrayList<HashMap<String, Object>>) favoritesList.clone();
		
		for (HashMap<String, Object> resort : resorts)
		{
			// When the database is missing or has no row, the details map is empty and the resort
			// keeps its earlier merged values.
			resort.putAll(getDetailsForResortWithId((String)resort.get(RESORT_ID_KEY)));
			Log.d(FavoritesManager.class.getSimpleName(), "getResorts: " + (String)resort.get(RESORT_ID_KEY));
		}
		
		return resorts;
	}
	
	/**
	 * Example: five resorts give (1,2), (3,4), (5,null); the fifth pair is added when i reaches
	 * the size. Four give two full pairs, and an empty list gives none.
	 */
	public ArrayList<ResortPair> getResortsAsPairs() {
		ArrayList<ResortPair> resortPairs = new ArrayList<ResortPair>();
		ArrayList<HashMap<String, Object>> resorts = getResorts();
		
		int i = 0;
		ResortPair rp = new ResortPair();
		for (HashMap<String, Object> resort : resorts)
		{
			i += 1;
			if ((i % 2) == 1) { // odd case
				rp.setFirstResort(resort);
				if (i == resorts.size()) { // final case
					resortPairs.add(rp);
					break;
				} 
			} else if ((i % 2) == 0) { // even case
				rp.setSecondResort(resort);
				resortPairs.add(rp);
				rp = new ResortPair();
			} 
		}
		
		return resortPairs;
	}

	/**
	 * Returns a shallow copy with details merged, so changes to the result leave the stored entry
	 * untouched; it returns null for non-favorites.
	 */
	public HashMap<String,Object> getResortForId(String toFetchID) {
		HashMap<String,Object> resort = favoritesMap.get(toFetchID);
		if (resort == null) {
			resort = null;
		} else {
			resort = (HashMap<String, Object>) resort.clone();
			
			resort.putAll(getDetailsForResortWithId((String)resort.get(RESORT_ID_KEY)));
		}

		return resort;
	}

	/**
	 * Returns null for an index outside the list; otherwise it returns a shallow copy with details
	 * merged, like getResortForId.
	 */
	public HashMap<String,Object> getResortAtIndex(int index) {
		HashMap<String,Object> resort = null;
		if ((index >= 0) && (index < favoritesList.size())) {
			resort = favoritesList.get(index);
			resort = (HashMap<String, Object>) resort.clone();
			
			resort.putAll(getDetailsForResortWithId((String)resort.get(RESORT_ID_KEY)));
		}
		
		return resort;
	}

	public int getIndexForResortWithId(String toFetchID) {
		HashMap<String, Object> resort = favoritesMap.get(toFetchID);
		// An unknown id yields a null lookup, and indexOf(null) returns -1 because the list never
		// holds null.
		return favoritesList.indexOf(resort);
	}

	public boolean hasResortWithId(String toCheckID) {
		HashMap<String, Object> resort = favoritesMap.get(toCheckID);
		return (resort != null);
	}

	/**
	 * Returns true when the id is already a favorite (nothing changes or notifies) or was added.
	 * It returns false only when maxResorts favorites already exist.
	 */
	public boolean addResortWithId(String toAddID) {
		if (!hasResortWithId(toAddID)) {
			if (favoritesList.size() < maxResorts) {
				
				HashMap<String, Object> resort = new HashMap<String, Object>();
				resort.put(RESORT_ID_KEY, toAddID);

				// Enable notifications by default
				resort.put(RESORT_NOTIFICATIONS_ENABLED, "true");
				
				favoritesMap.put(toAddID, resort);
				favoritesList.add(resort);

				saveFavorites();

				// Subscribe to this resort's alerts
				String channelName = "SnoCountry_"+(String)resort.get(RESORT_ID_KEY);
				Log.d(TAG, MessageFormat.format("addResortWithId({0})...  subscribing to alerts: {1}", toAddID, channelName));
                FirebaseMessaging.getInstance().subscribeToTopic(channelName);

				notifyListeners();
			} else {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Unknown ids are ignored. Otherwise the entry is dropped from both collections before saving,
	 * so the saved string no longer holds it.
	 */
	public void removeResortWithId(String toRemoveID) {
		if (hasResortWithId(toRemoveID)) {
			HashMap<String, Object> resort = favoritesMap.get(toRemoveID);
			favoritesList.remove(resort);
			favoritesMap.remove(toRemoveID);

			saveFavorites();

            // Unsubscribe from this resort's alerts
            String channelName = "SnoCountry_"+(String)resort.get(RESORT_ID_KEY);
            Log.d(TAG, MessageFormat.format("removeResortWithid({0})...  unsubscribing from alerts: {1}", toRemoveID, channelName));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(channelName);

			notifyListeners();
		}
	}

	public void setResortNotificationsEnabled(String resortID, Boolean enabled) {
		if (hasResortWithId(resortID)) {
			HashMap<String, Object> resort = favoritesMap.get(resortID);
			// The flag is stored as the string "true" or "false", the form saveFavorites writes
			// and the constructor reads.
			resort.put(RESORT_NOTIFICATIONS_ENABLED, enabled.toString());
            String channelName = "SnoCountry_"+(String)resort.get(RESORT_ID_KEY);
            Log.d(TAG, MessageFormat.format("setResortNotificationsEnabled({0}, {1})", resortID, enabled));
			if (enabled) {
                FirebaseMessaging.getInstance().subscribeToTopic(channelName);
			} else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(channelName);
			}

			saveFavorites();

			notifyListeners();
		}
	}

	/**
	 * Clears both collections and saves an empty string, which the constructor later reads as no
	 * favorites.
	 */
	public void removeResorts() {
		favoritesList.clear();
		favoritesMap.clear();

		saveFavorites();

		notifyListeners();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Helper methods

	public void saveFavorites() {
		// Example output:
		// "sc_id=123&notifications_enabled=true;sc_id=456&notifications_enabled=false". HashMap
		// order can swap the two keys within a segment, and the parser does not depend on that
		// order.
		String resortDelimiter = ";";
    	String parameterDelimiter = "&";
		
		// Output semicolon-delimited string that looks like "sc_id=123&notifications_enabled=true;sc_id=456"
    	StringBuilder toWrite = new StringBuilder();
    	
        ListIterator<HashMap<String, Object>> resortsIterator = favoritesList.listIterator();
        while (resortsIterator.hasNext()) {
            HashMap<String, Object> resort = resortsIterator.next();

            // Only sc_id and notifications_enabled are stored. The details that getResorts merges
            // into these maps come from the database and may hold ';', '&' or '='.
            boolean firstParameter = true;
            for (Map.Entry<String, Object> parameter : resort.entrySet()) {
                if (!RESORT_ID_KEY.equals(parameter.getKey()) && !RESORT_NOTIFICATIONS_ENABLED.equals(parameter.getKey())) {
                    continue;
                }
                if (!firstParameter) {
                	toWrite.append(parameterDelimiter);
                }
                toWrite.append(parameter.getKey() + "=" + parameter.getValue());
                firstParameter = false;
            }

            // The separator goes only between resorts, so there is no trailing ';'.
            if (resortsIterator.hasNext()) {
            	toWrite.append(resortDelimiter);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sharedContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_KEY_FAVE_RESORTS, toWrite.toString());
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
	}

	/**
	 * Joins snow_reports to resorts on resort_id and uses the first row for the given sc_id. Null
	 * columns become NA, and a missing database, no row or an SQLiteException yields an empty or
	 * partial map.
	 */
	private synchronized HashMap<String, Object> getDetailsForResortWithId(String resortID)
	{
		HashMap<String, Object> resort = new HashMap<String, Object>();

		String query = "SELECT * FROM snow_reports,resorts WHERE snow_reports.resort_id = resorts.id and resorts.sc_id = ?";
		SQLiteCursor cursor = null;
		if (sharedDatabaseManager != null) {
			try {
				sharedDatabaseManager.openConnection();
				// Logging must never stop the lookup itself
				try {
					// The substituted text is only for the log; the query call passes resortID
					// separately.
					Log.d(FavoritesManager.class.getSimpleName(),"Running query: " + query.replace("?", resortID));
				} catch (Exception e) {
				}
				cursor = sharedDatabaseManager.query(query, resortID);

				if (cursor.moveToFirst()) {
					// name
					resort.put(RESORT_NAME_KEY, cursor.getString(cursor.getColumnIndexOrThrow(Resort.RESORT_NAME_KEY)));

					// snow_fall_24_hrs
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("snow_fall_24_hrs"))) {
						resort.put(RESORT_NEW_SNOW_IMPERIAL_KEY, cursor.getString(cursor.getColumnIndexOrThrow("snow_fall_24_hrs")));
					} else {
						resort.put(RESORT_NEW_SNOW_IMPERIAL_KEY, RESORT_NA);
					}

					// snow_fall_24_hrs_metric
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("snow_fall_24_hrs_metric"))) {
						resort.put(RESORT_NEW_SNOW_METRIC_KEY, cursor.getString(cursor.getColumnIndexOrThrow("snow_fall_24_hrs_metric")));
					} else {
						resort.put(RESORT_NEW_SNOW_METRIC_KEY, RESORT_NA);
					}

					// temperature
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("temperature"))) {
						resort.put(RESORT_TEMPERATURE_IMPERIAL_KEY, cursor.getString(cursor.getColumnIndexOrThrow("temperature")));
					} else {
						resort.put(RESORT_TEMPERATURE_IMPERIAL_KEY, RESORT_NA);
					}

					// temperature_metric
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("temperature_metric"))) {
						resort.put(RESORT_TEMPERATURE_METRIC_KEY, cursor.getString(cursor.getColumnIndexOrThrow("temperature_metric")));
					} else {
						resort.put(RESORT_TEMPERATURE_METRIC_KEY, RESORT_NA);
					}

					// base_snow_depth
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("base_snow_depth"))) {
						resort.put(RESORT_BASE_SNOW_IMPERIAL_KEY, cursor.getString(cursor.getColumnIndexOrThrow("base_snow_depth")));
					} else {
						resort.put(RESORT_BASE_SNOW_IMPERIAL_KEY, RESORT_NA);
					}

					// base_snow_depth_metric
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("base_snow_depth_metric"))) {
						resort.put(RESORT_BASE_SNOW_METRIC_KEY, cursor.getString(cursor.getColumnIndexOrThrow("base_snow_depth_metric")));
					} else {
						resort.put(RESORT_BASE_SNOW_METRIC_KEY, RESORT_NA);
					}

					// tweet_count
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("tweet_count"))) {
						// tweet_count is an Integer when present but the String NA when null, so
						// readers must check the type before casting.
						resort.put(RESORT_RECENT_TWEETS_KEY, cursor.getInt(cursor.getColumnIndexOrThrow("tweet_count")));
					} else {
						resort.put(RESORT_RECENT_TWEETS_KEY, RESORT_NA);
					}

					// status
					resort.put(RESORT_STATUS_KEY, cursor.getString(cursor.getColumnIndexOrThrow("status")));

				}
			} catch (SQLiteException e) {
				Log.e(FavoritesManager.class.getName(), "Exception!", e);
				Log.e(FavoritesManager.class.getName(), "DB: " + sharedDatabaseManager.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// Runs after success or a caught exception, so each call opens and closes its own
				// connection.
				sharedDatabaseManager.closeConnection();
			}
		}


		
		return resort;
	}
}
