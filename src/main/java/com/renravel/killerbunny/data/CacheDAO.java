package com.renravel.killerbunny.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;

/**
 * SQLite key/value store behind the web page's CacheCommand: one table "cache_items" holding a
 * text value per unique key. Entries do not expire. Every method opens the database and closes it
 * before returning, so no handle stays open between calls.
 */
public class CacheDAO extends SQLiteOpenHelper {

    private static final String TAG = CacheDAO.class.getSimpleName();

    private static final int CACHE_DB_VERSION = 1;
    private static final String CACHE_DB_NAME = "kb_cache.db";
    private static final String TABLE_CACHE_ITEMS = "cache_items";
    private static final String CREATE_TABLE_CACHE_ITEMS = "CREATE TABLE "
            + TABLE_CACHE_ITEMS
            + " (key TEXT UNIQUE PRIMARY KEY NOT NULL, "
            + "time INTEGER NOT NULL, "
            + "value TEXT NULL)";

    private static final String COL_KEY = "key";
    private static final String COL_VALUE = "value";

    /**
     * The key is unique, so saving under an existing key replaces its value.
     */
    private static final String INSERT_ITEM = "insert or replace into " + TABLE_CACHE_ITEMS
            + "(key, time, value) values (?, ?, ?)";

    public CacheDAO(Context context) {
        super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: " + CREATE_TABLE_CACHE_ITEMS);
        db.execSQL(CREATE_TABLE_CACHE_ITEMS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Tells whether a value was saved under this key (a saved null value counts).
     */
    public static boolean hasCacheItemKey(String key, Context context) {
        SQLiteDatabase db = prepareCacheDAO(context);
        boolean found;
        try {
            Cursor cursor = db.query(TABLE_CACHE_ITEMS, new String[]{COL_KEY}, "key=?", new String[]{key}, null, null, null);
            found = cursor.moveToFirst();
            cursor.close();
        } finally {
            db.close();
        }
        return found;
    }

    /**
     * Returns the value saved under this key, or null when there is none.
     */
    public static String loadCacheItem(String key, Context context) {
        SQLiteDatabase db = prepareCacheDAO(context);
        String value = null;
        try {
            Cursor cursor = db.query(TABLE_CACHE_ITEMS, new String[]{COL_VALUE}, "key=?", new String[]{key}, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return value;
    }

    /**
     * Removes the value saved under this key; an unknown key is ignored.
     */
    public static void removeCacheItem(String key, Context context) {
        SQLiteDatabase db = prepareCacheDAO(context);
        try {
            db.delete(TABLE_CACHE_ITEMS, "key=?", new String[]{key});
        } finally {
            db.close();
        }
    }

    /**
     * Saves the value under this key, replacing any earlier value. The value may be null.
     *
     * @throws IOException when the value could not be written.
     */
    public static void saveCacheItem(String key, String value, Context context) throws IOException {
        SQLiteDatabase db;
        try {
            db = prepareCacheDAO(context);
        } catch (SQLException e) {
            throw new IOException("Unable to open the cache database", e);
        }
        try {
            SQLiteStatement insertStmt = db.compileStatement(INSERT_ITEM);
            insertStmt.bindString(1, key);
            insertStmt.bindLong(2, System.currentTimeMillis());
            if (value == null) {
                insertStmt.bindNull(3);
            } else {
                insertStmt.bindString(3, value);
            }
            long id = insertStmt.executeInsert();
            insertStmt.close();
            if (id == -1) {
                throw new IOException("Unable to save cache item: " + key);
            }
        } catch (SQLException e) {
            throw new IOException("Unable to save cache item: " + key, e);
        } finally {
            db.close();
        }
    }

    /**
     * Creates a new {@link CacheDAO} and returns its writable db, which the caller must close.
     */
    private static SQLiteDatabase prepareCacheDAO(Context context) {
        CacheDAO openHelper = new CacheDAO(context);
        return openHelper.getWritableDatabase();
    }
}
