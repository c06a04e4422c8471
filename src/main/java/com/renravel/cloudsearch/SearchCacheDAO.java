package com.renravel.cloudsearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQLite cache with two tables: "queries" holds raw search responses by terms, and "search_items"
 * holds single items serialized as JSON, keyed by digest and by primary key. Every method opens
 * the database and closes it before returning, so no handle stays open between calls.
 */
public class SearchCacheDAO extends SQLiteOpenHelper {

    private static final String TAG = SearchCacheDAO.class.getSimpleName();

    private static final int CACHE_DB_VERSION = 1;
    private static final String CACHE_DB_NAME = "cs_search_cache.db";
    private static final String TABLE_QUERIES = "queries";
    private static final String TABLE_SEARCH_ITEMS = "search_items";
    private static final String CREATE_TABLE_QUERIES = "CREATE TABLE "
            + TABLE_QUERIES
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "query TEXT KEY NOT NULL, "
            + "terms TEXT KEY NOT NULL, "
            + "time INTEGER KEY NOT NULL, "
            + "result TEXT NULL)";

    private static final String CREATE_TABLE_ITEMS = "CREATE TABLE "
            + TABLE_SEARCH_ITEMS
            + " (digest TEXT UNIQUE PRIMARY KEY, "
            + "id INTEGER UNIQUE NOT NULL, "
            + "time INTEGER KEY NOT NULL, "
            + "item TEXT NOT NULL)";
    
    private static final String COL_TIME = "time";
    private static final String COL_QUERY = "query";
    private static final String COL_TERMS = "terms";
    private static final String COL_RESULT = "result";
    private static final String COL_DIGEST = "digest";
    private static final String COL_ID = "id";
    private static final String COL_ITEM = "item";


    /**
     * Result text for a query is served for 10 minutes after it is saved. After that only the
     * row's terms are kept.
     */
    private static final int CACHE_EXPIRE_TIME_MINUTES_QUERY = 10;
    /**
     * Query rows are deleted after 8640 minutes (6 days). Until then they still feed the
     * recent-search list.
     */
    private static final int CACHE_EXPIRE_TIME_MINUTES_TERMS = 8640;
    /**
     * Item rows are deleted after 4320 minutes (3 days).
     */
    private static final int CACHE_EXPIRE_TIME_MINUTES_ITEMS = 4320;

    /**
     * The id is not bound and no other column of "queries" is unique, so this always adds a new
     * row. The same terms can therefore appear in several rows.
     */
    private static final String INSERT_QUERY = "insert or replace into " + TABLE_QUERIES + "(query, terms, time, result) values (?, ?, ?, ?)";
    /**
     * Both digest and id are unique here, so a new item replaces any existing row that shares
     * either value.
     */
    private static final String INSERT_ITEM = "insert or replace into " + TABLE_SEARCH_ITEMS + "(digest, id, time, item) values (?, ?, ?, ?)";

    private Context context;

    private Gson gson;

    public SearchCacheDAO(Context context) {
        super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
        this.context = context;
        gson = new Gson();
        Log.d(TAG, "Initializing CacheDAO");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: " + CREATE_TABLE_QUERIES + ", " + CREATE_TABLE_ITEMS);
        db.execSQL(CREATE_TABLE_QUERIES);
        db.execSQL(CREATE_TABLE_ITEMS);
    }

    /**
     * Only version 1 exists. Raising CACHE_DB_VERSION without code here would leave the old tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Purges all tables that are used for caching back to initial empty state
     *
     * @param context application context
     */
    public static void purgeTables(Context context) {
        Log.d(TAG, "purgeTables");

        SQLiteDatabase db = prepareCacheDAO(context);
        try {
            db.delete(TABLE_QUERIES, null, null);
            db.delete(TABLE_SEARCH_ITEMS, null, null);

            resetAutoIncrementSequence(context);
        } finally {
            db.close();
        }
    }

