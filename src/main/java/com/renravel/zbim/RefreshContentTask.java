/*
 * Brings a locally stored content database in line with the one described by a config map, running
 * off the main thread. It first checks connectivity and SDK state, records a pilot program token
 * when one is present, and stops early when the stored checksum already matches. Otherwise it
 * streams the file to a candidate path while broadcasting percentage progress, then verifies it
 * against the expected checksum. A verified file is either renamed into place or kept as pending
 * while content is on screen. Fields set in doInBackground decide which listener callback
 * onPostExecute fires.
 */
package com.renravel.zbim;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Boolean result is true when some usable DB exists (new, pending or existing) and false when
 * none does.
 */
class RefreshContentTask extends AsyncTask<Void, Integer, Boolean> {

    private static final Logger logger = LoggerFactory
            .getLogger(RefreshContentTask.class);

    private ZBiMInternal mZBiMInternal;
    private RefreshContentTaskListener mRefreshContentTaskListener;

    private Context mContext;

    private Map<String, String> mDatabaseConfig;

    private byte[] mNonce;
    private URL mDBServiceURL;

    private String mExistingDBChecksum;
    private String mExistingDBFullPath;

    private String mNewDBChecksum;
    private String mFinalDBFullPath;
    private String mPendingDBFullPath;

    private static final int BUFFER_SIZE = 4096;
    public static final String CHARSET_UTF_8 = "UTF-8";

    /**
     * Last percentage broadcast; starting at -1 means the first update is always sent, even one of
     * 0.
     */
    private int old_progress = -1;

    private final boolean mTestMode;

