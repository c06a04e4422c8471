/*
 * Opens a prebuilt SQLite file of regions and resorts read-only and answers three lookups from it:
 * child regions of a region, resorts in a region, and resorts inside a latitude/longitude box.
 * setContext must be called before the static accessors. setDatabaseManager must supply a
 * SnowReportSupplementalDbMgr before the first query, because getReadableDatabase takes its file
 * path from that manager. Each lookup opens the database, copies rows into lists of HashMaps keyed
 * by the public key constants, then calls close, so the next lookup reopens the file.
 * SQLiteException is logged and the rows collected so far are returned.
 */
package com.renravel.snowreport.utilities;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.renravel.database.DatabaseManager;
import com.renravel.snowreport.data.SnowReportSupplementalDbMgr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides read-only access to the supplemental region/resort database.
 */
public class SupplementDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Map keys for results. Region and category id and name share the same strings, and
	 * RESORT_ID_KEY is also the resorts table's id column.
	 */
	public static final String RESORT_ID_KEY = "sc_id";
	public static final String RESORT_LATITUDE_KEY = "latitude";
	public static final String RESORT_LONGITUDE_KEY = "longitude";
    public static final String RESORT_NAME_KEY = "name";
    public static final String REGION_ID_KEY = "id";
    public static final String REGION_NAME_KEY = "name";
    public static final String REGION_CHILDREN_KEY = "children";
    public static final String CATEGORY_ID_KEY = "id";
    public static final String CATEGORY_NAME_KEY = "name";
    public static final String CATEGORY_CHILDREN_KEY = "children";

	/**
	 * Half-width in degrees of the search box around a location, applied on each side.
	 */
	private static final double FIND_RESORT_LATITUDE_BUFFER = 3;
	private static final double FIND_RESORT_LONGITUDE_BUFFER = 3;

	private static final int DATABASE_VERSION = 1;

	/**
	 * Process-wide state set by the static methods below and shared by every caller.
	 */
	private static SupplementDatabaseHelper sharedDatabaseHelper = null;
	private static Context sharedContext = null;
	private static DatabaseManager sharedDatabaseManager = null;

	private final Context myContext;
	private String myDatabaseName;
	private String myDatabasePath;
	/**
	 * Opened lazily by getReadableDatabase and cleared by close.
	 */
	private SQLiteDatabase myDatabase = null;

	/**
	 * The name given to SQLiteOpenHelper does not pick the queried file; queries go through the
	 * overridden getReadableDatabase, which opens the manager's path instead.
	 */
	public SupplementDatabaseHelper(Context context) {
		super(context, context.getPackageName() + ".supplement.db", null, DATABASE_VERSION);
		myContext = context;
		myDatabaseName = context.getPackageName() + ".supplement.db";
		myDatabasePath = context.getCacheDir().getAbsolutePath() + "/";
	}

	// There is only ever need for one database helper object. Any access
	// beyond the first instantiation should therefore return the single
	// (shared) helper
	public synchronized static SupplementDatabaseHelper getSharedDatabaseHelper()
			throws IllegalStateException {
		// Throws before creating anything, so the helper is built with the context from
		// setContext; a later setContext call does not change an already created helper.
		if (sharedContext == null) {
			throw new IllegalStateException(SupplementDatabaseHelper.class
					.getName()
					+ ": A Context must be set (via"
					+ " setContext) before invoking this method");
		}

		if (sharedDatabaseHelper == null) {
			sharedDatabaseHelper = new SupplementDatabaseHelper(sharedContext);
		}

		return sharedDatabaseHelper;
	}

	/**
	 * Same checks and the same shared instance as getSharedDatabaseHelper.
	 */
	public synchronized static SupplementDatabaseHelper getSharedManager()
			throws IllegalStateException {
		if (sharedContext == null) {
			throw new IllegalStateException(SupplementDatabaseHelper.class
					.getName()
					+ ": A Context must be set (via"
					+ " setContext) before invoking this method");
		}

		if (sharedDatabaseHelper == null) {
			sharedDatabaseHelper = new SupplementDatabaseHelper(sharedContext);
		}
		return sharedDatabaseHelper;
	}

	/**
	 * Must run before getSharedDatabaseHelper or getSharedManager, which throw
	 * IllegalStateException while no context is set.
	 */
	public static void setContext(Context context) throws IllegalArgumentException {
		if (context == null) {
            throw new IllegalArgumentException(SupplementDatabaseHelper.class.getName() + ": The specified context cannot be null");
		}
		sharedContext = context;
	}

	/**
	 * getReadableDatabase casts this manager to SnowReportSupplementalDbMgr, so any other type
	 * throws ClassCastException on first open.
	 */
	public static void setDatabaseManager(DatabaseManager database) throws IllegalArgumentException {
		if (database == null)
			throw new IllegalArgumentException(FavoritesManager.class.getName()
					+ ": The specified database cannot be null");
		sharedDatabaseManager = database;
	}

    /**
     * Empty because no tables are created or upgraded through this helper; the file is opened
     * directly in getReadableDatabase.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Always reports the database as not present.
	 * 
	 * @return false
	 */
	private boolean checkDatabase() {
        return false;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() throws SQLException {
		// Reuses the open handle until close clears it; OPEN_READONLY makes any write through it
		// fail with an exception.
		if (myDatabase == null) {
            myDatabase = SQLiteDatabase.openDatabase(
                    ((SnowReportSupplementalDbMgr) sharedDatabaseManager).getDbPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        }
		return myDatabase;
	}

	/**
	 * Writing is not supported (read-only database).
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() throws SQLException {
        // Returns null, so callers must not ask this helper for a writable database.
        return null;
	}

	@Override
	public synchronized void close() {
		// Nulling the field makes the next getReadableDatabase reopen the file instead of
		// returning a closed handle.
		if (myDatabase != null) {
			myDatabase.close();
			myDatabase = null;
		}
		super.close();
	}

	// Return list of regions for specified region id, set children
	public ArrayList<HashMap<String, Object>> getRegionsForRegionId(String regionId) {
        // Stays empty when nothing matches or the first query fails.
        ArrayList<HashMap<String, Object>> regions = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase database = null;
        // Get sublist of regions whose parent is regionId
        try {
        	database = getReadableDatabase();
        	StringBuilder query = new StringBuilder();
        	StringBuilder whereClause = new StringBuilder();
        	String[] whereArgs = null;
        	// SQL = never matches NULL, so a null regionId switches to IS NULL to fetch top-level
        	// regions, and only a non-null id is bound as an argument.
        	if (regionId != null) {
        		whereClause.append("= ?");
        		whereArgs = new String[] { regionId };
        	} else {
        		whereClause.append("is NULL");
        	}
        	query.append("SELECT name" + ", id");
        	query.append(" FROM regions");
        	query.append(" WHERE parent_id ").append(whereClause);
        	query.append(" ORDER BY " + "name" + " asc");
        	SQLiteCursor cursor = (SQLiteCursor) database.rawQuery(query.toString(), whereArgs);
        	while (cursor.moveToNext()) {
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		// Both values are kept as strings, so an integer id 7 is stored as "7" under the
        		// key id.
        		map.put(REGION_NAME_KEY, cursor.getString(0));
        		map.put(REGION_ID_KEY, cursor.getString(1));
        		regions.add(map);
        	}
        	cursor.close();
        	// For each region, check if it has any subregions
			for (HashMap<String, Object> region : regions) {
				String subRegionId = String.valueOf(region.get(REGION_ID_KEY));
				cursor = (SQLiteCursor) database.rawQuery("SELECT count(*) FROM regions WHERE parent_id = ?",
						new String[] { subRegionId });
				// count(*) returns exactly one row, so moveToFirst needs no check.
				cursor.moveToFirst();
				if (cursor.getInt(0) > 0) {
					region.put(REGION_CHILDREN_KEY, true);
				}
				cursor.close();
			}
        } catch (SQLiteException e) {
            Log.d(SupplementDatabaseHelper.class.getName(), "Exception!", e);
        }
        // Closes the whole helper, dropping myDatabase, after both success and a logged failure.
        if (database != null)
        	close();
        return regions;
	}
	
	// Return list of resorts for specified region Id
	public ArrayList<HashMap<String, Object>> getResortsForRegionId(String regionId) {
		// Same NULL handling as getRegionsForRegionId: a null regionId selects resorts whose
		// region_id is NULL.
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = null;
		if (regionId != null) {
			whereClause.append("= ?");
			whereArgs = new String[] { regionId };
		} else {
			whereClause.append("is NULL");
		}
    	ArrayList<HashMap<String, Object>> resorts = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase database = null;
        // Get sublist of resorts belonging to region
        try {
        	database = getReadableDatabase();
        	StringBuilder query = new StringBuilder();
        	// Selects name then sc_id, so column 0 is the name and column 1 the id.
        	query.append("SELECT ").append(RESORT_NAME_KEY).append(", ").append(RESORT_ID_KEY);
        	query.append(" FROM resorts");
        	query.append(" WHERE region_id ").append(whereClause);
        	query.append(" ORDER BY ").append(RESORT_NAME_KEY).append(" asc");
        	SQLiteCursor cursor = (SQLiteCursor) database.rawQuery(query.toString(), whereArgs);
        	while (cursor.moveToNext()) {
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put(RESORT_NAME_KEY, cursor.getString(0));
        		map.put(RESORT_ID_KEY, cursor.getString(1));
        		resorts.add(map);
        	}
        	cursor.close();
        } catch (SQLiteException e) {
            Log.d(SupplementDatabaseHelper.class.getName(), "Exception!", e);
        }
        if (database != null)
        	close();
        return resorts;
	}
	
	// Return list of resorts within 3 latitude and 3 longitude of current location
	public ArrayList<HashMap<String, Object>> getResortsNearLocation(Location location) {
		ArrayList<HashMap<String, Object>> resorts = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase database = null;
        try {
        	database = getReadableDatabase();
        	// The bounds are written into the SQL text through String.valueOf rather than bound as
        	// arguments, so whereArgs is null.
        	SQLiteCursor cursor = (SQLiteCursor) database.rawQuery("SELECT " + RESORT_ID_KEY + ", " 
        			+ RESORT_NAME_KEY + ", " 
        			+ RESORT_LATITUDE_KEY + ", " + RESORT_LONGITUDE_KEY 
        			+ " FROM resorts"
        			+ " WHERE " + RESORT_LATITUDE_KEY + " > " + String.valueOf(location.getLatitude() - FIND_RESORT_LATITUDE_BUFFER)
                    + " AND " + RESORT_LATITUDE_KEY + " < " + String.valueOf(location.getLatitude() + FIND_RESORT_LATITUDE_BUFFER)
                    + " AND " + RESORT_LONGITUDE_KEY + " > " + String.valueOf(location.getLongitude() - FIND_RESORT_LONGITUDE_BUFFER)
                    + " AND " + RESORT_LONGITUDE_KEY + " < " + String.valueOf(location.getLongitude() + FIND_RESORT_LONGITUDE_BUFFER)
        			, null);
        	while (cursor.moveToNext()) {
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		// Columns come back in SELECT order: id, name, latitude, longitude. All are read
        		// as strings, so callers must parse the coordinates themselves.
        		map.put(RESORT_ID_KEY, cursor.getString(0));        		
        		map.put(RESORT_NAME_KEY, cursor.getString(1));
        		map.put(RESORT_LATITUDE_KEY, cursor.getString(2));
        		map.put(RESORT_LONGITUDE_KEY, cursor.getString(3));
        		resorts.add(map);
        	}
        	cursor.close();
        } catch (SQLiteException e) {
            Log.d(SupplementDatabaseHelper.class.getName(), "Exception!", e);
        }
        if (database != null)
        	close();
        return resorts;
	}

}
