package com.renravel.zbim;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.renravel.zbim.exceptions.MetricsReportingException;
import com.renravel.zbim.model.Article;
import com.renravel.zbim.model.ContentItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages content-related data for the ZBiM SDK,
 * including persisting, retrieving and refreshing the content DB.
 * <p>
 * ZBiM tries to maintain a single "reference" SQLite database for all content-related transactions.
 */
public class ContentManager implements RefreshContentTaskListener, RefreshDatabaseConfigTaskListener {

    /**
     * File name for SDK-specific preferences related to the content service and content DB metadata and management
     */
    public static final String PREF_FILE_NAME = "ZbiContentManagerSettings";

    /**
     * Key that identifies the download mode for the reference SQLite database in the $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_DL_MODE_NAME = "db_initial_download_mode";

    /**
     * Key that identifies the previous download mode for the reference SQLite database in the $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_PREVIOUS_DL_MODE_NAME = "db_initial_download_mode_previous";

    /**
     * Key that identifies the refresh mode for the reference SQLite database in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_REFRESH_MODE = "db_refresh_mode";

    /**
     * Key that identifies the previous refresh mode for the reference SQLite database in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_PREVIOUS_REFRESH_MODE = "db_refresh_mode_previous";

    /**
     * Key that identifies the refresh interval (in case refresh mode is "scheduled")
     * for the reference SQLite database in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_REFRESH_INTERVAL = "db_refresh_time_interval";

    /**
     * Key that identifies the previous refresh interval (in case refresh mode is "scheduled")
     * for the reference SQLite database in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_PREVIOUS_REFRESH_INTERVAL = "db_refresh_time_interval_previous";

    /**
     * Key that identifies the checksum for the reference SQLite database found in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_DATABASE_CHECKSUM = "checksum";

    /**
     * Key that identifies the previous checksum for the reference SQLite database found in $PREF_FILE_NAME$.xml preferences file
     */
    public static final String PREF_PREVIOUS_DATABASE_CHECKSUM = "checksum_previous";

    // The following file and global variable names are specified by the downloaded content DB file service
    private static final String DB_COLUMN_NAME_TITLE = "title";
    private static final String DB_COLUMN_NAME_DEEPLINK_URI = "deeplink_uri";

    /**
     * Set when the DB was replaced and therefore any UI cache needs to be cleared.
     */
    private boolean mMustClearCache;

    /**
     * Null until a content refresh fails; no later success in this class clears it.
     */
    private String mErrorMessageForUser;

    final static private String DB_COLUMN_NAME_TAG_NAME = "name";
    final static private String DB_COLUMN_NAME_TAG_ID = "id";
    final static public String DB_METADATA_PARAM_LAST_USED_TIMESTAMP    = "lastused_timestamp";
    final static public String DB_METADATA_PARAM_SDKUUID                = "sdk_uuid";
    final static public String DB_METADATA_CHECKSUM_DIGEST              = "checksumDigest";
    final static public String DB_METADATA_URL_DIGEST                   = "urlDigest";
    final static public String DB_METADATA_URL                          = "url";
    final static public String DB_METADATA_CODE                         = "errorCode";
    final static public String DB_METADATA_ERROR                        = "errorMessage";
    final static public String DB_METADATA_USER_MESSAGE                 = "userMessage";
    final static public String DB_METADATA_CHECKSUM                     = "checksum";
    final static public String DB_METADATA_NONCE                        = "nonce";
    final static public String DB_METADATA_SERVER_NONCE                 = "server_nonce";

    /**
     * After loadExistingDBMetadata these two are either both null or both non-empty; anything else
     * throws IllegalStateException.
     */
    private String mExistingDBChecksum;
    private String mExistingDBFullPath;
    /**
     * Path and checksum of a downloaded DB waiting to replace the current one. Both are set
     * together by onSuccessDBSwapPending and cleared together after the swap attempt.
     */
    private String mDownloadDBWaitingToBeSwappedFullPath;
    private String mDownloadDBWaitingToBeSwappedChecksum;
    /**
     * Config and nonce from the last config refresh, passed on to RefreshContentTask when the
     * content download starts.
     */
    private Map<String, String> mDBconfig;
    private byte[] mNonce;
    /**
     * 0 means no request is being timed, and reportContentRefreshedMetric refuses to report in
     * that case.
     */
    private long mNetworkRequestStartTime;
    private String mNetworkType;
    
    /**
     * Constant names are persisted in preferences with name() and read back with valueOf, so
     * renaming a constant breaks restoring a previously stored value.
     */
    private enum db_refresh_mode {
        invalid,
        on_demand_no_stale,
        on_demand_stale_ok,
        scheduled
    }
    private enum db_download_mode {
        invalid,
        immediate,
        on_demand,
    }

    private db_download_mode mDBdownloadMode;
    private db_refresh_mode mDBrefreshMode;

    // ZBiM's reference "main" DB, which may or may not be open at any point in time by any executing thread
    private SQLiteDatabase mDatabase;
    /**
     * Number of openDB calls not yet matched by closeDB. It is greater than zero exactly while
     * mDatabase is set; openDB and closeDB throw if they find otherwise.
     */
    private int mNumberOfActiveDatabaseOpenRequests;
    final static private String DB_COLUMN_NAME_ORIGINAL_URL = "original_url";
    final static private String DB_COLUMN_NAME_HUB = "hub";
    final static private String DB_COLUMN_NAME_CHANNEL = "channel";
    final static private String DB_COLUMN_NAME_ARTICLE = "article";
    final static private String DB_COLUMN_NAME_WIDGET_CONTENT = "widget_content";
    final static private String DB_COLUMN_NAME_WIDGET_TYPE = "widget_type";
    final static private String DB_COLUMN_NAME_BRAND = "brand";
    final static private String DB_COLUMN_NAME_CREATED_AT = "created_at";
    final static private String DB_COLUMN_NAME_PARTIAL_CONTENT = "partial_content";
    final static private String DB_COLUMN_NAME_CONTENT = "content";
    final static private String DB_COLUMN_NAME_POSITION = "position";
    final static private String DB_COLUMN_NAME_RESOURCE_TYPE = "resource_type";
    final static private String DB_COLUMN_NAME_MIME_TYPE = "mime_type";
    final static private String DB_COLUMN_NAME_UID = "id";
    final static private String DB_COLUMN_NAME_URI = "uri";
    private NotifyManager mNotificationManager;
    private static final Logger logger = LoggerFactory.getLogger(ContentManager.class);
    private static final String TAG = ContentManager.class.getSimpleName();
    final static private String DB_COLUMN_NAME_NOTIFICATION_BODY = "body";
    final static private String DB_COLUMN_NAME_NOTIFICATION_TITLE = "title";
    final static private String DB_COLUMN_NAME_NOTIFICATION_TIMESTAMP = "published_at";

    // For queueing sequential asynchronous tasks run from the content manager
    private ExecutorService mExecutorService;
    private ZBiMInternal mZBiMInternal;
    private StateManager mStateManager;
    private BroadcastReceiver mStateChangedMessageReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             ZBiMState stateSet = (ZBiMState)intent.getExtras().get("com.renravel.zbim.actionExtras.stateSet");

             // Only these two events are of interest, since they mean that the content bundle must be deleted
             if (stateSet == ZBiMState.PilotProgramDisallowed || stateSet == ZBiMState.PilotProgramRemoved) {
                 // deletePilotProgramContent re-checks the state itself and does nothing while the
                 // DB is open.
                 deletePilotProgramContent();
             }

