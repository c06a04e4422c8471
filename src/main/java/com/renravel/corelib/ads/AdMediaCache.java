/*
 * Caches ad images and text files fetched by URL, both in memory and in a subdirectory of the app
 * cache directory, and delivers them to listeners. A lookup checks the in-memory map first, then
 * the file on disk named after the URL's hash. Only on a miss does it start an AsyncTask, which
 * downloads to that file and then decodes or reads it into the map on the UI thread before calling
 * the listener. setContext must be called before the first getInstance. Construction creates the
 * subdirectory and deletes files older than seven days.
 */
package com.renravel.corelib.ads;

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
	 * Serves as both the buffered stream size and the copy chunk size, in bytes.
	 */
	private static final int FILE_BUFFER = 8192;
	/**
	 * Milliseconds, applied separately to the connect and to each read.
	 */
	private static final int DOWNLOAD_TIMEOUT = 30000;
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final long FILE_EXPIRATION = 7L * 24 * 60 * 60 * 1000; //7 days

	/**
	 * This is static so it can be set before the singleton exists; createCacheSubdir reads the
	 * cache directory from it.
	 */
	private static Context context;
	
	private static AdMediaCache instance;
	private File cacheDir;
	private Vector<AsyncTask<Void, Void, Boolean>> runningTasks;
	private HashMap<String,Bitmap> bitmaps;
	private HashMap<String,String> textfiles;
	
	
	public static void setContext(Context myContext) {
		context = myContext;
	}
	
	/**
	 * Throws instead of building an instance while the context is unset.
	 */
	public static AdMediaCache getInstance() {
		if(instance == null) {
			if(context == null) {
				throw new RuntimeException("context not set on com.renravel.adlib.AdMediaCache. Use AdMediaCache.setContext(Context myContext)");
			}
			instance = new AdMediaCache();
		}
		return instance;
	}
	
	

	/**
	 * The decimal text of the URL's hashCode is used as both the memory key and the file name; for
	 * example, a hash of -42 gives "-42".
	 */
	private static String getSafeFilename(URL url) {
		return String.format("%d",url.hashCode());
	}

	/**
	 * Streams the response body into the file, creating or overwriting it, and returns true. Any
	 * connection, read or write failure is thrown as an IOException instead of producing false.
	 */
	private static boolean loadFile(URL url, String absolutePath) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
		conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
		conn.setReadTimeout(DOWNLOAD_TIMEOUT);
		in = new BufferedInputStream(conn.getInputStream(), FILE_BUFFER);
	  
		File file = new File(absolutePath);
		file.createNewFile();
	    
		out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
		byte[] buf = new byte[FILE_BUFFER];
		int bytesRead;
		// read returns -1 at the end of the stream, which ends the loop.
		while((bytesRead = in.read(buf)) > 0) {
			out.write(buf, 0, bytesRead);
			out.flush();
		}
		return true;
		} finally {
			// The nested finally blocks close the output, then the input, then disconnect, so a
			// failing close still lets the later steps run.
			try {
				if(out != null) out.close();
			} finally {
				try {
					if(in != null) in.close();
				} finally {
					conn.disconnect();
				}
			}
		}
	}
	
	private static void logError(Exception e) {
		Log.d(TAG,e.toString());
		StackTraceElement[] traces = e.getStackTrace();
		for(StackTraceElement trace: traces) {
			Log.d(TAG,trace.toString());
		}
	}
	
	/**
	 * Directory setup runs before the expiry sweep because the sweep lists cacheDir.
	 */
	private AdMediaCache() {
		checkAdSubdir();
		runningTasks = new Vector<AsyncTask<Void,Void,Boolean>>(); //keeps references to running tasks
		bitmaps = new HashMap<String,Bitmap>();
		textfiles = new HashMap<String,String>();
	}

	public void onLowMemory() {
		clearCache();
	}
	
	public void clearCache() {
	}	
	
	/**
	 * Calls the listener right away on a memory or disk hit; otherwise the download task calls it
	 * later. A disk file that fails to decode is deleted and downloaded again.
	 */
	public void asyncImageForURL(URL url, AdImageListener listener) {
		String safeFilename = getSafeFilename(url);
		Bitmap result;
		
		//check memory first
		result = bitmaps.get(safeFilename);
		// A failed decode stores null under the key, so that entry counts as a miss here.
		if(result != null) { 
			listener.onImageLoadSuccess(result);
			return;
		}		
		
		//if not, check disk
		File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
		if(file.exists()) {
			result = loadImageAndCache(file.getAbsolutePath(), safeFilename);
			if(result == null) {
				//bitmap is corrupted. delete it.
				file.delete();
				//re-download it.
				startImageDownloadTask(url, listener);			
			} else {
				listener.onImageLoadSuccess(result);
			}
			return;			
		}
		
		//if not on disk, start download task
		startImageDownloadTask(url, listener);		
	}
	
	private void startImageDownloadTask(URL url, AdImageListener listener) {
		ImageDownloadTask task = new ImageDownloadTask();
		task.listener = listener;
		task.url = url;
		task.absolutePath = cacheDir.getAbsolutePath() + "/" + AdMediaCache.getSafeFilename(url);
		runningTasks.add(task);
		task.execute();			
	}
	
	/**
	 * Follows the same memory, disk, download order as images, but an unreadable disk file is not
	 * downloaded again.
	 */
	public void asyncTextfileForURL(URL url, AdTextfileListener listener) {
		String result;
		String safeFilename = getSafeFilename(url);
		
		//check memory first
		result = textfiles.get(safeFilename);
		if(result != null) {
			listener.onTextLoadSuccess(result);
			return;			
		}
		
		//if not, check disk
		File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
		if(file.exists()) {
			// Reported as a failure if reading failed; nothing is cached then.
			result = loadTextfileAndCache(file.getAbsolutePath(), safeFilename);
			if (result != null) {
				listener.onTextLoadSuccess(result);
			} else {
				listener.onTextLoadFail();
			}
			return;			
		}
		
		//if not on disk, start download task
		TextfileDownloadTask task = new TextfileDownloadTask();
		task.listener = listener;
		task.url = url;
		task.absolutePath = cacheDir.getAbsolutePath() + "/" + AdMediaCache.getSafeFilename(url);
		runningTasks.add(task);
		task.execute();			
		
	}	
	
	/**
	 * Also runs again after a failed download, so a removed cache directory is recreated before
	 * the next attempt.
	 */
	private void checkAdSubdir() {
		createCacheSubdir();
		clearExpiredFiles();
	}
	
	private void createCacheSubdir() {
		String cacheDir = context.getCacheDir().getAbsolutePath() + "/com.renravel.corelib.bannerads";
		File cacheSubdir = new File(cacheDir);
		// A plain file sitting at the directory's path is removed so the directory can be created
		// there.
		if(cacheSubdir.exists() && !cacheSubdir.isDirectory()) {
			//path exists but is not a directory, delete it
			cacheSubdir.delete();
			createCacheSubdirOnDisk(cacheSubdir);
			
		} else if (!cacheSubdir.exists()){
			createCacheSubdirOnDisk(cacheSubdir);			
		}
		this.cacheDir = cacheSubdir;
	}
	
	private void createCacheSubdirOnDisk(File cacheSubdir) {
		cacheSubdir.mkdir();
			
		try {
			// Sets permissions through a shell chmod and waits for it. The process is destroyed
			// either way, and an interruption restores the thread's interrupt flag.
			Process process = Runtime.getRuntime().exec("chmod 771 " + cacheSubdir.getAbsolutePath());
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
		// An empty .nomedia file tells Android's media scanner to skip this directory.
		File nomedia = new File(cacheSubdir.getAbsolutePath() + "/.nomedia");
		try {
			nomedia.createNewFile();
		} catch (Exception e) {
			logError(e);
		}		
	}

	private void clearExpiredFiles() {
		File[] files = cacheDir.listFiles();
		int count = files.length;
		long current = new Date().getTime();
		for(int i=0; i < count; i++) {
			File file = files[i];
			// For example, a file last modified eight days ago is 691,200,000 ms old, which is
			// above the limit, so it is deleted; a file modified six days ago stays.
			if(current - file.lastModified() > FILE_EXPIRATION) {
				file.delete();
			}
		}
	}	

	
	private Bitmap loadImageAndCache(String filename, String key) {
		Bitmap result = null;
		// decodeFile returns null for a file it cannot decode, and that null is cached as well.
		result = BitmapFactory.decodeFile(filename);
		bitmaps.put(key, result);
		return result;
	}
	
	private void removeFromCache(String key) {
		bitmaps.remove(key);
	}

	/**
	 * readLine drops line terminators and the lines are appended with no separator, so a file
	 * holding "a", a newline and "b" comes back as "ab".
	 */
	private String loadTextfileAndCache(String filename, String key) {
		String toReturn;
		File file = new File(filename);
		StringBuilder builder = new StringBuilder();
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			while((line = reader.readLine()) != null) {
				builder.append(line);
			}
			
		} catch (Exception e) {
			// On a read failure, nothing is cached and null is returned.
			logError(e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logError(e);
				}
			}
		}
		toReturn = builder.toString();
		textfiles.put(key, toReturn);
		return toReturn;
	}
	
	/**
	 * Downloads one image on a background thread, then decodes it and notifies the listener on the
	 * UI thread.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
		
		public URL url;
		public AdImageListener listener;
		public String absolutePath;
		
		@Override
		protected Boolean doInBackground(Void... ignore) {
			boolean result;
			publishProgress();
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG,"Failed in ImageDownloadTask");
				
				//delete the file, it may be corrupted
				File file = new File(absolutePath);
				if(file.exists()) {
					file.delete();
				}
				
				result = false;
				checkAdSubdir(); //re-check the cache directory
			}			
			return new Boolean(result);
		}

		@Override 
		protected void onPostExecute(Boolean result) {
			Bitmap bmp;
			if(result) {
				// Decodes through the singleton so the bitmap also lands in the memory map under
				// the URL's key.
				bmp =  AdMediaCache.getInstance().loadImageAndCache(absolutePath, AdMediaCache.getSafeFilename(url));
				if(bmp == null) {
					
					//delete the file, it appears to be corrupted
					File file = new File(absolutePath);
					if(file.exists()) {
						file.delete();
					}					
					
					listener.onImageLoadFail();
				} else {
					try {
						bmp.getWidth(); //guard against a corrupted bitmap
					} catch (NullPointerException e) {
						//delete the file, it appears to be corrupted						
						File file = new File(absolutePath);
						if(file.exists()) {
							file.delete();
						}
						// Drops the cached entry along with the file so the next lookup downloads
						// again.
						AdMediaCache.getInstance().removeFromCache(AdMediaCache.getSafeFilename(url));
						listener.onImageLoadFail();
						return;
					}
					listener.onImageLoadSuccess(bmp);
				}
			}
			else {
				listener.onImageLoadFail();				
			}
			
			// Releases the task reference and the listener once the result has been delivered.
			AdMediaCache.getInstance().runningTasks.remove(this);
			listener = null;
		}		
		
	}

	/**
	 * Text counterpart of the image task. A read failure after a successful download is reported
	 * through onTextLoadFail.
	 */
	private class TextfileDownloadTask extends AsyncTask<Void, Void, Boolean> {
		
		public URL url;
		public AdTextfileListener listener;
		public String absolutePath;
		
		@Override
		protected Boolean doInBackground(Void... ignore) {
			boolean result;
			publishProgress();
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG,"Failed in TextDownloadTask");
							
				//delete the file, it may be corrupted								
				File file = new File(absolutePath);
				if(file.exists()) {
					file.delete();
				}					

				logError(e);
				result = false;
				checkAdSubdir(); //re-check the cache directory
			}			
			return new Boolean(result);
		}

		@Override 
		protected void onPostExecute(Boolean result) {
			if(result) {
				String text = AdMediaCache.getInstance().loadTextfileAndCache(absolutePath, AdMediaCache.getSafeFilename(url));
				if (text != null) {
					listener.onTextLoadSuccess(text);
				} else {
					listener.onTextLoadFail();
				}
			}
			else {
				listener.onTextLoadFail();				
			}
			
			AdMediaCache.getInstance().runningTasks.remove(this);
			listener = null;
		}		
		
	}

	
}
