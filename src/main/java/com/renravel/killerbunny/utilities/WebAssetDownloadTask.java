package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renravel.caching.MediaCache;
import com.renravel.zbi.utilities.NaturalDeserializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This {@link AsyncTask} handles pulling down an external zip file containing
 * web client assets from a specific {@link URL}, un-zipping it to a temporary
 * location and then moving the directory to the external web asset target
 * directory.
 */
public class WebAssetDownloadTask extends AsyncTask<Void, Void, Boolean> {
    /** Class log identifier. */
    private static final String TAG = WebAssetDownloadTask.class.getSimpleName();

    /** Name of file to download from the web (zip file). */
    private static final String DOWNLOAD_FILENAME = "WebClientAssets.zip";

    /** The name of the manifest file that has file hashes for each file. */
    private static final String MANIFEST_FILENAME = "manifest.json";

    /** The length in bytes of the file buffer for reading and writing files. */
    private static final int FILE_BUFFER = 8192;

    /** The time in milliseconds to wait for a response from the URL */
    private static final int DOWNLOAD_TIMEOUT = 30000;

    /** Temporary location to place the downloaded file from the network. */
    private static final String FILE_TEMP = "temp";

    /** The manifest key for declaring the API version of the zip. */
    private static final String KEY_API_VERSION = "apiVersion";

    /** The manifest key for the declared type of hash for each file. */
    private static final String KEY_DIGEST_TYPE = "digestType";

    /** The manifest key for the list of file/hashes in the manifest. */
    private static final String KEY_FILES = "files";

    /** Context used to find the storage and cache directories. */
    private Context mContext;

    /** Reference to the URL of the file to download from. */
    private URL mUrl;

    /** Reference to the directory that will contain the contents of the zip. */
    private File mTargetLocation;

    /** List of base files for downloaded zip. */
    private List<File> mBaseFiles;

    /**
     * Constructor for this task that takes in the {@link Context} and
     * {@link URL} to download the file from.
     *
     * @param context
     *            The context used to find the external storage directory.
     * @param url
     *            The URL location of the zip file.
     */
    WebAssetDownloadTask(Context context, URL url) {
        mContext = context;
        mUrl = url;
        mTargetLocation = WebAssetManager.getExternalWebAssetTargetDir(mContext);
        mBaseFiles = new ArrayList<File>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Check the URL for an update
        AssetHeaderVerification tagCheck = new AssetHeaderVerification(mContext, mUrl);
        if (!tagCheck.isUrlStale()) {
            Log.w(TAG, "Url was not stale");
            return false;
        }
        // Download the file
        File zipFile = null;
        try {
            zipFile = downloadFile();
        } catch (IOException e) {
            Log.w(TAG, "Unable to download file", e);
        }
        if (zipFile == null) {
            Log.w(TAG, "Zip file was null");
            return false;
        }

        // Un-Zip the file
        File manifest = null;
        try {
            manifest = unZipFile(zipFile);
        } catch (Exception e) {
            Log.w(TAG, "Unable to unzip file", e);
        }
        if (manifest == null) {
            Log.w(TAG, "Manifest file was null");
            return false;
        }

        // Verify the contents with the manifest
        Boolean filesVerified = false;
        try {
            filesVerified = verifyFiles(manifest);
        } catch (Exception e) {
            Log.w(TAG, "Unable to verify assets", e);
        }

        // Move the directory into the final target location
        if (filesVerified) {
            // Loop through each file and move it
            // Each base file path is the top level directory file in the zip
            for (File moveFile : mBaseFiles) {
                boolean moved = WebAssetManager.moveDirectory(moveFile, mTargetLocation);
                if (!moved) {
                    return false;
                }
            }
        } else {
            Log.w(TAG, "Unable to verify assets; no errors");
            return false;
        }

        tagCheck.saveVersion();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        cleanup();

        if (!result) {
            Log.d(TAG, "Problem downloading and extracting the archive; check logs");
        } else {
            Log.d(TAG, "Successfully downloaded and extracted archive");
        }
    }

    /**
     * This method cleans up temporary files that are created during the
     * process of downloading and unzipping the web zip file. The zip file and
     * temp directory are deleted from the filesystem regardless of the outcome
     * of the task.
     */
    private void cleanup() {
        Log.d(TAG, "Performing cleanup...");

        // Cleanup temp directory
        File tempLocation = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP);
        Log.d(TAG, "Deleting: " + tempLocation.getAbsolutePath());
        WebAssetManager.deleteRecursively(tempLocation);

