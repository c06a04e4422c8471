/*
 * Keeps a local SQLite content database in step with a gzipped copy downloaded from a URL. It also
 * serves as the connection and query layer that DAOs use. An update downloads the .gz into the app
 * cache dir, inflates it to a temp file and renames that over dbPath. It then checks the result by
 * looking up the root item through ContentItemDAO, which opens and closes connections on this same
 * manager. A valid database is copied to a last-known-good file, and that copy is restored over
 * dbPath when an update fails. The updateInProgress flag stops a second update from starting until
 * the listener has been told how the first one ended.
 */
package com.renravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.caching.MediaCache;
import com.renravel.caching.TextfileListener;
import com.renravel.corelib.ConfigManager;
import com.renravel.woven.ContentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Provides a means of updating and accessing a content database.
 */
public class ContentDatabaseManager implements DatabaseManager {
		
	/**
	 * 21,600,000 = 6 * 60 * 60 * 1000; isOutOfDate falls back to it when the config gives no
	 * usable Integer SyncPeriod.
	 */
	private static final int DEFAULT_TIMEOUT = 21600000; // 6 hours in milliseconds
	
	private static final String TAG = "ContentDatabaseManager";
	
	
	private String dbPath;
	/**
	 * Set lazily by getCachedGZage, or overwritten by updateWithURL; an empty string means the
	 * path could not be worked out.
	 */
	private String gzPath;
	private String gunzipTempPath;
	private SQLiteDatabase db;
	/**
	 * Only the most recent query's cursor is held here; closeConnection closes it together with
	 * db.
	 */
	private SQLiteCursor cursor;
	private DatabaseUpdateListener listener;
	/**
	 * Set in updateWithURL and cleared by onSuccessfulUpdate, onFailedUpdate or the offline
	 * branch.
	 */
	private boolean updateInProgress = false;
	protected Context context;

	public ContentDatabaseManager(Context context, String path) {
		this.context = context;
		this.gunzipTempPath = path + ".temp";
		this.dbPath = path;
	}
	
	public SQLiteDatabase getDB() throws SQLiteException {
		if (db == null) {
			this.openConnection();
		}
		return db;
	}
	
	/**
	 * Goes through openConnection, which closes any connection the caller already had open.
	 */
	public long getMaximumSize() {
		this.openConnection();
		long maxSize = db.getMaximumSize();
		this.closeConnection();
		return maxSize;
	}

	public boolean isOutOfDate() {
		int timeout = DEFAULT_TIMEOUT;
		HashMap<?,?> dbMap = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		// get timeout
		try {
			// SyncPeriod is in seconds, e.g. 3600 gives 3,600,000 ms. A missing key (or a null
			// dbMap) throws NullPointerException, and a non-Integer value throws
			// ClassCastException; both keep the default.
			Integer syncPeriod = (Integer) dbMap.get("SyncPeriod");
			timeout = syncPeriod * 1000;
			Log.d(TAG, "SyncPeriod found in config: " + String.valueOf(timeout));
		} catch (ClassCastException e) {
			Log.d(TAG, "Using default timeout: " + String.valueOf(timeout));
		} catch (NullPointerException e) {
			Log.d(TAG, "Using default timeout: " + String.valueOf(timeout));
		}
	    // get age
		long age = this.getCachedGZage(dbMap);
		Log.d(TAG, "is out of date? age:" + String.valueOf(age) + ", timeout:" + String.valueOf(timeout));
		// A missing .gz has age Long.MAX_VALUE, so it always counts as out of date.
		return  age >= timeout;
	}
	
	public boolean dbExists() {
		File dbFile = new File(dbPath);
		return dbFile.exists();
	}
	
	/**
	 * Returns whether the downloaded .gz's contents has been inflated into the database instance,
	 * i.e. whether the database file is not older than the cached GZ file.
	 * 
	 * @return true if database has up-to-date contents; false otherwise.
	 */
	public boolean isMostRecentGZinflated() {
		HashMap<?,?> dbMap = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		long gzAge = this.getCachedGZage(dbMap);
		long dbAge = this.getDbAge();
		// True when the db was modified at or after the .gz. With neither file present, both ages
		// are Long.MAX_VALUE, so this returns true. A .gz with no db returns false.
		boolean inflated = dbAge <= gzAge;
		Log.v(TAG, "isMostRecentGZinflated? a: " + inflated);
		return inflated;
	}
	
