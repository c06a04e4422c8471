package com.renravel.snowreport.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.database.ContentDatabaseManager;
import com.renravel.woven.ContentItem;

import java.util.List;

/**
 * Keeps the path it was built with in dbPath, the same value handed to the base constructor, so
 * callers can read it back.
 */
public class SnowReportSupplementalDbMgr extends ContentDatabaseManager
{
        private static String TAG = SnowReportSupplementalDbMgr.class.getName();
		private static String CONFIG_SUPPLEMENT_KEY = "SupplementDatabase";
		private static final int DEFAULT_TIMEOUT = 21600000; 
		private String dbPath;
		/**
    	*	@brief	Public Constructor
    	* 	@param 	context Context
    	* 	@param 	dbPath	Database Path
    	*/
        public SnowReportSupplementalDbMgr(Context context, String dbPath)
        {
                super(context, dbPath);
                this.dbPath = dbPath;
        }	

        public String getDbPath()
        {
        		return this.dbPath;
        }
        /**
    	 * @brief Validates the Database
    	 * @     Attempts to open and read a ContentItem object from the database
    	 *   	  Fails if it unable to perform the queries because of corruption.
    	 */
        @Override
        protected boolean isValidContentDB() 
        {
                boolean valid = true;
                ContentItem contentItem = null;
                SQLiteCursor cursor = null;  
                try
                {
                        // Validity is probed on regions, not content_items: at least one row must
                        // exist, and an empty table counts as invalid.
                        String q = "select * from regions limit 1";
                        openConnection();
                        cursor = query(q, null);

                        if (cursor.moveToNext() ) 
                        {
                                contentItem = new ContentItem(cursor);
                        }
                        else 
                                valid = false;

                        cursor.close();
                }
                catch (SQLiteException sqle)
                {
                	// The exception is logged and swallowed; only the false result reaches the
                	// caller.
                	Log.d(TAG , "SQLiteException: " + sqle);
                        valid = false;
                        if (cursor != null)
                                cursor.close();
                }
                closeConnection();

               
                return valid;
        }


    	/** 
    	 * @brief Incremental update is not supported; logs a warning and returns null.
    	 * @param dbMgr 	the database being updated.
    	 */
        protected List<ContentItem> getItemsForUpdate(ContentDatabaseManager dbMgr) 
        {
			// Returns null, not an empty list, so callers of this manager must handle a null
			// result.
			Log.w(TAG, "getItemsForUpdate called\nIf your app supports incremental update from init, you need to override this method." );
            return null;
    	}

}
