/*
 * Checks whether the content database is usable: it opens a connection, reads the first row of
 * content_items into a ContentItem, and reports the database valid only if that row exists and no
 * SQLiteException is thrown.
 */
package com.renravel.snowreport.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import com.renravel.database.ContentDatabaseManager;
import com.renravel.woven.ContentItem;

public class SnowReportContentDbMgr extends ContentDatabaseManager 
{
    public SnowReportContentDbMgr(Context context, String databaseName)
	{
		super(context, databaseName);
	}	

	@Override
	protected boolean isValidContentDB() 
	{
        boolean valid = true;
        ContentItem contentItem = null;
        SQLiteCursor cursor = null;
        
        try
        {
                String q = "select * from content_items limit 1";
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
                valid = false;
                if (cursor != null)
                        cursor.close();
        }
        // Reached after both the normal path and the SQLiteException path, so the connection is
        // closed either way.
        closeConnection();

        return valid;
	}
}