	protected long getCachedGZage(HashMap<?,?> dbMap) {
		try {
			if (gzPath == null) {
				// A bad or missing DatabaseURL falls into the catch below. The resulting "" is not
				// null, so it is never retried, and new File("") reports missing.
				gzPath = getCachedGZpath(new URL((String) dbMap.get("DatabaseURL")));
			}
		} catch (Exception e) {
			gzPath = "";
			Log.d(TAG, "Could not determine gzPath.");
		}
		File gzFile = new File(gzPath);
		return gzFile.exists() ? new Date().getTime() - gzFile.lastModified() : Long.MAX_VALUE;
	}
	
	private String getCachedGZpath(URL dbUrl) {
		String safefilename = MediaCache.getSafeFilename(dbUrl);
		String gzFullPath = context.getCacheDir().getAbsolutePath() + "/" + safefilename;
		return gzFullPath;
	}
	
	protected long getDbAge() {
		File dbFile = new File(dbPath);
		return dbFile.exists() ? new Date().getTime() - dbFile.lastModified() : Long.MAX_VALUE;
	}
	
	protected String getLastKnownGoodDBPath() {
		// Kept in the files dir rather than the cache dir, next to nothing the update deletes.
		return context.getFilesDir().getAbsolutePath() + "/LKG_content.db";
	}
	
