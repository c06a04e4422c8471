package com.renravel.corelib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.woven.ContentItem;

/**
 * Per-item read state, kept in its own SQLite database separate from the content data.
 */
public class ReadArticlesUtil extends SQLiteOpenHelper {

    private static final String CACHE_DB_NAME = "read_articles.db";
    private static final int CACHE_DB_VERSION = 1;

    private static final String TABLE_READ_STATES = "read_states";

    private static final String COL_CONTENT_ITEM_ID = "content_item_id";
    private static final String COL_DIGEST = "digest";
    private static final String COL_TIME = "time";
    private static final String INSERT_QUERY =
            "insert or replace into " + TABLE_READ_STATES +
                    "(" + COL_CONTENT_ITEM_ID + ", " + COL_DIGEST + ", " + COL_TIME + ") values (?, ?, ?)";

    /**
     * No column is unique, so marking an item again can add rows rather than replace one. Lookups
     * count any match as read, and markItemUnread deletes every row with that digest.
     */
    private static final String CREATE_TABLE_READ_STATES = "CREATE TABLE " + TABLE_READ_STATES + " (" +
            COL_CONTENT_ITEM_ID + " INTEGER KEY NOT NULL, " +
            COL_DIGEST + " TEXT KEY NOT NULL, " +
            COL_TIME + " INTEGER KEY NOT NULL)";
    
    private static final String TAG = ReadArticlesUtil.class.getSimpleName();


    public ReadArticlesUtil(Context context) {
        super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
        Log.d(TAG, "Initializing ReadArticlesUtil");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	Log.d(TAG, "onCreate: " + CREATE_TABLE_READ_STATES);
        db.execSQL(CREATE_TABLE_READ_STATES);
    }

    /**
     * Only schema version 1 exists. Raising CACHE_DB_VERSION keeps the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}


    public void purgeTable()
    {
    	Log.d(TAG, "purgeTable");
        // Every method opens and closes the database per call. The view helpers below therefore
        // run one query per item they update.
        SQLiteDatabase redb = this.getWritableDatabase();
        try
        {
            redb.delete(TABLE_READ_STATES, null, null);
        } finally
        {
            redb.close();
        }
    }

    public void markItemRead(ContentItem item)
    {
    	Log.d(TAG, "markItemRead");
        SQLiteDatabase redb = this.getWritableDatabase();
        try
        {
            SQLiteStatement insertStmt = redb.compileStatement(INSERT_QUERY);
            // The id and time are stored, but all lookups and deletes match on digest only.
            insertStmt.bindLong(1, item.getPrimaryKey());
            insertStmt.bindString(2, item.getDigest());
            // Wall-clock epoch milliseconds.
            insertStmt.bindLong(3, System.currentTimeMillis());
            insertStmt.executeInsert();
            insertStmt.close();
        } finally
        {
            redb.close();
        }
    }

    public void markItemUnread(ContentItem item)
    {
    	Log.d(TAG, "markItemUnread");
        SQLiteDatabase redb = this.getWritableDatabase();
        try
        {
            redb.delete(TABLE_READ_STATES, "digest=?", new String[] {item.getDigest()});
        } finally
        {
            redb.close();
        }
    }

    public boolean isItemRead(ContentItem item)
    {
    	Log.d(TAG, "isItemRead");
        SQLiteDatabase redb = this.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = redb.query(TABLE_READ_STATES, null, "digest=?", new String[] {item.getDigest()}, null, null, null);
            int count = cursor.getCount();

            if (count > 0)
            {
                return true;
            } else
            {
                return false;
            }
        } finally
        {
            if (cursor != null) cursor.close();
            redb.close();
        }
    }

    public void updateImageViewForReadItem(ContentItem item, ImageView arrow)
    {
    	Log.d(TAG, "updateImageViewForReadItem");
        if (isItemRead(item))
        {
            // A read item hides its arrow.
            arrow.setVisibility(View.INVISIBLE);
        } else
        {
            arrow.setVisibility(View.VISIBLE);
        }
    }

    public void updateTextViewForReadItem(ContentItem item, TextView title)
    {
    	Log.d(TAG, "updateImageViewForReadItem");
        if (isItemRead(item))
        {
            // Unread titles are bold and read titles are normal weight.
            title.setTypeface(null, Typeface.NORMAL);
        } else
        {
            title.setTypeface(null, Typeface.BOLD);
        }
    }
}