    public RefreshContentTask(ZBiMInternal zbim, RefreshContentTaskListener refreshContentTaskListener, String existingDBFullPath, String existingDBChecksum, Map<String, String> databaseConfig, byte[] nonce, URL url) {
        this.mZBiMInternal = zbim;
        this.mContext = this.mZBiMInternal.getContext();
        this.mRefreshContentTaskListener = refreshContentTaskListener;
        this.mExistingDBFullPath = existingDBFullPath;
        this.mExistingDBChecksum = existingDBChecksum;
        mDatabaseConfig = databaseConfig;
        mNonce = nonce;
        mDBServiceURL = url;
        this.mTestMode = this.mZBiMInternal.getConfigManager().getBooleanProperty("testModeOn", false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        try{
            // Without a network, success depends only on having both a path and a checksum for an
            // existing DB, which onPostExecute then reports as up to date.
            if (networkInfo == null || !networkInfo.isConnected()) {
                logger.debug("No Internet Connection. Cannot download new DB.");
                if (mExistingDBFullPath != null && mExistingDBChecksum != null) {
                    logger.debug("Falling back to existing DB. Path: {}", mExistingDBFullPath);
                    return true;
                } else {
                    logger.debug("There's no existing DB to fall back to.");
                    return false;
                }
            }
        }
        catch(NullPointerException e) {
            // Reached when the connectivity service lookup yields null; it is handled exactly like
            // having no connection.
            logger.debug("Can not verify Internet Connection.");
            if (mExistingDBFullPath != null && mExistingDBChecksum != null) {
                logger.debug("Falling back to existing DB. Path: {}", mExistingDBFullPath);
                return true;
            } else {
                logger.debug("There's no existing DB to fall back to.");
                return false;
            }
        }

        StateManager stateManager = mZBiMInternal.getStateManager();

        if (stateManager.containsOnly(ZBiMState.Disabled)) {
            logger.error("Cannot check for new content bundle metadata when SDK is in a disabled state.");
            return false;
        }

        String dbURL = mDatabaseConfig.get("url");
        if (dbURL == null || dbURL.isEmpty()) {
            logger.error("Cannot download content DB, because URL to it is undefined.");
            return false;
        }

        // Kept in a field because onPostExecute passes it to the listener.
        mNewDBChecksum = mDatabaseConfig.get("checksum");
        if (mNewDBChecksum == null || mNewDBChecksum.isEmpty()) {
            logger.error("Cannot download content DB, because corresponding checksum is undefined.");
            return false;
        }

        // If the database config contains a pilot program nonce, save it.
        final String pilotProgramNonce = mDatabaseConfig.get("server_nonce");
        if (pilotProgramNonce != null) {
            // This runs before the checksum comparison, so the token is stored and the state set
            // even when no download follows or the download later fails.
            if (stateManager.containsAny(EnumSet.of(ZBiMState.PilotProgramDisallowed,
                                                        ZBiMState.PilotProgramRemoved))) {
                // Clear any earlier pilot program exclusion.
                stateManager.reset(EnumSet.of(ZBiMState.PilotProgramDisallowed, ZBiMState.PilotProgramRemoved));
            }
            stateManager.set(ZBiMState.PilotProgramEntered);
            Utilities.storeInSharedPreferences(mContext, "pilotProgramToken",
                                               pilotProgramNonce);
        }

        logger.debug("Database URL = {}", dbURL);

        // If nothing has changed since a previous check, there's no need to do anything.
        if (mNewDBChecksum.equals(mExistingDBChecksum)) {
            // Both mFinalDBFullPath and mPendingDBFullPath stay null here, so onPostExecute
            // reports the existing path through onSuccessDBUpToDate.
            return true;
        }

        // Download the new DB...
        URL dbURLObj = null;
        try {
            dbURLObj = new URL(dbURL);
        } catch (MalformedURLException ex) {
            logger.error("DB service returned malformed URL: {}. Error message: {}", dbURL, ex.getMessage());
            return false;
        }
        // DownloadingDB is set only for the duration of the download; downloadDB returns null
        // instead of throwing on I/O errors, so the reset follows on those paths.
        stateManager.set(ZBiMState.DownloadingDB);
        String candidateDBFullPath = downloadDB(dbURLObj, mNewDBChecksum);
        stateManager.reset(ZBiMState.DownloadingDB);

        // ...then check its validity.
        boolean validDB = false;
        try {
            // Any of the caught exceptions leaves validDB false, which sends control to the
            // fallback branch below.
            validDB = Utilities.isValidDB(candidateDBFullPath, mNewDBChecksum);
        } catch (IOException|NoSuchAlgorithmException |IllegalArgumentException e) {
            // Treated as a failed integrity check.
        }

        if (candidateDBFullPath != null  && validDB) {

            // In the pending case the existing DB file and its stored checksum stay untouched, and
            // onPostExecute reports onSuccessDBSwapPending.
            if (stateManager.hasSet(ZBiMState.UIVisibleShowingContent)) {
                // Cannot swap out database while showing content, so keep it as pending.
                mPendingDBFullPath = candidateDBFullPath;
            } else {
                // The old file and its stored checksum are removed before the rename, so if the
                // rename fails no dbChecksum preference remains.
                if (mExistingDBFullPath != null) {
                    // Delete it.
                    File existingPath = new File(mExistingDBFullPath);
                    existingPath.delete();

                    // Update preferences.
                    Utilities.removeFromSharedPreferences(mContext, "dbChecksum");
                }

                // Rename candidate DB to have a proper name.
                String dbFilename = Utilities.generateDBFilenameFromChecksum(mNewDBChecksum);
                // The final name comes from the same checksum as the candidate but without the
                // ".candidate" suffix.
                mFinalDBFullPath = Utilities.generateDBFullPathFromFilename(mContext, dbFilename);
                File candidateFile = new File(candidateDBFullPath);
                File newFile = new File(mFinalDBFullPath);
                if (!candidateFile.renameTo(newFile)) {
                    logger.error("Failed renaming DB candidate to {}", mFinalDBFullPath);
                    // Cleared so no new path is reported; the false result makes onPostExecute
                    // call onFailureRefreshingContent.
                    mFinalDBFullPath = null;
                    return false;
                }

                // Update preferences.
                Utilities.storeInSharedPreferences(mContext, "dbChecksum", mNewDBChecksum);
            }

            return true;
        } else {
            // Downloaded DB failed integrity check.

            logger.debug("Newly downloaded DB candidate did not pass integrity check.");

            // Fall back to the existing DB, if there is one.
            if (mExistingDBFullPath != null && mExistingDBChecksum != null) {
                logger.debug("Falling back to existing DB. Path: {}", mExistingDBFullPath);
                return true;
            } else {
                logger.debug("There's no existing DB to fall back to.");
                return false;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Every 4096-byte chunk publishes a value, and several chunks usually map to the same
        // percentage. For a 1,000,000-byte file each chunk adds about 0.4%, so only changes are
        // broadcast.
        if (old_progress != progress[0]) {
            old_progress = progress[0];
            // Sent through LocalBroadcastManager, so only receivers registered in this process get
            // it.
            Intent intent = new Intent("com.renravel.zbim.action.downloadProgressChanged");
            intent.putExtra("com.renravel.zbim.actionExtras.downloadProgressChanged", progress[0]);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if (mRefreshContentTaskListener != null) {
            if (result) {
                // Checked in order: final, then pending, then existing. A true result with all
                // three null fires no callback.
                if (mFinalDBFullPath != null) {
                    // A new DB was downloaded and we can use it.
                    mRefreshContentTaskListener.onSuccessNewDBDownloaded(mFinalDBFullPath, mNewDBChecksum);
                } else if(mPendingDBFullPath != null) {
                    // A new DB was downloaded, but cannot be used yet.
                    mRefreshContentTaskListener.onSuccessDBSwapPending(mPendingDBFullPath, mNewDBChecksum);
                } else if (mExistingDBFullPath != null) {
                    // The existing DB stays in use.
                    mRefreshContentTaskListener.onSuccessDBUpToDate(mExistingDBFullPath, mExistingDBChecksum);
                }
            } else {
                // No usable DB is available.
                mRefreshContentTaskListener.onFailureRefreshingContent("");
            }
        } else {
            logger.warn("programmer error; RefreshContentTaskListener listener not set");
        }
    }


    @Nullable
    private String downloadDB(URL dbURL, String dbChecksum) {
        HttpURLConnection connection = null;

        // The ".candidate" suffix keeps a partial or unverified download out of the final
        // filename.
        String candidateDBFilename = Utilities.generateDBFilenameFromChecksum(dbChecksum) + ".candidate";
        String candidateDBFullPath = Utilities.generateDBFullPathFromFilename(mContext, candidateDBFilename);

        try {
            connection = (HttpURLConnection) dbURL.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                int fileSize;
                Map<String, List<String>> headers = connection.getHeaderFields();
                // The custom header is preferred over Content-Length, which getContentLength gives
                // as -1 when the server does not send it.
                if (headers.containsKey(HEADER_COMPRESSED_SIZE_KEY)) {
                    // Only the first value of the header is parsed as the byte count.
                    fileSize = Integer.valueOf(headers.get(HEADER_COMPRESSED_SIZE_KEY).get(0));
                }
                else {
                    fileSize = connection.getContentLength();
                }

                logger.trace("File size of DB to be downloaded is {}", fileSize);

                InputStream in = connection.getInputStream();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(candidateDBFullPath);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    int totalBytesRead = 0;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        totalBytesRead += bytesRead;
                        // Computed in double, so totalBytesRead * 100 cannot overflow int. For
                        // example, with fileSize 8192, the first 4096 bytes give 4096 * (100.0 /
                        // 8192) = 50.
                        int progress = (int) (totalBytesRead * (100.0 / fileSize));
                        out.write(buffer, 0, bytesRead);
                        // A size of zero or -1 would give a meaningless ratio, so progress is
                        // published only when the size is known.
                        if (fileSize > 0) {
                            publishProgress(progress);
                        }
                    }
                } finally {
                    // The nested finally closes the input stream even when closing the output
                    // stream throws.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            } else {
                logger.error("Failed downloading DB. HTTP status code: {}", responseCode);
                // Null tells doInBackground the download failed, and its validity check then fails
                // as well.
                candidateDBFullPath = null;
            }
        }
        catch (IOException e) {
            logger.error("Failed downloading DB. Error message: " + e.getMessage());
            candidateDBFullPath = null;
        }
        finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection after the streams
                // are closed.
                connection.disconnect();
            }
        }

        return candidateDBFullPath;
    }


    /**
     * Response header whose first value, when present, is used as the expected byte count for
     * progress.
     */
    private static final String HEADER_COMPRESSED_SIZE_KEY = "x-amz-meta-zbim-orig-size";
}