             // Swap a newly downloaded DB in place of the old one, if there's a new one ready to be swapped in
             EnumSet<ZBiMState> statesReset = (EnumSet<ZBiMState>)intent.getExtras().get("com.renravel.zbim.actionExtras.statesReset");
             // The swap only happens on the broadcast where UIVisibleShowingContent was just
             // reset, so the file is replaced only after the UI stopped showing content from it.
             if ((statesReset.contains(ZBiMState.UIVisibleShowingContent) == true) && (mStateManager.hasSet(ZBiMState.PendingDBFileUpdate) == true)) {
                 if (BuildConfig.DEBUG && (mDownloadDBWaitingToBeSwappedFullPath == null || mDownloadDBWaitingToBeSwappedChecksum == null)) {
                     throw new RuntimeException("ZBIM_ASSERT: State is PendingDBFileUpdate, but full path and/or checksum for pending DB to be swapped in are not defined");
                 }

                 // PendingDBFileUpdate is cleared before the integrity check, so a pending DB that
                 // fails the check or the rename is not tried again on the next broadcast.
                 mStateManager.reset(ZBiMState.PendingDBFileUpdate);

                 boolean hasDBPassedIntegrityCheck = false;
                 try {
                     // An IOException or a missing digest algorithm leaves the flag false, which
                     // treats the pending DB exactly like one that failed the check.
                     hasDBPassedIntegrityCheck = Utilities.isValidDB(mDownloadDBWaitingToBeSwappedFullPath, mDownloadDBWaitingToBeSwappedChecksum);
                 } catch (IOException e) {
                     // Intentionally left blank
                 } catch (NoSuchAlgorithmException e) {
                     // Intentionally left blank
                 }

                 if (hasDBPassedIntegrityCheck == true) {
                     String targetDBFullPath = Utilities.generateDBFullPathFromChecksum(context, mDownloadDBWaitingToBeSwappedChecksum);

                     // The file is only replaced with mDatabase closed. openDB keeps mDatabase
                     // non-null for as long as any open request is outstanding.
                     if (BuildConfig.DEBUG && mDatabase != null) {
                         throw new RuntimeException("ZBIM_ASSERT: Database still open upon resetting ZBiMStateUIVisibleShowingContent state.");
                     }
                     // If there's already a DB with the same name as the target, delete it (it's assumed to be corrupted)
                     File existingDBFileToBeDeleted = new File(targetDBFullPath);
                     if (existingDBFileToBeDeleted.exists() == true) {
                         boolean wasSuccessful = existingDBFileToBeDeleted.delete();
                         if (wasSuccessful == false) {
                             // This is weird and it should never happen, but proceed with the rest of the flow
                             ContentManager.logger.error("{}Failed removing existing DB file at {} when trying to replace it with a newly downloaded one at {}", "com.renravel.zbim.public_log", targetDBFullPath, mDownloadDBWaitingToBeSwappedFullPath);
                         }
                     }

                     File newDBFileToBeRenamed = new File(mDownloadDBWaitingToBeSwappedFullPath);
                     // renameTo reports failure by returning false rather than throwing, so the
                     // result has to be checked. On failure MissingDB is set and the stored
                     // checksum still names the old DB.
                     boolean didRenameSucceed = newDBFileToBeRenamed.renameTo(new File(targetDBFullPath));
                     if (didRenameSucceed == false) {
                         ContentManager.logger.error("{}Failed moving pending DB {} to {}", "com.renravel.zbim.public_log", mDownloadDBWaitingToBeSwappedFullPath, targetDBFullPath);
                         mStateManager.set(ZBiMState.MissingDB);
                     }
                     else {
                         // Use the right DB checksum for the swapped in DB
                         Utilities.storeInSharedPreferences(context, "dbChecksum", mDownloadDBWaitingToBeSwappedChecksum);
                         ContentManager.logger.trace("Successfully swapped already downloaded DB, {}, in place for existing one, {}", mDownloadDBWaitingToBeSwappedFullPath, targetDBFullPath);

                         // Tells the UI layer, through getMustClearCache, that anything cached
                         // from the old DB is stale.
                         mMustClearCache = true;
                         mStateManager.set(ZBiMState.Ready);
                         // The DB has to be open while NotifyManager sets the alarms. Closing it
                         // right after brings the open-request count back to where it was.
                         openDB(context); // for setting the new notification alarms
                         mNotificationManager.setAlarms();
                         closeDB();
                     }

                 }
                 else {
                     // The downloaded DB failed the integrity check, so it is discarded and the old one stays in use
                     ContentManager.logger.error("{}Previously downloaded DB, {}, in place of existing one failed security checks and cannot be used.", "com.renravel.zbim.public_log", mDownloadDBWaitingToBeSwappedFullPath);
                     File pendingDBThatFailedIntegrityCheck = new File(mDownloadDBWaitingToBeSwappedFullPath);
                     // The failing file is removed from disk; the old DB and its stored checksum
                     // are left untouched.
                     boolean didDeleteSucceed = pendingDBThatFailedIntegrityCheck.delete();
                     if (didDeleteSucceed == false) {
                         // This is very weird and should never happen, but proceed with the flow
                         ContentManager.logger.error("Failed deleting DB pending swap, which failed integrity check");
                     }
                 }

                 // Both fields are cleared on every path, success or failure, so they are only
                 // non-null between onSuccessDBSwapPending and the swap attempt.
                 mDownloadDBWaitingToBeSwappedFullPath = null;
                 mDownloadDBWaitingToBeSwappedChecksum = null;
             }
         }
     };

     /**
      * Starts from the on_demand download mode and the on_demand_stale_ok refresh mode, then
      * overrides them from preferences. Stored values are enum constant names, so valueOf throws
      * IllegalArgumentException if one no longer matches a constant.
      */
     public ContentManager(ZBiMInternal zbim) {
        // Load any existing configuration parameters
         mZBiMInternal = zbim;
         mStateManager = mZBiMInternal.getStateManager();
        // A single-thread executor makes the config refresh task and the content refresh task run
        // one after the other, never in parallel.
        mExecutorService = Executors.newSingleThreadExecutor();
        mDBdownloadMode = db_download_mode.on_demand;
        mDBrefreshMode = db_refresh_mode.on_demand_stale_ok;

        SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String strDLMode = preferences.getString(PREF_DL_MODE_NAME, null);
        String strRefMode = preferences.getString(PREF_REFRESH_MODE, null);
        if (strDLMode != null) {
            mDBdownloadMode = db_download_mode.valueOf(strDLMode);
        }
        if (strRefMode != null) {
            mDBrefreshMode = db_refresh_mode.valueOf(strRefMode);
        }

        initialize(mZBiMInternal.getContext());
        // Sets MissingDB or Ready depending on whether a valid DB is already on disk.
        loadExistingDBMetadata();
    }
    
    private void initialize(Context context) {
        mNotificationManager = new NotifyManager(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(mStateChangedMessageReceiver,
                new IntentFilter("com.renravel.zbim.action.stateChanged"));
    }

    /**
     * Cleans up after the ContentManager instance
     */
    protected void close() {
        // Unregisters the receiver registered in initialize. After this, state changes no longer
        // trigger DB swaps or pilot program deletion.
        LocalBroadcastManager.getInstance(mZBiMInternal.getContext()).unregisterReceiver(mStateChangedMessageReceiver);
        mExecutorService.shutdown();
    }

    /*
     * Deletes any existing content pertaining to a Pilot Program when Pilot Program is no longer
     * allowed or when the app was removed from the Pilot Program
     */
    private void deletePilotProgramContent() {
        // Re-checked here because this method is also called from closeDB, where the state may
        // have changed since the broadcast.
        if (mStateManager.containsAny(EnumSet.of(ZBiMState.PilotProgramDisallowed, ZBiMState.PilotProgramRemoved)) == true) {
            // A pre-cached DB is kept, only a DB that differs from it gets removed
            String preCachedDBChecksum = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), "preCachedDBChecksum");

            String strExistingDBChecksum = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), "dbChecksum");

            boolean areDBsTheSame = false;

            // If either checksum is missing, the DBs are treated as different, so a missing
            // pre-cached checksum means the current DB is deleted.
            if (strExistingDBChecksum != null && preCachedDBChecksum != null && strExistingDBChecksum.equals(preCachedDBChecksum) == true)
            {
                areDBsTheSame = true;
            }

            if (areDBsTheSame == false) {
                // The alarms come from the DB that is being removed, so they are cancelled even if
                // the file deletion has to wait.
                mNotificationManager.cancelAlarms();

                // While the DB is open the deletion is skipped. closeDB calls this method again
                // once the last open request is released, which completes it.
                if (isDBOpened() == false && strExistingDBChecksum != null) {
                    String strExistingDBFilename = Utilities.generateDBFilenameFromChecksum(strExistingDBChecksum);
                    String strExistingDBFullPath = null;
                    if (strExistingDBFilename != null) {
                        strExistingDBFullPath = Utilities.generateDBFullPathFromFilename(mZBiMInternal.getContext(), strExistingDBFilename);
                    }
                    // Not a safe scenario to delete a DB that is open elsewhere in the code
                    if (strExistingDBFullPath != null) {
                        File existingDBFile = new File(strExistingDBFullPath);
                        // The result of delete is not checked. The checksum preference is removed
                        // and Ready reset either way, so the DB counts as gone.
                        existingDBFile.delete();

                        Utilities.removeFromSharedPreferences(mZBiMInternal.getContext(), "dbChecksum");
                        mStateManager.reset(ZBiMState.Ready);
                    }
                }
            }
        }
    }

    /**
     * Forces the DB refresh mode to one that doesn't accept stale content
     */
    protected void testForceDBRefresh() {
        // Only the in-memory mode changes. The stored preference is untouched, so the next
        // construction reads the stored mode again.
        mDBrefreshMode = db_refresh_mode.on_demand_no_stale;
    }

    /**
     * Checks whether new config settings have been loaded
     * Only logs the difference in old vs new refresh mode
     * @return true if new refresh mode is different than old refresh mode
     */
    protected boolean hasDBrefreshModeChanged() {

        // Missing keys read as empty strings, so when neither value has ever been stored this
        // reports no change.
        SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String strOldRefMode = preferences.getString(PREF_PREVIOUS_REFRESH_MODE, "");
        String strRefMode = preferences.getString(PREF_REFRESH_MODE, "");

        logger.debug("hasDBrefreshModeChanged: old=" +strOldRefMode + " new=" + strRefMode);
        return !strOldRefMode.equals(strRefMode);
    }

    /**
     * Checks whether new checksum has been loaded
     * Only logs the difference in old vs new checksum
     * @return true if the new checksum is different than the old checksum
     */
    protected boolean hasDBchecksumChanged() {

        // Missing keys read as empty strings here as well, so a checksum that was never stored is
        // not a change.
        SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String strOldChecksum = preferences.getString(PREF_PREVIOUS_DATABASE_CHECKSUM, "");
        String strChecksum = preferences.getString(PREF_DATABASE_CHECKSUM, "");

        logger.debug("hasDBchecksumChanged: old=" +strOldChecksum + " new=" + strChecksum);
        return !strOldChecksum.equals(strChecksum);
    }

    /**
     * Writes the new config and moves the values it replaces to the previous keys. Returns true
     * when the checksum did not change. Modes missing from the config keep their current values,
     * and an unknown mode name makes valueOf throw before anything is written. A missing checksum
     * is stored as "" and a missing interval as "0", which scheduleRecurringDownload reads as no
     * recurring download.
     */
    private synchronized boolean storeContentDBConfiguration(Map<String, String> dbConfig) {
        // Replace any previous values with the new ones for refresh times and refresh mode
        String strDlMode = dbConfig.get("db_initial_download_mode");
        String strRefMode = dbConfig.get("db_refresh_mode");
        String strChecksum = dbConfig.get("checksum");
        String strTimeInterval = dbConfig.get("db_refresh_time_interval");

        if (strDlMode != null) {
            mDBdownloadMode = db_download_mode.valueOf(strDlMode);
        }

        if (strRefMode != null) {
            mDBrefreshMode = db_refresh_mode.valueOf(strRefMode);
        }

        if (strChecksum == null) {
        	strChecksum = "";
        }

        if (strTimeInterval == null) {
            strTimeInterval = "0";
        }

        SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        // Get the existing values prior to applying any change to shared preferences
        String strOldDlMode = preferences.getString(PREF_DL_MODE_NAME, "");
        String strOldRefMode = preferences.getString(PREF_REFRESH_MODE, "");
        String strOldTimeInterval = preferences.getString(PREF_REFRESH_INTERVAL, "");
        String strOldChecksum = preferences.getString(PREF_DATABASE_CHECKSUM, "");

        SharedPreferences.Editor editor = preferences.edit();

        // Store the new values in case of application reboot
        editor.putString(PREF_DL_MODE_NAME, mDBdownloadMode.name());
        editor.putString(PREF_REFRESH_MODE, mDBrefreshMode.name());
        editor.putString(PREF_REFRESH_INTERVAL, strTimeInterval);
        editor.putString(PREF_DATABASE_CHECKSUM, strChecksum);

        // Store previous values for refresh interval/mode and download mode
        editor.putString(PREF_PREVIOUS_DL_MODE_NAME, strOldDlMode);
        editor.putString(PREF_PREVIOUS_REFRESH_MODE, strOldRefMode);
        editor.putString(PREF_PREVIOUS_REFRESH_INTERVAL, strOldTimeInterval);
        editor.putString(PREF_PREVIOUS_DATABASE_CHECKSUM, strOldChecksum);

        // commit writes synchronously, so the values are persisted before this returns. The method
        // is synchronized with setOldDatabaseChecksumToLatest so that their read-then-write
        // sequences do not interleave.
        editor.commit();
        // Compared after defaulting, so a null and an empty checksum count as the same.
        return strOldChecksum.equals(strChecksum);

    }

    /**
     * Copies the current checksum into the previous key, so hasDBchecksumChanged returns false
     * until a new checksum is stored.
     */
    private synchronized void setOldDatabaseChecksumToLatest() {
        SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        // Get the existing values prior to applying any change to shared preferences
        String strChecksum = preferences.getString(PREF_DATABASE_CHECKSUM, "");

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_PREVIOUS_DATABASE_CHECKSUM, strChecksum);

        editor.commit();
    }

    /**
     * Loads configuration parameters specific to the existing (reference) SQLite database
     */
    private void loadExistingDBMetadata() {
        String strExistingDBFilename = null;
        String strExistingDBFullPath = null;

        Context context = mZBiMInternal.getContext();

        // Each step below only runs when the previous one produced a value; a null at any point
        // leaves the path null.
        mExistingDBChecksum = Utilities.readFromSharedPreferences(context, "dbChecksum");
        if (mExistingDBChecksum != null) {
            strExistingDBFilename = Utilities.generateDBFilenameFromChecksum(mExistingDBChecksum);
        }
        if (strExistingDBFilename != null) {
            strExistingDBFullPath = Utilities.generateDBFullPathFromFilename(context, strExistingDBFilename);
        }
        mExistingDBFullPath = strExistingDBFullPath;
        if (strExistingDBFullPath != null) {
            // Ensure there is an existing DB file that actually matches the description above
            boolean doesExistingDBFileExist = Utilities.existsFile(strExistingDBFullPath);
            // A checksum whose file is gone is dropped, so the state becomes MissingDB rather than
            // Ready.
            if (doesExistingDBFileExist == false) {
                mExistingDBChecksum = null;
                mExistingDBFullPath = null;
            }
            else {
                boolean hasDBPassedIntegrityCheck = false;

                try {
                    // Any exception during the check counts as a failure, and a failing file is
                    // deleted from disk, not just ignored.
                    hasDBPassedIntegrityCheck = Utilities.isValidDB(strExistingDBFullPath, mExistingDBChecksum);
                } catch (IOException e) {
                    // Intentionally left blank
                } catch (NoSuchAlgorithmException e) {
                    // Intentionally left blank
                }

                if (hasDBPassedIntegrityCheck == false) {
                    Utilities.deleteFile(strExistingDBFullPath);
                    mExistingDBChecksum = null;
                    mExistingDBFullPath = null;
                }
            }
        }

        if (mExistingDBFullPath == null && mExistingDBChecksum == null) {
            mStateManager.set(ZBiMState.MissingDB);
        }
        else {
            // An empty path or checksum while the other one is set breaks the both-or-neither rule
            // and throws.
            if (mExistingDBFullPath != null && mExistingDBFullPath.isEmpty() == false && mExistingDBChecksum != null && mExistingDBChecksum.isEmpty() == false) {
                // And now set the status saying that SDK is ready to receive queries
            	mStateManager.set(ZBiMState.Ready);
            }
            else {
                throw new IllegalStateException("Existing checksum and DB full path must either be both defined or none of them is.");
            }
        }
    }

    /**
     * Method for refreshing (download) the content bundle's configuration parameters
     */
    protected void refreshContentDBConfiguration(Context context) {
        logger.info("Starting content configuration refresh");
        if (BuildConfig.DEBUG && mStateManager.equals(EnumSet.of(ZBiMState.Uninitialized)) == true) {
            throw new RuntimeException("ZBIM_ASSERT: Calling internal method on an uninitialized SDK");
        }
        if (BuildConfig.DEBUG && mStateManager.hasSet(ZBiMState.PendingDBFileUpdate) == true) {
            throw new RuntimeException("ZBIM_ASSERT: Attempting to refresh the content bundle is not supported when there's a pending update already scheduled.");
        }
        if (mStateManager.hasSet(ZBiMState.Disabled) == true) {
            logger.error("{}Cannot check for new content bundle metadata when SDK is in a disabled state.", "com.renravel.zbim.public_log");
        }
        else if (mStateManager.containsAny(EnumSet.of(ZBiMState.DownloadingDBConfig, ZBiMState.DownloadingDB)) == true) {
            // A refresh already in flight, either config or DB, makes this call a no-op rather
            // than queueing a second one.
            logger.info("{}A DB config or the DB itself is currently being downloaded. Ignoring the current DB refresh request.", "com.renravel.zbim.public_log");
        }
        else {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                mNetworkType = MetricsManager.NetworkTypes.Other.toString();
                // 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI; every other
                // connection type is reported as Other.
                if(networkInfo.getType() == 0) {
                    mNetworkType = MetricsManager.NetworkTypes.Cellular.toString();
                } else if(networkInfo.getType() == 1) {
                    mNetworkType = MetricsManager.NetworkTypes.WiFi.toString();
                }
                // Start of the timing for the db_downloaded metric. The duration therefore covers
                // the config request plus any DB download that follows it.
                mNetworkRequestStartTime = System.currentTimeMillis();
                mStateManager.set(ZBiMState.DownloadingDBConfig);
                URL url;
                try {
                    // The property defaults to "", which the URL constructor rejects as malformed.
                    url = new URL(mZBiMInternal.getConfigManager().getStringProperty("dbServiceUrl", ""));
                }
                catch (MalformedURLException ex) {
                    if (BuildConfig.DEBUG) {
                        throw new UnsupportedOperationException("Cannot refresh content DB if URL to DB service is malformed.", ex);
                    }
                    else {
                        logger.error("{}Cannot download content because URL to content service is malformed.:::Make sure {} has the correct value for {} key.", "com.renravel.zbim.public_log", "zbimconfig.properties", "dbServiceUrl");
                        return;
                    }
                } catch (NullPointerException ex) {
                    if (BuildConfig.DEBUG) {
                        throw new UnsupportedOperationException("Cannot refresh content DB if URL to DB service is null.", ex);
                    }
                    else {
                        logger.error("{}Cannot refresh content DB if URL to DB service is null.:::Make sure {} has the correct value for {} key.", "com.renravel.zbim.public_log", "zbimconfig.properties", "dbServiceUrl");
                        return;
                    }
                }

                // Runs on the single-thread executor. The result comes back through
                // onSuccessRefreshDatabaseConfig or onFailureRefreshDatabaseConfig.
                new RefreshDatabaseConfigTask(mZBiMInternal, this).executeOnExecutor(mExecutorService, url);
            }
            else {
                // Nothing is set without connectivity, so the timing fields stay unset.
                logger.error("No Internet Connection. Cannot download new DB.");
            }
        }
    }

    /**
     * Method for refreshing (download) the content bundle itself (content = articles, hubs, tags, etc.)
     */
    protected void refreshContentDB(Context context) {
        logger.info("{}Starting content bundle refresh", "com.renravel.zbim.public_log");
        if (BuildConfig.DEBUG && mStateManager.equals(EnumSet.of(ZBiMState.Uninitialized)) == true) {
            throw new RuntimeException("ZBIM_ASSERT: Calling internal method on an uninitialized SDK");
        }
        if (BuildConfig.DEBUG && mStateManager.hasSet(ZBiMState.PendingDBFileUpdate) == true) {
            throw new RuntimeException("ZBIM_ASSERT: Attempting to refresh the content bundle is not supported when there's a pending update already scheduled.");
        }
        // Unlike the config refresh, this does not treat DownloadingDBConfig as busy.
        // onSuccessRefreshDatabaseConfig calls this method while that state is still set and only
        // resets it afterwards.
        if (mStateManager.hasSet(ZBiMState.Disabled) == true) {
            logger.error("Cannot check for new content bundle metadata when SDK is in a disabled state.");
        }
        else if (mStateManager.hasSet(ZBiMState.DownloadingDB) == true) {
            logger.info("A DB config or the DB itself is currently being downloaded. Ignoring the current DB refresh request.");
        }
        else {
            URL url;
            try {
                url = new URL(mZBiMInternal.getConfigManager().getStringProperty("dbServiceUrl", ""));
            }
            catch (MalformedURLException ex) {
                // Here a bad URL always throws, in release builds too.
                throw new UnsupportedOperationException("Cannot refresh content DB if URL to DB service is malformed.", ex);
            } catch (NullPointerException ex) {
                throw new UnsupportedOperationException("Cannot refresh content DB if URL to DB service is undefined.", ex);
            }
            // Passes the current DB path and checksum along with the nonce and config from the
            // last config refresh. mDBconfig is null if that refresh failed.
            RefreshContentTask task = new RefreshContentTask(mZBiMInternal, this, mExistingDBFullPath, mExistingDBChecksum, mDBconfig, mNonce, url);
            task.executeOnExecutor(mExecutorService);
        }
    }

    /**
     * Retrieve ZBiM's database, which is required for querying for content
     * @return database or null if one is missing
     */
    protected SQLiteDatabase getDatabase() {
        // Null whenever no open request is outstanding.
        return mDatabase;
    }


    /**
     * Opens the reference database
     * @throws UnsupportedOperationException If there's no valid content bundle
     */
    protected void openDB(Context context) throws UnsupportedOperationException {
        // Requests are counted so nested callers share one connection; only the first call
        // actually opens the file.
        if (mNumberOfActiveDatabaseOpenRequests > 0) {
            if (mDatabase == null) {
                throw new RuntimeException("Number of active open-DB requests indicates DB should already be open, but it's not.");
            }
            mNumberOfActiveDatabaseOpenRequests++;
        }
        else if (mNumberOfActiveDatabaseOpenRequests < 0) {
            throw new RuntimeException("Number of active open-DB requests cannot be negative.");
        }
        else {
            // In case there's no existing DB. Possibly not downloaded from ZBiM service yet or downloaded but there's no Internet connectivity
            String dbFullPath = Utilities.getCurrentDBFullPath(context);
            if (dbFullPath != null) {
                if (mDatabase != null) {
                    throw new RuntimeException("Attempting to open a DB that's already opened.");
                }
                // This is the only place where mDatabase gets "opened", so we don't need to lock the DB while it's being opened
                mDatabase = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                mNumberOfActiveDatabaseOpenRequests++;
            } else {
                throw new UnsupportedOperationException("Trying to open DB for unspecified DB file path.");
            }
        }
    }

    /**
     * True only with a non-null handle that SQLite still reports as open.
     */
    protected boolean isDBOpened() {
        return (mDatabase != null && mDatabase.isOpen() == true);
    }

    /**
     * Closes the reference database. Ensures that other executing non-UI threads, which have opened this DB before,
     * are in a safe state when closing takes place.
     */
    protected void closeDB() {

        // Only the last matching close really closes the DB; earlier ones just decrement. With a
        // count of 0 and no open DB, every branch is skipped, so an extra close does nothing.
        if (mNumberOfActiveDatabaseOpenRequests > 1 && mDatabase != null) {
            mNumberOfActiveDatabaseOpenRequests--;
        }
        else if (mNumberOfActiveDatabaseOpenRequests == 1 && mDatabase != null) {
            mDatabase.close(); // Will block until all currently executing queries are complete
            mDatabase = null; // This closure is required before allowing any other thread to use it again
            mNumberOfActiveDatabaseOpenRequests = 0;

            // Pilot program content cannot be deleted while the DB is open, so the deferred
            // deletion runs here, right after the last close.
            if (mStateManager.containsAny(EnumSet.of(ZBiMState.PilotProgramDisallowed, ZBiMState.PilotProgramRemoved)) == true) {
                deletePilotProgramContent();
            }
        }
        else if (mNumberOfActiveDatabaseOpenRequests > 0 && mDatabase == null) {
            // Something went wrong, as DB should be open, but it isn't.
            throw new RuntimeException("Number of open-DB requests indicates the DB should be open, but it's not.");
        }
        else if (mNumberOfActiveDatabaseOpenRequests < 0) {
            // Something went wrong here, as number of open-DB requests is negative and that's not allowed
            throw new RuntimeException("Number of active open-DB requests cannot be negative.");
        }
    }

    protected NotifyManager getNotificationManager() {
    	return mNotificationManager;
    }
    
    /**
     * Returns a list of articles in the specified channel, from a particular hub, in the
     * relevant order and asynchronously calls the result listener, which is passed as a parameter,
     * with the result. Not using this method directly, but rather through the equivalent method on
     * ZBiM interface class.
     * @param channelID UID of the channel for which articles should be selected
     * @param hub URI of a specific hub to get content from
     * @param dbQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getArticlesForChannel(String channelID, boolean contentTailoringEnabled, String hub, DatabaseQueryResultListener dbQueryResultListener) {
        new GetArticlesForChannelTask(dbQueryResultListener, contentTailoringEnabled, hub).execute(channelID);
    }

    /**
     * Returns a list of articles in the specified channel, in the relevant order and asynchronously calls the result listener,
     * which is passed as a parameter, with the result. Not using this method directly, but rather through the
     * equivalent method on ZBiM interface class
     * @param channelID UID of the channel for which to get articles
     * @param contentTailoringEnabled Should result be tailored by the current user's interests or not (i.e. get generic content)
     * @param dbQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getArticlesForChannel(String channelID, boolean contentTailoringEnabled, DatabaseQueryResultListener dbQueryResultListener) {
        new GetArticlesForChannelTask(dbQueryResultListener, contentTailoringEnabled).execute(channelID);
    }

    /**
     * Returns a list of articles in the specified channel, in the relevant order and asynchronously calls
     * the result listener, which is passed as a parameter, with the result.
     * Assumes that content tailoring is enabled. Not using this method directly, but rather through
     * the equivalent method on ZBiM interface class
     * @param channelID UID of the channel for which articles should be selected
     * @param dbQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getArticlesForChannel(String channelID, DatabaseQueryResultListener dbQueryResultListener) {
        new GetArticlesForChannelTask(dbQueryResultListener, true).execute(channelID);
    }

    /**
     * Converts the URI provided by the caller to a deeplink URI. A {@code zbimdb} URI with a fragment
     * is already a deeplink URI; a {@code zbimdb} URI without one is looked up by URI, and any other
     * URI is looked up by the content's original URL.
     * @param uri the URI to be processed
     * @return the same URI if it's already a deeplink URI, the corresponding deeplink URI, or null if none was found
     */
    public URI convertToValidScheme(URI uri) {
        // The lookups need the DB open. Without it they return null in release builds and throw
        // IllegalStateException in debug builds. A zbimdb URI with a fragment is returned without
        // any lookup.
        URI deeplinkURI = null;

        if ("zbimdb".equals(uri.getScheme()) == true) {
            String uriFragment = uri.getFragment();

            if (uriFragment != null && uriFragment.isEmpty() == false) {
                // URI with a fragment must be treated as a deeplink URI
                deeplinkURI = uri;
            }
            else {
                // URI scheme is valid but does not contain fragment, so treat it as a standard URI
                ContentItem contentItem = getContentItemSync(uri);
                if (contentItem != null) {
                    deeplinkURI = contentItem.getDeeplinkUri();
                }
            }
        }
        else {
            // Non-zbimdb URI, or a lack of scheme, so treat as if it's an original URL
            ContentItem originalUrlContentItemWithMatchingURI = getContentItemByOriginalUrlSync(uri);
            if (originalUrlContentItemWithMatchingURI != null) {
                deeplinkURI = originalUrlContentItemWithMatchingURI.getDeeplinkUri();
            }
        }

        return deeplinkURI;
    }

    @Nullable
    protected String getErrorMessageForUser() {
        return mErrorMessageForUser;
    }

    /**
     * Returns a content item (asynchronously) identified by its URI and calls the result listener,
     * which is passed as a parameter, with the result
     * @param uri URI of article, hub or other type of content item
     * @param dbQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getContentItem(URI uri, DatabaseQueryResultListener dbQueryResultListener) {
        new GetContentItemTask(dbQueryResultListener).execute(uri);
    }

    /**
     * Looks for a content item that exactly matches a URI. During this search all query parameters
     * are stripped out, so that search happens for the "basic" URI version of the content item
     * @param uri URI of a particular resource item (hub, channel, article, asset, etc.)
     * @return The corresponding ContentItem object from DB
     */
    @Nullable
    public ContentItem getContentItemSync(URI uri) {
        String dbQuery;
        if (uri.getQuery() != null) {
            logger.debug("Query parameters will be stripped from {}", uri.toString());
            String baseZBiMURI = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
            dbQuery = "SELECT * FROM resources WHERE uri='" + escapeSQLValue(baseZBiMURI) + "'";
        }
        else {
            // Without a query, the full string, including any fragment, is matched.
            dbQuery = "SELECT * FROM resources WHERE uri='" + escapeSQLValue(uri.toString()) + "'";
        }
        return getContentItemRawQuerySync(uri, dbQuery);
    }
    
    /**
     * Looks for a content item that exactly matches a URI. This method searches matches
     * based on content's original URL.
     * @param uri URI of a particular resource item (hub, channel, article, asset, etc.)
     * @return The corresponding ContentItem object from DB
     */
    @Nullable
    public ContentItem getContentItemByOriginalUrlSync(URI uri) {
    	String dbQuery;
        if (uri.getQuery() != null) {
            logger.debug("Query parameters will be stripped from {}", uri.toString());
            String baseZBiMURI = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
            dbQuery = "SELECT * FROM resources WHERE " + DB_COLUMN_NAME_ORIGINAL_URL + "='" + escapeSQLValue(baseZBiMURI) + "'";
        }
        else {
            dbQuery = "SELECT * FROM resources WHERE " + DB_COLUMN_NAME_ORIGINAL_URL + "='" + escapeSQLValue(uri.toString()) + "'";
        }
        return getContentItemRawQuerySync(uri, dbQuery);
    }
    
    /**
     * Returns a content item according to a raw query string
     * @param uri URI of a particular resource item (hub, channel, article, asset, etc.) used for getting tags
     * @param dbQuery query for content item according to it's URI or original URL
     * @return The corresponding ContentItem object from DB
     */
    @Nullable
    public ContentItem getContentItemRawQuerySync(URI uri, String dbQuery) {
        ContentItem contentItem = null;

        // Ensures a valid and open DB
    	if (mDatabase != null && mDatabase.isOpen() == true) {
	        // Load content items
	        Cursor dbCursor;
	        logger.info("Getting resource from DB using: {}", dbQuery);
	        try {
	            // In release builds a failing query returns null, which looks the same as no
	            // match.
	            dbCursor = mDatabase.rawQuery(dbQuery, null);
	        } catch (Exception ex) {
	            if (BuildConfig.DEBUG) {
	                throw new IllegalStateException("ZBIM_ASSERT: Something went wrong with the DB query.", ex);
	            } else {
	                return null;
	            }
	        }

	        // More than one row throws in debug builds; in release builds only the first row is
	        // kept.
	        while (dbCursor.moveToNext()) {

	            if (contentItem == null) {
	                contentItem = new ContentItem();
	            }
	            else {
	                // Since query returns a number of content items but they must be unique
	                // by the query used, we should never arrive here.
	                if (BuildConfig.DEBUG == true && contentItem != null) {
	                    throw new RuntimeException(String.format("ZBIM_ASSERT: Content's unique ID is already defined: %s. That means there are multiple records for the same content URL, which is not supported. URI: %s", contentItem.getId(), uri));

	                } else {
	                    // Keep the first record and ignore the rest
	                    break;
	                }
	            }
	            try {
	                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
	                // and URI.create throws it for a malformed string. In release builds the catch
	                // below turns either into a break.
	                contentItem.setId(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_UID)));
	                contentItem.setUri(URI.create(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_URI))));
	                contentItem.setBrand(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_BRAND)));
	                contentItem.setHub(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_HUB)));
	                contentItem.setChannel(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_CHANNEL)));
	                contentItem.setArticle(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_ARTICLE)));
	                contentItem.setResourceType(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_RESOURCE_TYPE)));
	                contentItem.setMimeType(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_MIME_TYPE)));
	                contentItem.setContent(dbCursor.getBlob(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_CONTENT)));
	                contentItem.setPartialContent(dbCursor.getBlob(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_PARTIAL_CONTENT)));
	                contentItem.setWidgetContent(dbCursor.getBlob(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_WIDGET_CONTENT)));
	                contentItem.setPosition(dbCursor.getLong(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_POSITION)));
	                contentItem.setCreatedAt(dbCursor.getLong(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_CREATED_AT)));
	                contentItem.setTitle(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TITLE)));
	                contentItem.setOriginalUrl(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_ORIGINAL_URL)));
	                contentItem.setDeeplinkUri(URI.create(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_DEEPLINK_URI))));
	                contentItem.setOriginalUrl(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_ORIGINAL_URL)));
	            }
	            catch (IllegalArgumentException ex) {
	                // If the DB has malformed content, we should not let the app crash
	                if (BuildConfig.DEBUG == true) {
	                    throw new IllegalStateException("Malformed content or DB schema mismatch while retrieving content item data for URI " + uri, ex);
	                }
	                else {
	                    // The break leaves contentItem partly filled. It is still returned and
	                    // used for the tag lookup below only if its resource type was read.
	                    break; // Something's off with the data, so we just return what we have so far
	                }
	            }
	            try {
	                    contentItem.setTitle(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TITLE)));
	            }
	            catch (IllegalArgumentException ex) {
	                logger.debug("No title for this contentItem. ContentItem: {}", contentItem.toString());
	            }
	        }
	        dbCursor.close();

	        // Populate the list of tags for this resource, unless it's an asset
	        if (contentItem != null &&
	                contentItem.getResourceType() != null &&
	                contentItem.getResourceType().equalsIgnoreCase("asset") == false &&
	                contentItem.getResourceType().equalsIgnoreCase("external_asset") == false) {
	            // Assets and external assets are returned without tags. Tag names come back in a
	            // column called name.
	            String tagQuery = "SELECT name FROM tags INNER JOIN resources_tags ON resources_tags.tag_id = tags.id JOIN resources ON resources_tags.resource_id = resources.id WHERE resources.id='" + contentItem.getId() + "'";
	            logger.info("Getting tags associated with resource using: {}", tagQuery);
	            dbCursor = mDatabase.rawQuery(tagQuery, null);

	            // Load the tags associated with this content item
	            while (dbCursor.moveToNext()) {
	                String tagName = dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TAG_NAME));
	                contentItem.addTag(tagName);
	            }
	            dbCursor.close();
	            // An item that should have tags but has none is only logged; it is still returned.
	            if (contentItem.getTags().size() == 0) {
	                logger.warn("{}No tags found for content item with URI: {}", "com.renravel.zbim.public_log", uri.toString());
	            }
	        }
        }
        else {
            if (BuildConfig.DEBUG) {
                throw new IllegalStateException("ZBIM_ASSERT: DB must be open before a query can be executed.");
            }
        }
        return contentItem;
    }

    /**
     * Returns a list of content items (asynchronously) identified by type, parent ID and tags,
     * which is more advanced than just identifying them by URI, and then calls the result listener,
     * which is passed as a parameter, with the result
     * @param resourceType the resource type of the resource to be queried (i.e. hub/channel/article)
     * @param maxCount the maximum number of content items, which may be returned
     * @param hub the hub that content items must belong to, or null
     * @param channel the channel that content items must belong to, or null
     * @param tags an array of tags or null, which are used to tailor the search according to them
     * @param contentTailoringEnabled whether the result is sorted by relevance to the tags
     * @param databaseQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getContentItems(String resourceType, int maxCount, String hub, String channel, String[] tags, boolean contentTailoringEnabled, DatabaseQueryResultListener databaseQueryResultListener) {
        new GetContentItemsAsyncTask(resourceType, maxCount, hub, channel, tags, contentTailoringEnabled, databaseQueryResultListener).execute();
    }

    /**
     * Constructs and returns a complete ContentItem instance from a cursor, which holds
     * this information
     * @param cursor
     *          Cursor a cursor, which holds information about the record being retrieved for
     *          a content item
     * @return
     *          ContentItem a ContentItem object or if failed, a null
     */
    private ContentItem getContentItemFromDBCursor(Cursor cursor) {
        // Reads only the columns below, so position, partial content, created_at and the deeplink
        // URI stay unset. Returns null instead of throwing when a column is missing, a value is
        // null or the URI is malformed.
        ContentItem contentItem = new ContentItem();

        String uri = null;

        try {
            contentItem.setId(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_UID)));

            try {
                uri = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_URI));
                contentItem.setUri(new URI(uri));
            } catch (URISyntaxException e) {
                // A malformed URI skips this row instead of failing the whole result.
                return null;
            }

            contentItem.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_MIME_TYPE)));
            contentItem.setContent(cursor.getBlob(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_CONTENT)));
            contentItem.setBrand(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_BRAND)));
            contentItem.setChannel(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_CHANNEL)));
            contentItem.setHub(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_HUB)));
            contentItem.setResourceType(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_RESOURCE_TYPE)));
            contentItem.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TITLE)));
            contentItem.setWidgetContent(cursor.getBlob(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_WIDGET_CONTENT)));
            contentItem.setWidgetType(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_WIDGET_TYPE)));
            contentItem.setOriginalUrl(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_ORIGINAL_URL)));

        } catch (IllegalArgumentException ex) {
            // In case the resource has malformed or missing content, the app should not crash. Just ignore
            // this entry.
            logger.warn("Malformed content or DB schema mismatch retrieving content item from DB for URI {}. Exception: {}", uri, ex);
            return null;
        } catch (NullPointerException ex) {
            // if resource does not exist or has been corrupted, then the cursor will return null
            // This will skip that entry
            logger.warn("Malformed content or DB schema mismatch retrieving content item from DB for URI {}. Exception: {}", uri, ex);
            return null;
        }
        return contentItem;
    }

    /**
     * Escapes single quotes, so that a value can be placed within a quoted SQL string literal
     * @param value the value to be escaped, may be null
     * @return the escaped value, or null if value was null
     */
    private static String escapeSQLValue(String value) {
        // Doubling quotes is the SQL string-literal escape: O'Brien becomes O''Brien. A null value
        // is returned as null. Concatenated into a query, it becomes the text null between quotes,
        // which does not match a NULL column value.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns (asynchronously) what is the hub that best matches user's tags or the ones
     * provided as parameter
     * @param tags that are defined for the hub, to verify hub assignment
     * @param dbQueryResultListener Callback that propagates either a success or a failure to the caller
     */
    protected void getHubForTags(String[] tags, DatabaseQueryResultListener dbQueryResultListener) {
        new GetHubForTagsTask(dbQueryResultListener).execute(tags);
    }

    /**
     * Proportionately "increase" the weight of the tags from the end of the list
     * to its start. To "increase" the tag weight, we multiply it by an increasing power of two. This will
     * be applied when tags are used as input in articles' sorting algo. Exponentially increasing
     * tag weights will skew the list toward having the most recently used tags supersede the least
     * recently used ones.
     * @param tags a map where each time the user uses a tag, this tag is added at the head of this list
     * @throws IllegalArgumentException If the collection passed as parameter is null
     */
    private void applyTagWeights(LinkedHashMap<String, Long> tags) throws IllegalArgumentException {
        if (tags == null) {
            throw new IllegalArgumentException("List of tags to which weights are to be applied cannot be undefined.");
        }

        if (tags.isEmpty() == false) {
            // The exponential weight that we apply to tags will be: 2^(n-1), where n is the number
            // returned by Map.size(). This means that if the map contains 4 tags, the weight
            // applied to the leftmost tag will be 8 times greater than the rightmost tag.
            long weightPowerOfTwo = tags.size() - 1;

            // Overall tag weight will be the frequency each of them was used, as recorded in the SDK,
            // multiplied by an exponential weight, which may get as much as 2^32 for the first tag
            // down to 1 for the last ones
            if (weightPowerOfTwo >= 32) {
                // With 40 tags the first gets 2^32, the next 2^31, and so on down to 1 at the 33rd
                // tag; every later tag also gets 1.
                weightPowerOfTwo = 32;
            }
            // Iteration follows the map's order, so the first key is taken as the most recently
            // used tag and receives the largest multiplier.
            for(String tag : tags.keySet()) {
                // Tag frequencies increase by 1, every time a tag is used
                long frequency = tags.get(tag);
                // Worked example: frequencies a=5, b=2, c=1 in that order give multipliers 4, 2
                // and 1 and weights 20, 4 and 1. Math.pow gives exact doubles for these powers of
                // two, so the cast loses nothing.
                long multiplier = (long) Math.pow(2, weightPowerOfTwo);
                tags.put(tag, Utilities.safeMultiply(frequency, multiplier, true));

                // Keep the power of two from going negative
                if (weightPowerOfTwo > 0) {
                    weightPowerOfTwo--;
                }
            }
        }
    }

    /**
     * Takes as input 2 collections. An unsorted one of content items and a list of tags,
     * where frequency of their usage dictates their level of importance/weight. The
     * content items are sorted in place in the order of their relevance to the tags
     * @param contentItemsToBeSortedInPlace The collection from where to get content items, which will be sorted
     * @param tagsForUser List of user's tags with their weights
     */
    private void sortContentItemsByTagRelevance(LinkedHashMap<String, ContentItem> contentItemsToBeSortedInPlace, LinkedHashMap<String, Long> tagsForUser) {
        // The result is built in a separate map and copied back at the end, because entries are
        // removed from the input while it is still being scanned.
        LinkedHashMap<String, ContentItem> sortedContentItems = new LinkedHashMap<String, ContentItem>();

        logger.trace("Starting sort with weights:");
        for (String tag : tagsForUser.keySet()) {
            logger.trace("Tag: {}, weight: {}", tag, tagsForUser.get(tag));
        }

        int numberOfArticlesToSort = contentItemsToBeSortedInPlace.size();
        // This is a selection sort: each pass scans every remaining item and moves the heaviest
        // one to the result, so the cost grows with the square of the number of items.
        for (int i = 0; i < numberOfArticlesToSort; i++) {
            String contentItemIDWithMaxWeight = null;
            double maxWeight = 0;

            for (Map.Entry<String, ContentItem> entry : contentItemsToBeSortedInPlace.entrySet()) {
                double currentWeight = 0;
                int numberOfMatchingTags = 0;
                ArrayList<String> tagsForContentItem = entry.getValue().getTags();

                // Apply user's weighted tags to the current item, as follows:
                // Weight_article = SUM (Weight_i) * NumberOfMatchingTags / NumberOfTagsForArticle
                for (String tag : tagsForContentItem) {
                    if (tagsForUser.containsKey(tag)) {
                        currentWeight += tagsForUser.get(tag);
                        numberOfMatchingTags++;
                    }
                }

                // (# of matching tags/# of tags for the content item)
                double coeff = ((double) numberOfMatchingTags / (double) tagsForContentItem.size());
                // An item with no tags gives 0.0 / 0.0, which is NaN in Java. Its weight then
                // becomes NaN, and NaN never compares greater than maxWeight, so such an item is
                // never selected and ends up in the tail in its original order.
                currentWeight *= coeff;

                // The comparison is strict and maxWeight starts at 0, so an item with no matching
                // tags is never picked. On a tie, the item earlier in the map's current order
                // wins. Example: with user weights sports=8 and news=4, an item tagged [sports,
                // tech] scores 8 * 1/2 = 4 and one tagged [news] scores 4 * 1/1 = 4, so whichever
                // was inserted first is placed first.
                if (currentWeight > maxWeight) {
                    maxWeight = currentWeight;
                    contentItemIDWithMaxWeight = entry.getKey();
                }
            }

            // A null here means no remaining item scored above zero. Later passes would find the
            // same, so the loop stops early.
            if (contentItemIDWithMaxWeight != null) {
                sortedContentItems.put(contentItemIDWithMaxWeight, contentItemsToBeSortedInPlace.get(contentItemIDWithMaxWeight));
                ContentItem maxItem = contentItemsToBeSortedInPlace.remove(contentItemIDWithMaxWeight);
                logger.trace("Max item's uri: {}, weight: {}", maxItem.getUri(), maxWeight);
            } else {
                // At this point we're safe to exit, since all we can do at this point is append
                // to the sorted list all unsorted articles, while retaining their current order
                // with each other
                break;
            }
        }

        // Ensure the final list is not missing any elements outside of their "relevance"-based order
        if (contentItemsToBeSortedInPlace.size() > 0) {
            // Leftover items keep the order they had in the input, which for the queries in this
            // class is position ascending.
            for (String contentItemID : contentItemsToBeSortedInPlace.keySet()) {
                sortedContentItems.put(contentItemID, contentItemsToBeSortedInPlace.get(contentItemID));
            }
        }

        // Now transfer the sorted content item, back to the original variable
        contentItemsToBeSortedInPlace.clear();
        contentItemsToBeSortedInPlace.putAll(sortedContentItems);
    }
    
    
    private void scheduleRecurringDownload() {
    	SharedPreferences preferences = mZBiMInternal.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // The interval is stored as a string of milliseconds; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        String strInterval = preferences.getString(PREF_REFRESH_INTERVAL, "0");
        Long recurringInterval = Long.valueOf(strInterval);

//      Don't set an alarm if interval is set to 0 or one is already set
        if (recurringInterval != 0 && mNotificationManager.isScheduledDownloadAlarmSet() != true) {
            //create alarm
            AlarmItem alarm = new AlarmItem();
            alarm.setRepeating(true);
            alarm.setRepeatingMillis(recurringInterval);

            AlarmManager alarmMgr = (AlarmManager) mZBiMInternal.getContext().getSystemService(Context.ALARM_SERVICE);

            mNotificationManager.setAlarm(alarm, alarmMgr, DatabaseDownloadReceiver.class);
        } else {
            logger.warn("scheduled alarm with time interval {} is an error", strInterval);
        }
    }
    
    private void cancelRecurringDownload() {
    	
    }

   	/**
     * Task to do at the end of downloading a new content bundle.
     */
    @Override
    public void onSuccessNewDBDownloaded(String newDBFullPath, String newDBChecksum) {
        if (newDBFullPath == null) {
            throw new IllegalArgumentException("Content DB refresh finished successfully, but not path to DB file was provided.");
        }
        else {
            // The DB has to be open while the alarms for the new content are set. The open-close
            // pair leaves the request count where it was.
            openDB(mZBiMInternal.getContext()); // For scheduling notification alerts
            mNotificationManager.setAlarms();
            closeDB();

            mMustClearCache = true;
        }
        // Marks the new checksum as seen, so hasDBchecksumChanged reports false afterwards.
        setOldDatabaseChecksumToLatest();
        mStateManager.set(ZBiMState.Ready);
        mStateManager.reset(ZBiMState.DownloadingDB);
        // This relies on the timing fields set by refreshContentDBConfiguration; without them
        // reportContentRefreshedMetric throws MetricsReportingException.
        reportContentRefreshedMetric();
    }
    
    @Override
    public void onSuccessDBSwapPending(String pendingSwapDBFullPath, String pendingSwapDBChecksum) {
        // Kept until the receiver sees the UI stop showing content; the receiver then validates
        // and renames the file.
        mDownloadDBWaitingToBeSwappedFullPath = pendingSwapDBFullPath;
        mDownloadDBWaitingToBeSwappedChecksum = pendingSwapDBChecksum;

        // The swap takes place once the UI stops showing content
        mStateManager.set(ZBiMState.PendingDBFileUpdate);
        // The metric is reported when the download finishes, not when the swap happens.
        reportContentRefreshedMetric();
    }

    @Override
    public void onSuccessDBUpToDate(String existingDBFullPath, String existingDBChecksum) {
        setOldDatabaseChecksumToLatest();
        mStateManager.set(ZBiMState.Ready);
        mStateManager.reset(ZBiMState.DownloadingDBConfig);
        mStateManager.reset(ZBiMState.DownloadingDB);
        // An up-to-date DB is not a download, so the timing is discarded without reporting.
        resetContentRefreshedMetric();
    }

    @Override
    public void onFailureRefreshingContent(String errorMessageForUser) {
        resetContentRefreshedMetric();
        mStateManager.set(ZBiMState.MissingDB);
        // Kept for getErrorMessageForUser.
        mErrorMessageForUser = errorMessageForUser;
    }

    /**
     * Callback method to take place after the DB config parameters were downloaded. Starts
     * downloading the content bundle, unless the existing one already has the new checksum.
     * @param dbConfig the downloaded DB config parameters
     * @param nonce the nonce used for the request
     */
    @Override
    public void onSuccessRefreshDatabaseConfig(Map<String, String> dbConfig, byte[] nonce) {
        mNonce = nonce;
        mDBconfig = dbConfig;
        // Keep the service's refresh settings and arm the scheduled refresh they ask for.
        storeContentDBConfiguration(dbConfig);
        scheduleRecurringDownload();
        String strExistingDBChecksum = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), "dbChecksum");
        // The checksum comparison ignores case. Once a DB checksum is stored, dbConfig must
        // contain "checksum", since equalsIgnoreCase is called on that value.
        if ((strExistingDBChecksum != null && dbConfig.get("checksum").equalsIgnoreCase(strExistingDBChecksum) == true)) {
            logger.debug("onSuccessRefreshDatabaseConfig - skipping refreshContentDB() since there's nothing new");
            // Nothing new to download, so the timing is discarded without reporting.
            resetContentRefreshedMetric();
        }
        else {
            logger.debug("onSuccessRefreshDatabaseConfig - about to refresh Content DB");
            refreshContentDB(mZBiMInternal.getContext());
        }
        // The reset comes only after refreshContentDB has been started, which is why
        // refreshContentDB does not check DownloadingDBConfig.
        mStateManager.reset(ZBiMState.DownloadingDBConfig);
    }

    /**
     * Callback method to take place at the end of failed invocation to ZBiM backend's service for downloading DB config parameters
     */
    @Override
    public void onFailureRefreshDatabaseConfig(String errorMessageForUser) {
        mDBconfig = null;
        logger.error("onFailureRefreshDatabaseConfig: {}", errorMessageForUser);

        String existingDBFilename = null;
        String existingDBChecksum = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), "dbChecksum");
        if (existingDBChecksum != null) {
            existingDBFilename = Utilities.generateDBFilenameFromChecksum(existingDBChecksum);
        } 
        String existingDBFullPath = null;

        if (existingDBFilename != null) {
            existingDBFullPath = Utilities.generateDBFullPathFromFilename(mZBiMInternal.getContext(), existingDBFilename);
        }

        // This only checks that a path can be derived from the stored checksum; whether the file
        // exists is not checked here.
        if (existingDBChecksum != null && existingDBFullPath != null) {
            mStateManager.set(ZBiMState.Ready);
        }
        else {
        	mStateManager.set(ZBiMState.MissingDB);
            logger.error("Failed downloading new content bundle and there's no previously downloaded one that can be used.");
        }
        mStateManager.reset(ZBiMState.DownloadingDBConfig);

        resetContentRefreshedMetric();
    }

    private void reportContentRefreshedMetric() {
        HashMap<String, Object> metricAttributes = new HashMap<>();

        // Both guards throw rather than return, so a report is only valid after
        // refreshContentDBConfiguration has started the timing.
        if (mNetworkRequestStartTime <= 0) {
            throw new MetricsReportingException("Cannot report db_downloaded when DB download start time is not set.");
        }

        if (mNetworkType == null || mNetworkType.length() == 0) {
            throw new MetricsReportingException("Cannot report db_downloaded when network type is not set.");
        }

        // Duration in seconds as a float: 2500 ms elapsed gives 2.5.
        metricAttributes.put("duration", (System.currentTimeMillis() - mNetworkRequestStartTime) / 1000.0f);
        metricAttributes.put("network_type", mNetworkType);
        metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
        metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
        mZBiMInternal.getMetricsManager().reportMetric("db_downloaded", metricAttributes);

        // Resetting after reporting means a second report for the same request throws instead of
        // sending a duplicate.
        resetContentRefreshedMetric();
    }

    private void resetContentRefreshedMetric() {
        mNetworkType = null;
        mNetworkRequestStartTime = 0;
    }

    /**
     * Sets the value of the "must clear cache" flag. This flag value is only used
     * as a trigger for clearing the cache, but not setting it to false when cache is
     * cleared. The method caller takes the full responsibility to reset the flag after
     * ensuring the cache is cleared
     * @param mustClearCache Whether cleaning the cache is required (true) or not (false)
     */
    public void setMustClearCache(boolean mustClearCache) {
        this.mMustClearCache = mustClearCache;
    }

    /**
     * Tells the caller of the getter whether cache must be cleared or not
     * @return true if the cache must be cleared
     */
    public boolean getMustClearCache() {
        return mMustClearCache;
    }

    /**
     * Private class for populating the list of Articles in the specified channel and returning that list asynchronously
     */
    private class GetArticlesForChannelTask extends AsyncTask<String, Void, LinkedHashMap<String, Article>> {

        private DatabaseQueryResultListener mDatabaseQueryResultListener;
        private boolean mContentTailoringEnabled;
        private String mHub;

        // Set to true if errors occur during AsyncTask execution. Ordinarily zero-length results may get returned for requests about empty channels.
        boolean asyncTaskFailed;

        /**
         * Async task constructor
         * Get the results from returned DB cursor.
         * @param databaseQueryResultListener callback for returning the result of the task
         * @param hub URI of the hub where articles must belong to
         */
        public GetArticlesForChannelTask(DatabaseQueryResultListener databaseQueryResultListener, boolean contentTailoringEnabled, String hub) {
            this(databaseQueryResultListener, contentTailoringEnabled);
            // A null hub means articles from every hub in the channel.
            mHub = hub;
        }

        /**
         * Async task constructor
         * Get the results from returned DB cursor.
         * @param databaseQueryResultListener callback for returning the result of the task
         * @param contentTailoringEnabled if true, then apply user's tags to the result list sorting,
         *                                otherwise skip this step and just return articles,
         *                                sorted by column "position"
         */
        public GetArticlesForChannelTask(DatabaseQueryResultListener databaseQueryResultListener, boolean contentTailoringEnabled)
        {
            if(BuildConfig.DEBUG && (databaseQueryResultListener == null)) {
                throw new IllegalArgumentException("ZBIM_ASSERT: Parameter of type DatabaseQueryResultListener cannot be nil");
            }

            if (databaseQueryResultListener != null) {
                mDatabaseQueryResultListener = databaseQueryResultListener;
                mContentTailoringEnabled = contentTailoringEnabled;
            }
        }

        private String getStringFromInputStream(ByteArrayInputStream is) {
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();

            String line;
            try {

                br = new BufferedReader(new InputStreamReader(is));
                while ((line = br.readLine()) != null) {
                    // Lines are appended without separators, so line breaks are removed from the
                    // result.
                    sb.append(line);
                }

            }
            catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        private byte[] getByteArrayFromInputStream(ByteArrayInputStream is) {
            // For a ByteArrayInputStream, available() is the whole remaining length, so the output
            // buffer is sized once up front.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
            byte[] data = new byte[512];
            int bytesRead;
            // ByteArrayInputStream.read does not throw IOException, which is why only flush is
            // wrapped.
            while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                baos.write(data, 0, bytesRead);
            }

            try {
                baos.flush();
            } catch (IOException ioe) {
                logger.error("getByteArrayFromInputStream()... failed due to exception{}", ioe.getCause());
            }
            return baos.toByteArray();
        }

        /**
         * The actual work that goes on in the background
         * @param channelIDs UID of the channel where articles must belong to (there is only one element in this array)
         * @return Hash table of articles in the channel, sorted by relevance if content tailoring is enabled
         */
        @Override
        protected LinkedHashMap<String, Article> doInBackground(String... channelIDs) {
            LinkedHashMap<String, Article> sortedArticles = null;
            if (mDatabase != null && mDatabase.isOpen() == true) {

                if(BuildConfig.DEBUG && (channelIDs == null || channelIDs.length == 0)) {
                    throw new IllegalArgumentException("ZBIM_ASSERT: Channel ID is a required parameter.");
                }
                else {
                    String channelID = channelIDs[0];

                    // Begin by extracting from DB the list of articles that belong to the channel being queried
                    LinkedHashMap<String, ContentItem> unsortedArticles = new LinkedHashMap<String, ContentItem>();

                    StringBuilder query = new StringBuilder();
                    query.append("SELECT id, uri, title, position, resource_type, partial_content");
                    query.append(" FROM resources WHERE " + DB_COLUMN_NAME_CHANNEL + "='" + escapeSQLValue(channelID) + "'");
                    if (mHub != null) {
                        query.append(" AND " + DB_COLUMN_NAME_HUB + "='" + escapeSQLValue(mHub) + "'");
                    }
                    // Rows come back in position order, which is the order kept when tailoring is
                    // off.
                    query.append(" ORDER BY " + DB_COLUMN_NAME_POSITION + " ASC");

                    String sqlQuery = query.toString();
                    logger.info("Articles in Channel Query: {}", sqlQuery);
                    Cursor dbCursor = mDatabase.rawQuery(sqlQuery, null);
                    // Counts every row read, including ones that fail to parse, so it can be
                    // compared with the number of articles kept.
                    int numberOfArticlesProcessed = 0;

                    while (dbCursor.moveToNext()) {
                        // This variable needs to be reset with every iteration
                        Article contentItem = new Article();

                        numberOfArticlesProcessed++;
                        try {
                            contentItem.setId(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_UID)));
                            contentItem.setResourceType(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_RESOURCE_TYPE)));
                            contentItem.setTitle(dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TITLE)));
                            contentItem.setPosition(dbCursor.getInt(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_POSITION)));
                            try {
                                byte[] partialContent = dbCursor.getBlob(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_PARTIAL_CONTENT));
                                // getBlob returns null for a NULL partial_content, and the
                                // ByteArrayInputStream constructor then throws
                                // NullPointerException. That exception is handled below as missing
                                // partial content.
                                ByteArrayInputStream bais = new ByteArrayInputStream(partialContent);

                                // The blob is copied through a stream into a new array.
                                contentItem.setPartialContent(getByteArrayFromInputStream(bais));
                            }
                            catch (NullPointerException ex) {
                                // Going ahead without any partial_content
                                String strErrorMessage = ex.getMessage();
                                logger.warn("Missing partial content when parsing partial_content field for article ID, {}. Error: {}. Using default value.", contentItem.getId(), strErrorMessage);
                                contentItem.setPartialContent(null);
                            }

                            try {
                                String strURI = dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_URI));
                                // A null uri column gives a null URI without an error; only a
                                // malformed string reaches the catch.
                                URI uri = (strURI != null) ? new URI(strURI) : null;

                                contentItem.setUri(uri);
                            } catch (URISyntaxException ex) {
                                // Going ahead without any URI
                                String strErrorMessage = ex.getMessage();
                                logger.warn("Malformed/missing URI when parsing URI field for article ID, {}. Error: {}. Using default value.", contentItem.getId(), strErrorMessage);
                                contentItem.setUri(null);
                            }
                        } catch (IllegalArgumentException ex) {
                            // If the DB has malformed records, we should not let the app crash
                            String strErrorMessage = ex.getMessage();
                            logger.warn("Malformed/missing content or DB schema mismatch while retrieving content item data for article ID, {}. Error: {}. Skipping article entry.", contentItem.getId(), strErrorMessage);
                            contentItem = null;
                        } catch (Exception ex) {
                            // Any other error skips this article entry
                            String strErrorMessage = ex.getMessage();
                            logger.warn("Unexpected error when parsing article's data. Error: {}.", strErrorMessage);
                            contentItem = null;
                        }
                        // Rows that failed to parse are left out; the rest keep their position
                        // order.
                        if (contentItem != null) {
                            unsortedArticles.put(contentItem.getId(), contentItem);
                        }
                    }

                    dbCursor.close();
                    logger.info("Number of Articles: {}", numberOfArticlesProcessed);

                    // An empty channel is a success with an empty map, not a failure.
                    if (numberOfArticlesProcessed == 0) {
                        // This may be the result of querying for an invalid channel ID or one that does
                        // not have any articles in it. Not an error, but educating the client's
                        // developer could be useful
                        logger.warn("{}No content found in DB for channel ID: {}", "com.renravel.zbim.public_log", channelID);
                        sortedArticles = new LinkedHashMap<String, Article>();
                    }
                    else if (numberOfArticlesProcessed > 0 && unsortedArticles.size() == 0) {
                        // Rows existed but none could be parsed, so this is reported to the
                        // listener as a failure.
                        logger.error("{}Failed processing all articles, when trying to get sorted list of articles for channel.", "com.renravel.zbim.public_log");
                        asyncTaskFailed = true;
                    }
                    else {
                        // Get the tags for each of the articles in the channel
                        String articleTagQuery = "SELECT name, resources.id FROM tags INNER JOIN resources_tags ON resources_tags.tag_id = tags.id JOIN resources ON resources_tags.resource_id = resources.id " +
                                "WHERE " + DB_COLUMN_NAME_RESOURCE_TYPE + "='article' AND " + DB_COLUMN_NAME_CHANNEL + "='" + escapeSQLValue(channelID) + "'";
                        // Tags are fetched for every article in the channel, regardless of the hub
                        // filter. Tags for articles not read above are logged and ignored.
                        dbCursor = mDatabase.rawQuery(articleTagQuery, null);

                        logger.info("{}Retrieving tag data to be used for ordering the content items (within a channel) using query: {}", "com.renravel.zbim.public_log", articleTagQuery);

                        while (dbCursor.moveToNext()) {
                            String tagName = dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TAG_NAME));
                            // The resources.id column is read back under the name id.
                            String articleID = dbCursor.getString(dbCursor.getColumnIndexOrThrow(DB_COLUMN_NAME_UID));

                            Article article = (Article)unsortedArticles.get(articleID);
                            if (article != null) {
                                article.addTag(tagName);
                            } else {
                                logger.warn("Tag ({}) for article ID ({}) ignored, because no such article was read from DB.", tagName, articleID);
                            }
                        }
                        dbCursor.close();

                        if (mContentTailoringEnabled) {
                            // Only interested in each user's tags for sorting
                            LinkedHashMap<String, Long> weightedTagsForUser = mZBiMInternal.getUserManager().getTagsForUser(mZBiMInternal.getUserManager().getActiveUserID(), false);
                            applyTagWeights(weightedTagsForUser);
                            // Reorders unsortedArticles in place; articles matching none of the
                            // user's tags end up last, in position order.
                            sortContentItemsByTagRelevance(unsortedArticles, weightedTagsForUser);
                        }

                        // Copy the articles, in their current order, into the result
                        sortedArticles = new LinkedHashMap<String, Article>();
                        // Entries are put in iteration order, so the result keeps the sorted
                        // order.
                        for (String articleID : unsortedArticles.keySet()) {
                            Article article = (Article) unsortedArticles.get(articleID);
                            sortedArticles.put(articleID, article);

                            if (article.getTags().size() == 0) {
                                logger.warn("No tags found for article ID {}", articleID);
                            }
                        }

                        logger.info("Sorted articles: {}", sortedArticles);
                    }
                }
            }
            else {
                logger.error("DB must be open before a query can be executed.");
                asyncTaskFailed = true;
            }
            return sortedArticles;
        }

        /**
         * Async task sends results list back to the caller
         * @param sortedArticles returned from doInBackground
         */
        @Override
        protected void onPostExecute(LinkedHashMap<String, Article> sortedArticles) {
            // With the DB closed or every row failing, the listener gets onFailure. Otherwise it
            // gets onSuccess, with an empty map for an empty channel.
            if (asyncTaskFailed == false) {
                mDatabaseQueryResultListener.onSuccess(sortedArticles);
            } else {
                mDatabaseQueryResultListener.onFailure();
            }
        }
    }

    /**
     * Private class for populating content items, which are identified by URI then
     * return that one content item from a background thread
     */
    private class GetContentItemTask extends AsyncTask<URI, Void, ContentItem> {

        private DatabaseQueryResultListener mDatabaseQueryResultListener;

        // Set to true if the listener is missing or the content item retrieval fails
        boolean asyncTaskFailed;

        /**
         * Async task constructor
         * @param databaseQueryResultListener callback for returning the result of the task
         */
        GetContentItemTask(DatabaseQueryResultListener databaseQueryResultListener)
        {
            if(databaseQueryResultListener == null) {
                if(BuildConfig.DEBUG) {
                    throw new IllegalArgumentException("ZBIM_ASSERT: Parameter of type DatabaseQueryResultListener cannot be nil");
                }
                else {
                    asyncTaskFailed = true;
                }
            } else {
                mDatabaseQueryResultListener = databaseQueryResultListener;
            }
        }

        @Override
        protected ContentItem doInBackground(URI... uris) {
            ContentItem contentItem = null;
            try {
                // Only the first URI is used. getContentItemSync throws IllegalStateException only
                // in debug builds. In release builds a closed DB or a failed query yields null,
                // and the listener gets onSuccess with null.
                contentItem = getContentItemSync(uris[0]);
            }
            catch (IllegalStateException ex) {
                logger.error("Content item retrieval failed with error: ", ex.getMessage());
                asyncTaskFailed = true;
            }
            return contentItem;
        }

        @Override
        protected void onPostExecute(ContentItem contentItem) {
            if (asyncTaskFailed == false) {
                mDatabaseQueryResultListener.onSuccess(contentItem);
            } else {
                mDatabaseQueryResultListener.onFailure();
            }
        }
    }

    /**
     *  Asynchronously get a list of content items according to the input params
     */
    private class GetContentItemsAsyncTask extends AsyncTask<Void, Void, ContentItem[]> {
        private String mResourceType;
        private int mMaxCount;
        private String mHub;
        private String mChannel;
        private String[] mTags;
        private boolean mContentTailoringEnabled;
        private DatabaseQueryResultListener mDatabaseQueryResultListener;

        /**
         * Async task constructor
         * @param resourceType the resource type of the resource to be queried (i.e. hub/channel/article)
         * @param maxCount the maximum number of content items, which may be returned
         * @param hub the hub that content items must belong to, or null
         * @param databaseQueryResultListener callback for returning the result of the task
         */
        GetContentItemsAsyncTask(String resourceType, int maxCount, String hub, String channel, String[] tags, boolean contentTailoringEnabled,
                                 DatabaseQueryResultListener databaseQueryResultListener) {
            mResourceType = resourceType;
            // Validated before anything else. The value is appended to the query without escaping,
            // so it must stay limited to these three literal values.
            if (resourceType.equals("hub") != true &&
                    resourceType.equals("channel") != true &&
                    resourceType.equals("article") != true) {
                throw new IllegalArgumentException("resourceType parameter must be hub, channel or article");
            }
            if (BuildConfig.DEBUG == true && mStateManager.hasSet(ZBiMState.Uninitialized) == true) {
                throw new RuntimeException(String.format("ZBIM_ASSERT: Calling internal method on an uninitialized SDK"));
            }
            if (mStateManager.hasSet(ZBiMState.Disabled) == true) {
                logger.error("{}Unable to find hub URL for tags. ZBiM SDK is in a disabled state.:::App needs to be restarted or possibly updated to reset ZBiM SDK's state.", "com.renravel.zbim.public_log");
            }
            if (mDatabase == null || mDatabase.isOpen() != true) {
                logger.error("{}Unable to get resource from content bundle. Missing DB or DB not open.:::Make sure there is a valid DB present and that it is open.", "com.renravel.zbim.public_log");
            }

            mMaxCount = maxCount;

            mHub = hub;
            mChannel = channel;
            mTags = tags;
            mContentTailoringEnabled = contentTailoringEnabled;
            mDatabaseQueryResultListener = databaseQueryResultListener;
        }

        @Override
        protected ContentItem[] doInBackground(Void... params) {
            if (mDatabase == null || mDatabase.isOpen() != true) {
                return null;
            }
            StringBuilder whereClause = new StringBuilder();

            whereClause.append(DB_COLUMN_NAME_RESOURCE_TYPE);
            whereClause.append("='");
            whereClause.append(mResourceType);
            whereClause.append("'");

            // An empty hub or channel string means no filter, the same as null.
            if (mHub != null && mHub.length() > 0) {
                whereClause.append(" AND ");
                whereClause.append(DB_COLUMN_NAME_HUB);
                whereClause.append("='");
                whereClause.append(escapeSQLValue(mHub));
                whereClause.append("'");
            }

            if (mChannel != null && mChannel.length() > 0) {
                whereClause.append(" AND ");
                whereClause.append(DB_COLUMN_NAME_CHANNEL);
                whereClause.append("='");
                whereClause.append(escapeSQLValue(mChannel));
                whereClause.append("'");
            }

            String sqlQuery = "SELECT * FROM resources WHERE " + whereClause.toString() + " ORDER BY " + DB_COLUMN_NAME_POSITION + " ASC";
            logger.info("Looking up hub URL for given tags using: {}", sqlQuery);
            LinkedHashMap<String, ContentItem> contentItems = new LinkedHashMap<String, ContentItem>();
            Cursor cursor = mDatabase.rawQuery(sqlQuery, null);

            ContentItem contentItem;

            while (cursor.moveToNext()) {
                contentItem = getContentItemFromDBCursor(cursor);
                if (contentItem != null) {
                    // Rows that getContentItemFromDBCursor cannot build are left out.
                    contentItems.put(contentItem.getId(), contentItem);
                }
            }

            cursor.close();
            // The tag query reuses the same where clause, so tags are fetched for exactly the
            // items selected above.
            sqlQuery = "SELECT name, resources.id FROM tags INNER JOIN resources_tags ON resources_tags.tag_id = tags.id JOIN resources ON resources_tags.resource_id = resources.id WHERE " + whereClause;
            cursor = mDatabase.rawQuery(sqlQuery, null);

            logger.info("{}Retrieving tag data for content items using query: {}", "com.renravel.zbim.public_log", sqlQuery);

            while (cursor.moveToNext()) {
                String tagName = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TAG_NAME));
                String contentItemID = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_UID));

                contentItem = contentItems.get(contentItemID);
                if (contentItem != null) {
                    contentItem.addTag(tagName);
                } else {
                    logger.warn("Tag ({}) for content item ID ({}) ignored, because no such content item was read from DB.", tagName, contentItemID);
                }
            }
            cursor.close();

            if (mContentTailoringEnabled) {
                String[] tagsToApply = mTags;
                LinkedHashMap<String, Long> weightedTagsForUser;

                // Given tags get frequency 1 each and are then weighted by order: ["a", "b", "c"]
                // ends as a=4, b=2, c=1.
                if(tagsToApply == null || tagsToApply.length <= 0) {
                    // Use the active user's tags for sorting
                    weightedTagsForUser = mZBiMInternal.getUserManager().getTagsForUser(mZBiMInternal.getUserManager().getActiveUserID());
                } else {
                    weightedTagsForUser = new LinkedHashMap<String, Long>();

                    for (String tag : tagsToApply) {
                        weightedTagsForUser.put(tag, (long)1);
                    }
                }

                applyTagWeights(weightedTagsForUser);
                sortContentItemsByTagRelevance(contentItems, weightedTagsForUser);
            }

            ContentItem[] contentItemResult = new ContentItem[contentItems.size()];
            // Items come back in position order unless tailoring reordered them; at most maxCount.
            return java.util.Arrays.copyOf(contentItems.values().toArray(contentItemResult), Math.min(contentItems.size(), mMaxCount));
        }

        /**
         * Pass the result back, if the async task executed successfully
         * @param contentItems
         *          ContentItem[] an array of complete ContentItem objects
         */
        @Override
        protected void onPostExecute(ContentItem[] contentItems) {
            if (contentItems != null) {
                mDatabaseQueryResultListener.onSuccess(contentItems);
            } else {
                mDatabaseQueryResultListener.onFailure();
            }
        }
    }

    /**
     * Private class for populating the "best" hub for user's set of tags and returning that hub's URI
     */
    private class GetHubForTagsTask extends AsyncTask<String[], Void, URI> {

        private DatabaseQueryResultListener mDatabaseQueryResultListener;

        // Set to true if the listener is missing or the hub lookup fails
        boolean asyncTaskFailed;

        /**
         * Async task constructor
         * Get the results from returned DB cursor.
         * @param databaseQueryResultListener callback for returning the result of the task
         */
        GetHubForTagsTask(DatabaseQueryResultListener databaseQueryResultListener)
        {
            if(databaseQueryResultListener == null) {
                if(BuildConfig.DEBUG) {
                    throw new IllegalArgumentException("Parameter of type DatabaseQueryResultListener cannot be null");
                }
                else {
                    asyncTaskFailed = true;
                }
            } else {
                mDatabaseQueryResultListener = databaseQueryResultListener;
            }
        }

        /**
         * The actual work that goes on in the background
         * @param tags the tags to match the hubs against (only the first element is used), or null for the user's tags
         * @return URI of the hub that best matches the tags, or null if none was found
         */
        @Override
        protected URI doInBackground(String[]... tags) {
            URI selectedHubURI = null;

            if (BuildConfig.DEBUG == true && mStateManager.hasSet(ZBiMState.Uninitialized) == true) {
                throw new RuntimeException(String.format("ZBIM_ASSERT: Calling internal method on an uninitialized SDK"));
            }

            if (mStateManager.hasSet(ZBiMState.Disabled) == true) {
                logger.error("{}Unable to find hub URL for tags. ZBiM SDK is in a disabled state.:::App needs to be restarted or possibly updated to reset ZBiM SDK's state.", "com.renravel.zbim.public_log");
                asyncTaskFailed = true;
            }
            else if (mDatabase != null && mDatabase.isOpen() == true) {
                // Only the first array passed to execute is used.
                String[] tagsWithoutUsageFrequencies = tags[0];
                LinkedHashMap<String, Long> tagsWithUsageFrequencies;

                // Without tags given, use the tags returned by getTagsForUser(). These tags come
                // with frequencies, which tell how many times each was used, so the more
                // frequent a tag is used, the more "extra influence" it has.
                if(tagsWithoutUsageFrequencies == null || tagsWithoutUsageFrequencies.length <= 0) {
                    tagsWithUsageFrequencies = mZBiMInternal.getUserManager().getTagsForUser(mZBiMInternal.getUserManager().getActiveUserID());
                }
                else {
                    // There's no information about how many times each given tag was used,
                    // so all of them are of equal "importance" and get a frequency of 1
                    tagsWithUsageFrequencies = new LinkedHashMap<String, Long>();

                    for (String tag : tagsWithoutUsageFrequencies) {
                        tagsWithUsageFrequencies.put(tag, (long)1);
                    }
                }

                applyTagWeights(tagsWithUsageFrequencies);

                // Load the list of hubs from DB
                int numberOfHubsProcessed = 0;
                LinkedHashMap<String, ContentItem> contentHubs = new LinkedHashMap<String, ContentItem>();
                String sqlQuery;
                // The join yields one row per hub-tag pair, so a hub with several tags appears on
                // several rows.
                sqlQuery = "SELECT name, uri FROM tags INNER JOIN resources_tags ON resources_tags.tag_id = tags.id JOIN resources ON resources_tags.resource_id = resources.id WHERE resource_type='hub'";

                logger.info("Looking up hub URL for given tags using: {}", sqlQuery);
                Cursor cursor = mDatabase.rawQuery(sqlQuery, null);

                while (cursor.moveToNext()) {
                    ContentItem contentItem = new ContentItem();
                    // Counts rows, not distinct hubs.
                    numberOfHubsProcessed++;
                    String uri = null;
                    try {
                        uri = cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_URI));
                        contentItem.setUri(new URI(uri));
                    }
                    catch (IllegalArgumentException ex) {
                        // If the resource has malformed or missing content, the app should not crash. Just ignore
                        // this entry.
                        String strErrorMessage = ex.getMessage();
                        logger.error("Malformed/missing content or DB schema mismatch while retrieving list of hub content items. Error message: {}. Skipping hub content item entry.", strErrorMessage);
                        contentItem = null;
                    } catch (URISyntaxException ex) {
                        String strErrorMessage = ex.getMessage();
                        logger.error("Encountered invalid/missing URI syntax (" + uri + ") when retrieving list of hub content items. Error message: {}. Skipping hub content item entry.", strErrorMessage);
                        contentItem = null;
                    }
                    if (contentItem != null) {
                        // Keyed by the URI string, so repeated rows for the same hub collapse into
                        // one entry that collects the hub's tags. The key is later turned back into
                        // the returned URI.
                        if (contentHubs.containsKey(contentItem.getUri().toString())) {
                            contentItem = contentHubs.get(contentItem.getUri().toString());
                        }
                        contentItem.addTag(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_NAME_TAG_NAME)));
                        contentHubs.put(contentItem.getUri().toString(), contentItem);
                    }
                }

                cursor.close();
                // Zero rows is not a failure: the task succeeds and returns null.
                if (numberOfHubsProcessed > 0 && contentHubs.size() == 0) {
                    logger.error("Failed processing every single content hub when trying to select the one best matching user's tags.");
                    asyncTaskFailed = true;
                }
                else {
                    sortContentItemsByTagRelevance(contentHubs, tagsWithUsageFrequencies);
                    Iterator<String> it = contentHubs.keySet().iterator();
                    if (it.hasNext() == true) {
                        // After sorting, the first key is the best match.
                        String bestHubURIString = it.next();
                        try {
                            selectedHubURI = new URI(bestHubURIString);
                        }
                        catch (URISyntaxException ex) {
                            logger.error("Encountered invalid syntax ({}) when returning the URI for the hub that best matches user's tags.", bestHubURIString);
                        }
                    }
                }
            }
            else {
                logger.error("{}Unable to get resource from content bundle. Missing DB or DB not open.:::Make sure there is a valid DB present and that it is open.", "com.renravel.zbim.public_log");
                asyncTaskFailed = true;
            }
            return selectedHubURI;
        }

        /**
         * Async task sends the URI of the "best" hub back to the caller
         * @param bestHubURI URI of the hub that best matches user's current tags
         */
        @Override
        protected void onPostExecute(URI bestHubURI) {
            if (asyncTaskFailed == false) {
                mDatabaseQueryResultListener.onSuccess(bestHubURI);
            } else {
                mDatabaseQueryResultListener.onFailure();
            }
        }
    }
}
