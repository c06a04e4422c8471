package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renravel.corelib.ConfigManager;
import com.renravel.killerbunny.webplayer.WebPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Keeps an updatable copy of the web client outside the APK. The zip named by the config key
 * "WebAssets" ({"Url": "http://..."}) is downloaded by {@link WebAssetDownloadTask}, verified and
 * moved into the external web asset target directory. Its top level directory "webclient" then
 * becomes the web root in place of the APK assets, once it holds the default home page.
 */
public class WebAssetManager {

    private static final String TAG = WebAssetManager.class.getSimpleName();

    /** Config key of the web asset settings. */
    public static final String CONFIG_KEY_WEB_ASSETS = "WebAssets";

    /** Directory, under the app's external files directory, that receives the zip's contents. */
    private static final String TARGET_DIR_NAME = "WebClientAssets";

    /** Top level directory of the zip that holds the web root. */
    private static final String WEB_ASSET_DIR_NAME = "webclient";

    /** The length in bytes of the buffer used when copying files. */
    private static final int FILE_BUFFER = 8192;

    /** The download in progress, if any; only one runs at a time. */
    private static WebAssetDownloadTask sDownloadTask;

    /**
     * Starts a background check and download of the web assets, unless one is already running, no
     * URL is configured or the external storage is not mounted.
     *
     * @param activity
     *            The screen that asks; only its application context is kept.
     */
    public static synchronized void checkAndDownloadWebAssets(Activity activity) {
        if (sDownloadTask != null && sDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "Web asset download already running");
            return;
        }

        URL url = getWebAssetUrl();
        if (url == null) {
            Log.d(TAG, "No web asset URL configured");
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "External storage not mounted; skipping web asset download");
            return;
        }

        sDownloadTask = new WebAssetDownloadTask(activity.getApplicationContext(), url);
        sDownloadTask.execute();
    }

    /**
     * Tells whether the downloaded web root can be used: the external storage is mounted and the
     * web root holds the default home page.
     */
    public static boolean isExternalWebAssetDirReady(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File webRoot = getExternalWebAssetDir(context);
        return webRoot.isDirectory() && new File(webRoot, WebPlayer.getDefaultHomePage()).isFile();
    }

    /**
     * The downloaded web root: the "webclient" directory of the target directory.
     */
    public static File getExternalWebAssetDir(Context context) {
        return new File(getExternalWebAssetTargetDir(context), WEB_ASSET_DIR_NAME);
    }

    /**
     * The directory that receives the zip's top level directories; the app's own files directory
     * when no external files directory is available.
     */
    public static File getExternalWebAssetTargetDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, TARGET_DIR_NAME);
    }

    /**
     * Moves a file or directory into the target directory, under its own name, replacing what is
     * there under that name.
     *
     * @param source
     *            The file or directory to move.
     * @param targetDir
     *            The directory to move it into; created when missing.
     * @return True if it was moved, false otherwise.
     */
    public static boolean moveDirectory(File source, File targetDir) {
        if (!source.exists()) {
            Log.w(TAG, "Nothing to move: " + source.getAbsolutePath());
            return false;
        }
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            Log.w(TAG, "Unable to create: " + targetDir.getAbsolutePath());
            return false;
        }

        File destination = new File(targetDir, source.getName());
        if (destination.exists()) {
            deleteRecursively(destination);
        }

        Log.d(TAG, "Moving " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
        if (source.renameTo(destination)) {
            return true;
        }

        // Rename fails across file systems; copy and delete instead
        try {
            copyRecursively(source, destination);
        } catch (IOException e) {
            Log.w(TAG, "Unable to move " + source.getAbsolutePath(), e);
            deleteRecursively(destination);
            return false;
        }
        deleteRecursively(source);
        return true;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @return True if nothing is left at that path.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }

    private static void copyRecursively(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Unable to create: " + destination.getAbsolutePath());
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, new File(destination, child.getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[FILE_BUFFER];
                    for (int read; (read = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * The zip URL from the config ("WebAssets" → "Url"), or null when absent or malformed.
     */
    private static URL getWebAssetUrl() {
        Map<?, ?> webAssets = ConfigManager.getInstance().hashmapForKey(CONFIG_KEY_WEB_ASSETS);
        if (webAssets == null) {
            return null;
        }
        Object url = webAssets.get(ConfigManager.URL);
        if (url == null || String.valueOf(url).length() == 0) {
            return null;
        }
        try {
            return new URL(String.valueOf(url));
        } catch (MalformedURLException e) {
            Log.w(TAG, "Malformed web asset URL: " + url, e);
            return null;
        }
    }
}