    /**
     * Dropping the sqlite_sequence row makes SQLite number new rows from the largest remaining id
     * plus one, or from 1 when the table is empty.
     */
    protected static void resetAutoIncrementSequence(Context context) {
        Log.d(TAG, "resetAutoIncrementSequence");

        SQLiteDatabase db = prepareCacheDAO(context);
        try {
            db.delete("sqlite_sequence", "name=?", new String[]{TABLE_QUERIES});
        } finally {
            db.close();
        }
    }

    /**
     * Gets all available {@link com.renravel.cloudsearch.SearchQuery queries}
     * from local cache db
     *
     * @param context application context
     * @return found match cached queries stored by id
     */
    public static Map<Integer, SearchQuery> getAllQueries(Context context) {
        Log.d(TAG, "getAllQueries");

        SQLiteDatabase db = prepareCacheDAO(context);
        Map<Integer, SearchQuery> results = new LinkedHashMap<>();
        try {
            Cursor cursor = db.query(TABLE_QUERIES, null, null, null, null, null, "time DESC");
            if (cursor.moveToFirst()) {
                do {
                    results.put(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)),
                            SearchQuery.fromString(cursor.getString(cursor.getColumnIndexOrThrow(COL_QUERY))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.close();
        }
        return results;
    }

    /**
     * Removes all queries from DB that are past their cache expiration period.
     */
    public void purgeExpiredQueries() {
        Log.d(TAG, "purgeExpiredQueries");
        SQLiteDatabase db = this.getWritableDatabase();

        // 8640 * 60 * 1000 = 518,400,000 ms. The long literal keeps the whole product in long
        // arithmetic.
        long time = System.currentTimeMillis() - (CACHE_EXPIRE_TIME_MINUTES_TERMS * 60 * 1000l);
        try {
            db.delete(TABLE_QUERIES, "time<?", new String[]{String.valueOf(time)});
        } finally {
            db.close();
        }

        // The previous handle was closed in the finally block, so a fresh one is needed.
        db = this.getWritableDatabase();

        // Rows between 10 minutes and 6 days old lose only their result, so their terms stay
        // available to getAllQueries.
        time = System.currentTimeMillis() - (CACHE_EXPIRE_TIME_MINUTES_QUERY * 60 * 1000l);
        try {
            ContentValues values = new ContentValues();
            values.putNull(COL_RESULT);
            db.update(TABLE_QUERIES, values, "time<?", new String[]{String.valueOf(time)});
        } finally {
            db.close();
        }


        // getAllQueries opens its own helper from the context field. The sequence is reset only
        // when no query rows remain.
        if (getAllQueries(context).isEmpty()) {
            resetAutoIncrementSequence(context);
        }
    }


    /**
     * Removes all search items from DB that are past their cache expiration period.
     */
    public void purgeExpiredSearchItems() {
        Log.d(TAG, "purgeExpiredSearchItems");
        SQLiteDatabase db = this.getWritableDatabase();

        long time = System.currentTimeMillis() - (CACHE_EXPIRE_TIME_MINUTES_ITEMS * 60 * 1000l);
        try {
            db.delete(TABLE_SEARCH_ITEMS, "time<?", new String[]{String.valueOf(time)});
        } finally {
            db.close();
        }
    }

    /**
     * Gets all search results that have previously saved to the cache.
     * This does not include results that are past their cache expire period
     *
     * @param query search query
     * @return load search results that have previously been persisted
     */
    public SearchResults loadResults(SearchQuery query) {
        // Both purges run first, so expired rows are gone before the lookup. Rows match on the whole
        // query (terms, size, start and fields). Returns null, not an empty result, on a miss.
        Log.d(TAG, "getResults");

        purgeExpiredQueries();
        purgeExpiredSearchItems();

        SQLiteDatabase db = this.getWritableDatabase();
        SearchResults result = new SearchResults();
        try {

            Log.d(TAG, "Checking cache for terms: [" + query.getTerms() + "]");
            long time = System.currentTimeMillis() - (CACHE_EXPIRE_TIME_MINUTES_QUERY * 60 * 1000l);
            Cursor cursor = db.query(TABLE_QUERIES, null, "query=? AND time>?", new String[]{query.toString(), String.valueOf(time)}, null, null, "time DESC, id DESC");
            if (cursor.moveToFirst()) {
                result.setRawResults(cursor.getString(cursor.getColumnIndexOrThrow(COL_RESULT)));
                result.setStatus(SearchResults.Status.SUCCESS_CACHE);
            } else {
                result = null;
                Log.d(TAG, "Found no cached result");
            }
            cursor.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Saves up searchResults, overwriting cache entries where necessary if match is found to existing query, otherwise
     * results are appended as a new entry to the cache db.
     *
     * @param query   unique query object that produced the search results
     * @param results search results pulled from remote service
     * @return id of search result in cache db.
     */
    public long saveResults(SearchQuery query, SearchResults results) {
        long id;
        Log.d(TAG, "saveResults");

        // equalsIgnoreCase("") is just an emptiness test. Null or empty terms are rejected before
        // the database is opened.
        if (query == null || query.getTerms() == null || query.getTerms().equalsIgnoreCase("")) {
            throw new IllegalArgumentException("Query must not be null or empty String");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Log.d(TAG, "Saving to cache terms: [" + query.getTerms() + "]");

            final SQLiteStatement insertStmt = db.compileStatement(INSERT_QUERY);
            insertStmt.bindString(1, query.toString());
            insertStmt.bindString(2, query.getTerms());
            insertStmt.bindLong(3, System.currentTimeMillis());
            // bindString rejects null, so results must carry raw text.
            insertStmt.bindString(4, results.getRawResults());
            // Returns the new row id, or -1 if the insert fails.
            id = insertStmt.executeInsert();
            insertStmt.close();
        } finally {
            db.close();
        }
        return id;
    }

    /**
     * Stores the whole item as Gson JSON. SearchItem.fromString reads it back by field name, so
     * renaming fields of SearchItem or DetailItem breaks loading. The digest must be non-null
     * because bindString rejects null.
     */
    public long saveSearchItem(SearchItem searchItem) {
        Log.d(TAG, "saveSearchItem");

        long id;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            SQLiteStatement insertStmt = db.compileStatement(INSERT_ITEM);
            insertStmt.bindString(1, searchItem.getDigest());
            insertStmt.bindLong(2, searchItem.getPrimaryKey());
            insertStmt.bindLong(3, System.currentTimeMillis());
            insertStmt.bindString(4, gson.toJson(searchItem));
            id = insertStmt.executeInsert();
            insertStmt.close();
        } finally {
            db.close();
        }
        return id;
    }

    /**
     * Returns null when no row has this digest or when the stored JSON cannot be parsed. The 3-day
     * expiry is not checked here, only in purgeExpiredSearchItems.
     */
    public SearchItem loadSearchItem(String digest) {
        Log.d(TAG, "loadSearchItem");
        SQLiteDatabase db = this.getWritableDatabase();
        SearchItem item = null;
        try {
            Cursor cursor = db.query(TABLE_SEARCH_ITEMS, null, "digest=?", new String[]{digest}, null, null, null);
            if (cursor.moveToFirst()) {
                item = SearchItem.fromString(cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM)));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return item;
    }


    /**
     * Same as the digest lookup, but matches the id column taken from getPrimaryKey() at save
     * time.
     */
    public SearchItem loadSearchItem(int id) {
        Log.d(TAG, "loadSearchItem");
        SQLiteDatabase db = this.getWritableDatabase();
        SearchItem item = null;
        try {
            Cursor cursor = db.query(TABLE_SEARCH_ITEMS, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                item = SearchItem.fromString(cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM)));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return item;
    }

    /**
     * Creates a new {@link SearchCacheDAO} and returns writable db.  This must be manually closed and is unique
     * to each instance of DAO class.
     *
     * @param context application context
     * @return writable db instance
     */
    private static SQLiteDatabase prepareCacheDAO(Context context) {
        Log.d(TAG, "prepareCacheDAO (static)");
        SearchCacheDAO openHelper = new SearchCacheDAO(context);
        return openHelper.getWritableDatabase();
    }


}