        // Cleanup downloaded zip file
        File tempZipFile = new File(mContext.getCacheDir() + File.separator + DOWNLOAD_FILENAME);
        Log.d(TAG, "Deleting: " + tempZipFile.getAbsolutePath());
        WebAssetManager.deleteRecursively(tempZipFile);
    }

    /**
     * This method verifies the contents of the downloaded and unzipped file.
     * Before the contents are moved into a directory, each file is verified in
     * the zip to match a local hash of the content to ensure the file was
     * transferred correctly and no corrupted data is being loaded. The method
     * verifies each file in the manifest and verifies the hash coming from the
     * server with a hash that was generated locally to ensure the data is
     * correct.
     *
     * @param manifest
     *            The manifest file that has the data for all files.
     *
     * @return True if the contents of the zip are verified, false otherwise
     *         (possible issues listed in the logs).
     *
     * @throws NoSuchAlgorithmException
     *             If the hashing algorithm type is not supported on the device
     *             then the method throws an exception.
     * @throws IOException
     *             Thrown when files fail to load or cannot be found.
     */
    private Boolean verifyFiles(File manifest) throws NoSuchAlgorithmException, IOException {
        Log.d(TAG, "Performing file verification...");
        // Get the temp location
        File tempLocation = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP);

        // Read the manifest file
        Reader reader = new java.io.InputStreamReader(new java.io.FileInputStream(manifest));
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
        Gson gson = gsonBuilder.create();
        Map<String, Object> natural;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = (Map<String, Object>) NaturalDeserializer.fromJson(gson, reader);
            natural = parsed;
        } finally {
            reader.close();
        }

        // Check if the API version is good
        int apiVersion = (Integer) natural.get(KEY_API_VERSION);

        if (1 >= apiVersion) {
            @SuppressWarnings("unchecked")
            Map<String, String> fileHashMap = (Map<String, String>) natural.get(KEY_FILES);
            // Loop through each file and verify it exists and check the hash
            for (String fileName : fileHashMap.keySet()) {
                String fileHash = fileHashMap.get(fileName);
                File checkFile = new File(tempLocation.getAbsolutePath() + File.separator + fileName);
                if (!checkFile.exists()) {
                    Log.d(TAG, "Missing file: " + checkFile.getAbsolutePath());
                    return false;
                } else {
                    String hash = Generic.generateHash(checkFile, (String) natural.get(KEY_DIGEST_TYPE));
                    if (!hash.equals(fileHash)) {
                        Log.d(TAG, "Corrupt file: " + checkFile.getAbsolutePath());
                        return false;
                    }
                }
            }
        } else {
            Log.d(TAG, "Downloaded API version is greater than configuration allows");
            return false;
        }

        return true;
    }

    /**
     * This method un-zips the downloaded zip file to a temporary location.
     * This buffers the contents of the zip file without editing the original
     * file. This method also looks for the manifest file, which is used to
     * verify the contents of the zip file afterwards.
     *
     * @param zipFile
     *            The zip file that was downloaded from the provided
     *            {@link URL}.
     *
     * @return The manifest file for verification of files against a hash. Null
     *         if the file cannot be found.
     *
     * @throws FileNotFoundException
     *             Thrown in the even the zip file cannot be read.
     * @throws IOException
     *             Thrown in the event the contents of the zip cannot be read.
     */
    private File unZipFile(File zipFile) throws FileNotFoundException, IOException {
        Log.d(TAG, "Un-Zipping file(s)...");

        // Calculate the temp directory location
        File tempLocation = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP);
        File manifest = null;
        Log.d(TAG, "Final destination: " + tempLocation.getAbsolutePath());

        // Check the target location exists and create if necessary
        if (!mTargetLocation.exists()) {
            mTargetLocation.mkdirs();
        }

        // Check the temp location exists and create if necessary
        Log.d(TAG, "Unzip destination: " + tempLocation.getAbsolutePath());
        if (!tempLocation.exists()) {
            tempLocation.mkdirs();
        }

        FileInputStream fin = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze = null;
        try {
        while ((ze = zin.getNextEntry()) != null) {
            Log.d(TAG, "Unzipping: " + ze.getName());

            // Reject entries that would be written outside the temp directory
            if (!new File(tempLocation, ze.getName()).getCanonicalPath()
                    .startsWith(tempLocation.getCanonicalPath() + File.separator)) {
                zin.close();
                throw new IOException("Zip entry outside of target directory: " + ze.getName());
            }

            if (ze.isDirectory()) {
                checkDirectory(ze.getName());
                // Keep track of top level directory files
                File baseDirEntry = new File(tempLocation.getAbsolutePath() + File.separator
                        + ze.getName().substring(0, ze.getName().indexOf("/")));
                if (!mBaseFiles.contains(baseDirEntry)) {
                    Log.d(TAG, "Adding dir to list of move targets: " + baseDirEntry.getAbsolutePath());
                    mBaseFiles.add(baseDirEntry);
                }
            } else {
                // Create a basic object referencing the destination
                File targetFile = new File(tempLocation.getAbsolutePath() + File.separator + ze.getName());
                Log.d(TAG, "Target file path: " + targetFile.getAbsolutePath());

                // Attempt to find and associate the manifest
                if (ze.getName().contains(MANIFEST_FILENAME)) {
                    Log.d(TAG, "Found manifest file: " + MANIFEST_FILENAME);
                    manifest = targetFile;
                }

                // Make sure the local paths exist
                File parent = targetFile.getParentFile();
                if (!parent.exists()) {
                    Log.d(TAG, "Creating missing dirs: " + parent.getAbsolutePath());
                    // Keep track of top level directory files
                    String baseDir = ze.getName().substring(0, ze.getName().indexOf("/"));
                    File baseDirFile = new File(tempLocation.getAbsolutePath() + File.separator + baseDir);
                    if (!mBaseFiles.contains(baseDirFile)) {
                        Log.d(TAG, "Adding dir to list of move targets: " + baseDirFile.getAbsolutePath());
                        mBaseFiles.add(baseDirFile);
                    }

                    // Recursively create directories
                    parent.mkdirs();
                }

                // Open target output stream
                FileOutputStream fout = new FileOutputStream(targetFile);
                try {

                // Read from inputStream to all space specified
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }

                // Close streams
                zin.closeEntry();
                } finally {
                fout.close();
                }
            }
        }
        } finally {
            zin.close();
        }

        return manifest;
    }

    /**
     * This method simply checks for the existence of a directory. If a
     * directory cannot be found, one is created.
     *
     * @param dir
     *            The directory to check.
     */
    private void checkDirectory(String dir) {
        File file = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP + File.separator + dir);
        Log.d(TAG, "Check directory: " + file.getAbsolutePath());
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    /**
     * This method actually downloads the file from the provided URL location.
     *
     * @return The file from the downloaded data, placed into the cache
     *         directory. Null if no data was read.
     *
     * @throws IOException
     *             Thrown when errors occur when read/writing data to the file.
     */
    private File downloadFile() throws IOException {
        Log.d(TAG, "Downloading file...");
        // Download file location
        String downloadPath = mContext.getCacheDir() + File.separator + DOWNLOAD_FILENAME;

        // Establish the new file on the local filesystem
        File downloadFile = null;
        int totalBytes = 0;
        HttpURLConnection urlConnection = null;
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;

        try {
            Log.d(TAG, "Download start: " + mUrl.toString());
            // Connect to the given URL
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
            urlConnection.setConnectTimeout(DOWNLOAD_TIMEOUT);

            // Establish stream to read from URL
            inStream = new MediaCache.PatchInputStream(
                    urlConnection.getInputStream(), FILE_BUFFER);
            // Establish stream to write to local file
            downloadFile = new File(downloadPath);
            downloadFile.createNewFile();
            outStream = new BufferedOutputStream(new FileOutputStream(
                    downloadFile), FILE_BUFFER);
            byte[] byteBuffer = new byte[FILE_BUFFER];

            for (int bytes; (bytes = inStream.read(byteBuffer)) > 0;) {
                outStream.write(byteBuffer, 0, bytes);
                outStream.flush();
                totalBytes += bytes;
            }

            inStream.close();
            outStream.close();

            // Close the connection
            urlConnection.disconnect();

            if (totalBytes == 0) {
                downloadFile.delete();
                downloadFile = null;
            }

            return downloadFile;
        } catch (IOException e) {
            Log.d(TAG, "Failed on downloadFile, URL:" + mUrl.toString() + ", path:" + downloadPath);
            // If file not fully downloaded then delete it to avoid problems on
            // the next download
            if (downloadFile != null) {
                downloadFile.delete();
            }
            throw e;
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close stream", e);
            }
        }
    }
}
