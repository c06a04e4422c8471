/*
 * Caches ad images and text files fetched by URL in two tiers: in-memory maps, and files in a
 * subdirectory of the app cache directory, both keyed by a name derived from the URL's hash code.
 * A request checks memory, then disk, then starts an AsyncTask that downloads into the cache file,
 * reads it back into memory and reports through the listener on the main thread. The class is a
 * lazily created singleton, and setContext must be called before the first getInstance. Files
 * older than a week are removed whenever the cache directory is checked.
 */
package com.renravel.corelib.ads.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.corelib.ads.interfaces.AdImageListener;
import com.renravel.corelib.ads.interfaces.AdTextfileListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AdMediaCache {

	private static final String TAG = "AdMediaCache";

	/**
	 * Used as both the connect timeout and the per-read timeout, in milliseconds (30 seconds
	 * each).
	 */
	private static final int DOWNLOAD_TIMEOUT = 30000;
	/**
	 * Size in bytes of the buffered streams and of the copy buffer in loadFile.
	 */
	private static final int FILE_BUFFER = 8192;

	// cache files for a week
	private static final long FILE_EXPIRATION = 1000 * 60 * 60 * 24 * 7;

	/**
	 * Static so getInstance can check it before construction; the cache directory is resolved from
	 * it, and the object passed in is held until setContext is called again.
	 */
	private static Context context;

	private static AdMediaCache instance;

	public static void setContext(Context myContext) {
		context = myContext;
	}

	/**
	 * Creates the instance on first use and throws if setContext has not been called, because the
	 * constructor needs the context to locate the cache directory.
	 */
	public static AdMediaCache getInstance() {
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException(
						"context not set on com.renravel.adlib.AdMediaCache. Use AdMediaCache.setContext(Context myContext)");
			}

			instance = new AdMediaCache();
		}

		return instance;
	}

	/**
	 * Downloads one image URL into its cache file on a worker thread, then decodes it on the main
	 * thread and reports to the listener; the public fields must be set before execute.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
		public AdImageListener listener;
		public URL url;
		public String absolutePath;

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress();
			boolean result = false;
			try {
				// loadFile either returns true or throws, so result is false only through the
				// catch below.
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG, "Failed in ImageDownloadTask");

				// The partial file is deleted so a later request does not find and decode a
				// truncated download.
				File file = new File(absolutePath);
				if (file.exists()) {
					file.delete();
				}

				result = false;

				// since this error came from the IO, let's recreate the
				// directory
				checkAdSubdir();
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue()) {
				// Decoding also stores the bitmap in the memory map; a failed decode stores null
				// under the key, which later lookups treat as a miss.
				Bitmap bmp = getInstance().loadImageAndCache(absolutePath,
						getSafeFilename(url));
				if (bmp == null) {
					// An undecodable file is removed so the next request downloads again rather
					// than failing on the same file.
					File file = new File(absolutePath);
					if (file.exists()) {
						file.delete();
					}
					listener.onImageLoadFail();
				} else {// guard against a NullPointerException from the
						// decoded bitmap
					try {
						bmp.getWidth();
					} catch (NullPointerException e) {
						File file = new File(absolutePath);
						if (file.exists()) {
							file.delete();
						}
						getInstance().removeFromCache(getSafeFilename(url));
						listener.onImageLoadFail();
						return;
					}
					listener.onImageLoadSuccess(bmp);
				}
			} else {
				listener.onImageLoadFail();
			}

			// Removing the task ends the reference held by runningTasks, and clearing the listener
			// leaves the finished task with no reference to the caller.
			getInstance().runningTasks.remove(this);
			listener = null;
		}
	}

	/**
	 * Same flow as ImageDownloadTask but for text: the downloaded file is read back as one string
	 * and cached in the text map.
	 */
	private class TextfileDownloadTask extends AsyncTask<Void, Void, Boolean> {
		public AdTextfileListener listener;
		public URL url;
		public String absolutePath;

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress();
			boolean result = false;
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG, "Failed in TextDownloadTask");

				File file = new File(absolutePath);
				if (file.exists()) {
					file.delete();
				}

				result = false;
				// Unlike the image task, the full stack trace is logged here.
				logError(e);

				// since this error came from the IO, let's recreate the
				// directory
				checkAdSubdir();
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue()) {
				// Failure is reported if reading the file failed.
				String text = getInstance()
						.loadTextfileAndCache(absolutePath,
								getSafeFilename(url));
				// loadTextfileAndCache returns null only when opening or reading the file throws.
				if (text != null) {
					listener.onTextLoadSuccess(text);
				} else {
					listener.onTextLoadFail();
				}
			} else {
				listener.onTextLoadFail();
			}

			getInstance().runningTasks.remove(this);
			listener = null;
		}
	}

	/**
	 * Set by createCacheSubdir; every cache file path is this directory plus the URL-derived name.
	 */
	private File cacheDir;
	/**
	 * Vector gives synchronized add and remove; tasks are added on the requesting thread and
	 * removed in onPostExecute on the main thread, so each task stays referenced while it runs.
	 */
	private Vector<AsyncTask<Void, Void, Boolean>> runningTasks;
	/**
	 * Decoded bitmaps by URL-derived key; entries are removed only through removeFromCache.
	 */
	private HashMap<String, Bitmap> bitmaps;
	/**
	 * Text contents keyed the same way as the bitmaps.
	 */
	private HashMap<String, String> textfiles;

	/**
	 * The key is the URL's hashCode in decimal, e.g. a hash of -1234567 gives the file name
	 * "-1234567"; URLs with equal hash codes therefore share one memory entry and one file.
	 */
	private static String getSafeFilename(URL url) {
		return String.format("%d", new Integer(url.hashCode()));
	}

	/**
	 * Streams the response body to absolutePath, replacing any existing file contents, and returns
	 * true; any I/O failure propagates as IOException for the calling task to clean up.
	 */
	private static boolean loadFile(URL url, String absolutePath)
			throws IOException {
		HttpURLConnection conn;
		conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
		conn.setReadTimeout(DOWNLOAD_TIMEOUT);

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(
					conn.getInputStream(), FILE_BUFFER);
			File file = new File(absolutePath);
			file.createNewFile();
			out = new BufferedOutputStream(
					new FileOutputStream(file), FILE_BUFFER);

			byte buf[] = new byte[FILE_BUFFER];
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop; each chunk is flushed to the
			// file as it arrives.
			while ((bytesRead = in.read(buf)) > 0) {
				out.write(buf, 0, bytesRead);
				out.flush();
			}
		} finally {
			// The nested finally blocks close the output, then the input, then disconnect, so a
			// failing close still lets the later steps run.
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} finally {
					conn.disconnect();
				}
			}
		}

		return true;
	}

	private static void logError(Exception e) {
		Log.d(TAG, e.toString());
		StackTraceElement[] traces = e.getStackTrace();
		for (int i = 0, l = traces.length; i < l; i++) {
			Log.d(TAG, traces[i].toString());
		}
	}

	private AdMediaCache() {
		// Must run before any request because it assigns cacheDir, which every path builder below
		// reads.
		checkAdSubdir();
		runningTasks = new Vector<AsyncTask<Void, Void, Boolean>>();
		bitmaps = new HashMap<String, Bitmap>();
		textfiles = new HashMap<String, String>();
	}

	public void onLowMemory() {
		clearCache();
	}

	public void clearCache() {
	}

	/**
	 * On a memory hit the listener is called synchronously before this returns; a disk hit is
	 * decoded synchronously on the calling thread; only a miss or an undecodable file starts a
	 * download whose result arrives later on the main thread.
	 */
	public void asyncImageForURL(URL url, AdImageListener listener) {
		String safeFilename = getSafeFilename(url);

		Bitmap result = bitmaps.get(safeFilename);
		if (result != null) {
			listener.onImageLoadSuccess(result);
		} else {
			File file = new File(cacheDir.getAbsolutePath() + "/"
					+ safeFilename);
			if (file.exists()) {
				result = loadImageAndCache(file.getAbsolutePath(), safeFilename);
				if (result == null) {

					// something went wrong - so this file is no good delete
					file.delete();
					startImageDownloadTask(url, listener);
				} else {
					listener.onImageLoadSuccess(result);
				}
			} else {
				startImageDownloadTask(url, listener);
			}
		}
	}

	/**
	 * The target path uses the same key as the memory map, so the downloaded file and its decoded
	 * bitmap share one name.
	 */
	private void startImageDownloadTask(URL url, AdImageListener listener) {
		ImageDownloadTask task = new ImageDownloadTask();
		task.listener = listener;
		task.url = url;
		task.absolutePath = cacheDir.getAbsolutePath() + "/"
				+ getSafeFilename(url);
		runningTasks.add(task);
		task.execute();
	}

	/**
	 * Mirrors asyncImageForURL, except that an unreadable disk file reports onTextLoadFail without
	 * deleting it or downloading again.
	 */
	public void asyncTextfileForURL(URL url, AdTextfileListener listener) {
		String safeFilename = getSafeFilename(url);

		String result = textfiles.get(safeFilename);
		if (result != null) {
			listener.onTextLoadSuccess(result);
		} else {
			File file = new File(cacheDir.getAbsolutePath() + "/"
					+ safeFilename);
			if (file.exists()) {
				result = loadTextfileAndCache(file.getAbsolutePath(),
						safeFilename);

				if (result != null) {
					listener.onTextLoadSuccess(result);
				} else {
					listener.onTextLoadFail();
				}
			} else {
				TextfileDownloadTask task = new TextfileDownloadTask();
				task.listener = listener;
				task.url = url;
				task.absolutePath = cacheDir.getAbsolutePath() + "/"
						+ getSafeFilename(url);
				runningTasks.add(task);
				task.execute();
			}
		}
	}

	/**
	 * createCacheSubdir runs first because clearExpiredFiles lists the cacheDir it assigns; this
	 * runs at construction and on a worker thread after a download I/O error.
	 */
	private void checkAdSubdir() {
		createCacheSubdir();
		clearExpiredFiles();
	}

	/**
	 * A plain file occupying the path is deleted and replaced by a directory, an existing
	 * directory is reused as is, and cacheDir is assigned even if creation fails.
	 */
	private void createCacheSubdir() {
		String cacheDir = context.getCacheDir().getAbsolutePath()
				+ "/com.renravel.corelib.bannerads";
		File cacheSubdir = new File(cacheDir);

		if (cacheSubdir.exists()) {
			if (!cacheSubdir.isDirectory()) {
				cacheSubdir.delete();
				createCacheSubdirOnDisk(cacheSubdir);
			}
		} else {
			createCacheSubdirOnDisk(cacheSubdir);
		}

		this.cacheDir = cacheSubdir;
	}

	private void createCacheSubdirOnDisk(File cacheSubdir) {
		cacheSubdir.mkdir();

		// set the permissions on the directory
		try {
			// Runs chmod in a shell process and waits for it; 771 gives owner and group full
			// access and others only traversal, a failure to start is only logged, and an
			// interrupt restores the thread's interrupt flag.
			Process process = Runtime.getRuntime().exec(
					"chmod 771 " + cacheSubdir.getAbsolutePath());
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			logError(e);
		}

		// this folder shouldn't show up in the gallery
		File nomedia = new File(cacheSubdir.getAbsolutePath() + "/.nomedia");
		try {
			nomedia.createNewFile();
		} catch (Exception e) {
			logError(e);
		}
	}

	private void clearExpiredFiles() {
		File[] files = cacheDir.listFiles();
		File file;
		long current = new Date().getTime();
		for (int i = 0, l = files.length; i < l; i++) {
			file = files[i];
			// A file is deleted when its age exceeds FILE_EXPIRATION, 1000*60*60*24*7 =
			// 604,800,000 ms; e.g. a file modified 8 days ago is 691,200,000 ms old and is
			// removed, while one modified 6 days ago stays.
			if (current - file.lastModified() > FILE_EXPIRATION) {
				file.delete();
			}
		}
	}

	private Bitmap loadImageAndCache(String filename, String key) {
		// decodeFile returns null for an undecodable file, and the result, null or not, is stored
		// under key.
		Bitmap result = BitmapFactory.decodeFile(filename);
		bitmaps.put(key, result);
		return result;
	}

	private void removeFromCache(String key) {
		bitmaps.remove(key);
	}

	/**
	 * Reads with the platform default charset; readLine strips line terminators and none are added
	 * back, so lines are joined directly.
	 */
	private String loadTextfileAndCache(String filename, String key) {
		File file = new File(filename);
		StringBuilder sb = new StringBuilder();

		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

		} catch (Exception e) {
			logError(e);
			// Returning here keeps a failed read out of the text map.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logError(e);
				}
			}
		}

		String toReturn = sb.toString();
		textfiles.put(key, toReturn);

		return toReturn;
	}
}