	public AsyncTask updateWithURL(String url, boolean force, DatabaseUpdateListener myListener) 
			throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException {
		AsyncTask<Void, Float, Boolean> asyncTask = null;
		
		if (updateInProgress) {
			throw new DatabaseMidUpdateException("Already updating");
		}
		// Parsed before the flag is set, so a MalformedURLException leaves no update marked as
		// running.
		URL dbUrl = new URL(url);
		updateInProgress = true;
		this.listener = myListener;
		listener.onStartUpdate();

		gzPath = getCachedGZpath(dbUrl);
		File gzFile = new File(gzPath);
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
		
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (force || isOutOfDate()) {
				// we need to download a new GZ file
				gzFile.delete();
				asyncTask = MediaCache.getInstance().asyncTextfileForURL(dbUrl, new TextfileListener() {

					@Override
					public void onTextLoadSuccess(String txt, String path) {
						onContentDBDownloadComplete(true);
					}

					@Override
					public void onTextLoadProgress(float progress) {
						listener.onUpdateProgress(progress);
					}

					@Override
					public void onTextLoadFail() {
						onFailedUpdate(new Exception("MediaCache couldn't load database."));
					}}
				, true);
				
			} else {
				// we have a cached GZ, but we have to be sure we've gunzipped it into the db yet
				if (! isMostRecentGZinflated()) {
					try {
						gunzipDb();
					} catch (Exception e) {
						// We couldn't get a usable database. 
						e.printStackTrace();
					}
				}
				// Passing false avoids inflating the archive a second time.
				onContentDBDownloadComplete(false);
			}
		} else {
			// no connectivity
			updateInProgress = false;
			// Offline, the listener hears onUpdateComplete when a usable db exists, but the method
			// still throws DatabaseUpdateException so the caller knows the content is cached.
			if (isValidContentDB() || restoreLastKnownGoodDB()) {
				listener.onUpdateComplete(this);
				throw new DatabaseUpdateException("Offline, use cached content");	
			} else {
				DatabaseFTUIException e = new DatabaseFTUIException("No connectivity, can't launch app");
				listener.onUpdateFail(e);
				throw e;
			}
		}
		return asyncTask;
	}
	
	public void updateFromCached(DatabaseUpdateListener myListener) {
		listener = myListener;
		// Skips any download and only validates the db on disk, falling back to the
		// last-known-good copy if it is invalid.
		onSuccessfulUpdate();
	}
	
	
	private void onContentDBDownloadComplete(boolean doGunzip) {
		// we have content.db downloaded as a GZ
		listener.onUpdateProgress(1.0f);
		if (doGunzip) {
			// we need to gunzip it into our database file
			try {
				gunzipDb();
			} catch (Exception e) {
			    Log.d(TAG, "at onContentDBDownloadComplete", e);
				// Removing both files makes the next isOutOfDate see no archive and download
				// again.
				MediaCache.getInstance().deleteCachedFile(gunzipTempPath);
				MediaCache.getInstance().deleteCachedFile(gzPath);
				onFailedUpdate(new Exception(e));
				return;
			}
		}
		onSuccessfulUpdate();
	}

	
	public void gunzipDb() throws Exception {
		File thumbgrid = null;
		// Inflating into the temp file first means dbPath is replaced only by a fully written
		// file.
		thumbgrid = MediaCache.gunzip(gzPath, gunzipTempPath);
		
		thumbgrid.getAbsolutePath();
		// move local .temp over content.db
		File thumbgridNewDB = new File(dbPath);
		thumbgrid.renameTo(thumbgridNewDB);
	}

	
	private void onSuccessfulUpdate() {	
		updateInProgress = false;
		// The root item lookup uses this manager's connection and closes it when done.
		if (isValidContentDB()) {
			setAsLastKnownGoodDB();
			listener.onUpdateComplete(this);
		} else {
			this.onFailedUpdate(new FileNotFoundException());
		}
	}
	
	private void onFailedUpdate(Exception e) {
		updateInProgress = false;
		// If no last-known-good copy exists, copyFile fails opening the source before creating the
		// output, so dbPath is left as it is.
		restoreLastKnownGoodDB();
		listener.onUpdateFail(e);
	}
	
	public boolean restoreLastKnownGoodDB() {
		return copyFile(getLastKnownGoodDBPath(), dbPath);
	}
	
	private boolean setAsLastKnownGoodDB() {
		return copyFile(dbPath, getLastKnownGoodDBPath());
	}
	
	protected boolean isValidContentDB() {
		ContentItem root = ContentItemDAO.getInstance().findRootItem(this);
		if (root == null) {
		    Log.w(TAG, "Invalid database; unable to find root item");
		}
		return root != null;
	}
	
	/**
	 * Returns false on any IOException, including a missing source. The source is opened first, so
	 * the destination is not truncated in that case.
	 */
	private boolean copyFile(String fromPath, String toPath) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(fromPath);
			out = new FileOutputStream(toPath);
			copyFile(in, out);
		} catch (IOException e) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioE) {
				
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Closes both streams itself after copying in 1 KB chunks.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1){
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
	}

	
	@Override
	public void openConnection() throws SQLiteException {
		this.openConnection(false);
	}
	
	
	public void openConnection(boolean writable) throws SQLiteException {
        // Closing first keeps at most one database and one cursor open per manager.
        this.closeConnection();
        if (writable) {
            this.db = SQLiteDatabase.openDatabase(this.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            // Read-only is the default; insert needs openConnection(true).
            this.db = SQLiteDatabase.openDatabase(this.dbPath, null, SQLiteDatabase.OPEN_READONLY);
        }
	}
	
	@Override
	public void closeConnection() {
		if (cursor != null){
			this.cursor.close();
			this.cursor = null;
		}
		if (db != null){
			db.close();
			db = null;
		}
	}
	
	@Override
	public SQLiteCursor query(String query, String... args) throws SQLiteException {
		if (db == null) {
			throw new SQLiteException("Database hasn't been opened.");
		} else {
			// Each call replaces the tracked cursor, and the DAO closes it or closeConnection
			// does.
			cursor = (SQLiteCursor)db.rawQuery(query, args);
		}
		return cursor;
	}
	
    public long insert(String table, ContentValues values) throws SQLiteException
    {
        if (db == null) {
            throw new SQLiteException("Database hasn't been opened.");
        } else {
            // A row that clashes on a unique or primary key is replaced rather than rejected;
            // SQLiteDatabase returns the row id, or -1 on error.
            return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

}
