package com.renravel.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaCache {
	private static final String TAG = "MediaCache"; // additional debugging info
	
    private static final int MAX_BITMAP_NUMBER = 15; // caution: even if the bitmap size is 320x240 pixels, it will take 320x240x32 bits=300 KiB of memory
    private static final int MAX_FILENAME_LENGTH = 250;
    private static final int DOWNLOAD_TIMEOUT = 30000;
    private static final long FILE_EXPIRATION = 1000*60*60*24; // 1 day
    private static final int FILE_BUFFER = 8192;
    
    private static MediaCache instance;
    private static Context context;
    
    private LinkedHashMap<String, Bitmap> bitmaps; // an ordered hashtable
    private HashMap<String, String> textfiles;
    private File cacheDir;
    
    private HashMap<URL, AsyncTask<Void, Float, Boolean>> runningTasks;
    private Vector<AsyncTask<Void, Float, Boolean>> queuedTasks;
    
    /**
     * loadFile reports progress through this as a fraction from 0 to 1 of the known content
     * length.
     */
    private interface ProgressListener {
        public void onProgress(float progress);
    }
    
    public static void setContext(Context myContext) {
        context = myContext;
    }
    
    /**
     * Register the instance as soon as possible to watch for low memory warnings.
     * getInstance requires a context passed by the application using "setContext"
     * @return The unique instance of the cache
     */
    public static MediaCache getInstance() {
        // The first call needs setContext already done; later calls return the same instance.
        if (instance==null) {
            if(context==null) {
                throw new RuntimeException("context not set on com.renravel.caching.MediaCache. Use MediaCache.setContext(Context myContext)");
            }
            instance = new MediaCache();
        }
        return instance;
    }

    /**
     * The file name is the decimal URL.hashCode and may be negative, for example "-1524345". URLs
     * with equal hashes map to the same cache file.
     */
    public static String getSafeFilename(URL url) { // use an integer hash to identify files in the cache
        return String.format("%d", url.hashCode());
    }

    // This method checks whether the provided file is in gzip format and if so, decompresses it
    public static File gunzip(String gzPath, String cachePath) throws IOException {
    	InputStream is;
        FileInputStream fs = new FileInputStream(new File(gzPath));
        byte[] bytes =  new byte[2];
        fs.read(bytes, 0, 2);
        // Both bytes are masked because Java bytes are signed, and 0x8b would otherwise
        // sign-extend over the high bits. The first byte becomes the low half, so a gzip header
        // 0x1f 0x8b gives 0x8b1f, which is the value of GZIPInputStream.GZIP_MAGIC.
        int head = (bytes[0] & 0x00ff) | ((bytes[1] << 8) & 0xff00); 
        fs.close();

		// Files without the gzip header are copied unchanged.
		if (GZIPInputStream.GZIP_MAGIC == head) {
			is = new GZIPInputStream (new FileInputStream(new File(gzPath)));
		} else { // not gzipped, copied as is
			is = new FileInputStream(new File(gzPath));
		}
		
        File contentDB = new File(cachePath);
        BufferedOutputStream out = null;
        try {
        // Any previous file at cachePath is replaced.
        if (contentDB.exists())
            contentDB.delete();
        contentDB.createNewFile();
        out = new BufferedOutputStream(new FileOutputStream(contentDB), FILE_BUFFER);
        byte[] buf = new byte[FILE_BUFFER];
        int bytesRead;
        
        // The copy stops at the first read that returns 0 or -1.
        while ((bytesRead = is.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
                out.flush();
        }
        } finally {
        is.close();
        if (out != null)
        out.close();    
        
        }
        return contentDB;
    }
    
    public static boolean deleteDirectory(File path) {
        if(path.exists()) {
            File[] files = path.listFiles();
            // Subdirectories are emptied first because File.delete fails on a non-empty directory.
            // The final delete reports whether everything went.
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory())
                    deleteDirectory(files[i]);
                else
                    files[i].delete();
            }
        }
        return(path.delete());
    }
    
    /**
     * Downloads and create a file in cache
     * @param url The URL of the file to download
     * @param absolutePath The absolute path of the file to create
     * @param task (optional) Task used to monitor progress
     * @return True if the download was sucessful
     */
    private static boolean loadFile(URL url, String absolutePath, ProgressListener task) {
        File file = null;
        try {           
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            int totalRead = 0;
            
            // setUseCaches throws IllegalStateException once connected; the download goes on
            // without the setting.
            try{
              conn.setUseCaches(false);
            }catch(IllegalStateException e){               
              e.printStackTrace();
            }            
                        
            conn.setReadTimeout(DOWNLOAD_TIMEOUT); // 30s timeout
            conn.setConnectTimeout(DOWNLOAD_TIMEOUT); // 30s timeout
            
            // getContentLength is -1 when the server sends no length; progress is only reported
            // when it is known. 4096 of 16384 bytes reports 0.25.
            int totalBytes = conn.getContentLength();
            // PatchInputStream is used so that skips on the download stream always advance, one
            // byte at a time if needed.
            BufferedInputStream in = new PatchInputStream(conn.getInputStream(), FILE_BUFFER);
            BufferedOutputStream out = null;
            try {
            file = new File(absolutePath);
            file.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
            byte[] buf = new byte[FILE_BUFFER];
            int bytesRead;
            
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
                out.flush();
                totalRead += bytesRead;
                // update the download progress only if the filesize could be retrieved
                if(totalBytes != -1)
                	task.onProgress((float) totalRead/(float)totalBytes);
            }
            } finally {
            in.close();
            if (out != null) out.close();
            conn.disconnect();
            }
            // An empty response counts as a failed download, and no zero-length file is left in
            // the cache.
            if(totalRead==0) {
                file.delete();
                return false;
            }
            return true;
        } catch(IOException e) {
        	Log.d(TAG, "Failed on FileDownloadTask, URL:" + url.toString() + ", absolute path:" + absolutePath);
        	logError(e);
            if (file != null) file.delete();
            return false;
        } catch (NullPointerException e) { // deal with broken images
        	Log.d(TAG, "Failed on FileDownloadTask", e);
            if (file != null) file.delete();
            return false;
        }
    }
    
    /**
     * Create a file in cache from an input stream
     * @param input The stream to read the content from
     * @param absolutePath The absolute path of the file to create
     * @return True if the creation was sucessful
     */
    public static boolean loadFileFromRaw(InputStream input, String absolutePath) {
        try {                           
            BufferedInputStream in = new BufferedInputStream(input, FILE_BUFFER);
            File file = new File(absolutePath);
            file.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
            byte[] buf = new byte[FILE_BUFFER];
            int bytesRead;
            
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
                out.flush();
            }
            in.close();
            out.close();
        } catch(IOException e) {
        	Log.d(TAG, "Failed on loadFileFromRaw");
        	logError(e);
            return false;
        }
        return true;
    }
    
    /**
     * Loads a text file
     * Note : this doesn't use the MediaCache's internal memory cache. Should only be used for small files
     * @param absolutePath The absolute path of the file
     * @return The file content, or an empty string if the file couldn't be read
     */
    public static String loadTextFile(String absolutePath) {
    	String tempStr;
    	StringBuilder result = new StringBuilder();
        try {
            File tf = new File(absolutePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tf)));
            // readLine strips line terminators, so lines are joined without newlines: "a\nb"
            // becomes "ab".
            while((tempStr=in.readLine())!=null) {
                result.append(tempStr);
            }
            in.close();
        } catch (IOException e) {
        	Log.d(TAG, "Failed on loadTextFile");
        	logError(e);
            return "";
        }
        return result.toString();
    }

    private static void logError(Exception e) {
    	Log.d(TAG, e.toString());
    	StackTraceElement[] traces = e.getStackTrace();
        int l = traces.length;
        for(int i=0; i<l; i++) {
        	Log.d(TAG, traces[i].toString());
        }
    }
    
    /**
     * checkCacheSubdir relies on the static context, and clearCache must run before any lookup
     * because it creates the maps.
     */
    private MediaCache() {
        checkCacheSubdir();
        runningTasks = new HashMap<URL, AsyncTask<Void, Float, Boolean>>();
        queuedTasks = new Vector<AsyncTask<Void, Float, Boolean>>();
        clearCache();
    }
    
    /**
     * Gets the file path for a supplied URL
     * @param url The URL to look up
     * @return absolute path of the cache file for this URL, whether it exists or not
     */
    public String getFilePath(URL url) {
	    String safeFilename = getSafeFilename(url);
	    return (cacheDir.getAbsolutePath() + "/" + safeFilename);
    }
    
    public void onLowMemory() {
        clearCache();
    }
    
    /**
     * The maps are replaced rather than cleared, so lookups start empty at once.
     */
    public void clearCache() {
        bitmaps = new LinkedHashMap<String, Bitmap>();
        textfiles = new HashMap<String, String>();
    }
    
    /**
     * Takes the oldest queued task. If the executor rejects it again, it goes back at the end of
     * the queue and null is returned as if the queue were empty.
     */
    protected AsyncTask<Void, Float, Boolean> dequeueTask() {
        if(queuedTasks.size()>0) {
            AsyncTask<Void, Float, Boolean> task = queuedTasks.remove(0);
            try {
                task.execute();
                return task;
            } catch(RejectedExecutionException e) {
                queuedTasks.add(task); // re-adding task if it is rejected
            }
        }
        return null; // no tasks remaining
    }
    
    /**
     * Memory only; returns null without looking at disk.
     */
    public Bitmap imageFromCacheForURL(URL url) {
        String safeFilename = getSafeFilename(url);
        Bitmap bmp = bitmaps.get(safeFilename);
        return bmp;
    }
    
    /**
     * Checks memory, then disk. A bitmap decoded from disk is added to the memory cache, and a
     * file that fails to decode is deleted.
     */
    public Bitmap imageFromCacheOrFileForURL(URL url) {
        String safeFilename = getSafeFilename(url);
        Bitmap bmp = bitmaps.get(safeFilename);
        if(bmp==null) {
            File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
            if(file.exists()) {
                bmp = loadImageAndCache(file.getAbsolutePath(), safeFilename);
                if(bmp==null) { // invalid bitmap
                    file.delete(); // delete corrupted file
                }
            }
        }
        return bmp;
    }
    
    /**
     * Reads from disk only and never adds the result to the memory cache.
     */
    public Bitmap imageFromFileForURL(URL url) {
        String safeFilename = getSafeFilename(url);
        Bitmap bmp = null;
        File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
        if(file.exists()) {
            bmp = loadImage(file.getAbsolutePath());
            if(bmp==null) { // invalid bitmap
                file.delete(); // delete corrupted file
            }
        }
        return bmp;
    }
    
    /**
     * Asynchronously retrieves an image from cache for a given URL
     * @param url The URL to retrieve and image from
     * @param listener The listener object to be notified when the operation is complete
     * @param context An optional object to be passed back to the listener when the operations ends
     * @param storeInCache (optional, true by default) Whether to keep the file cached in memory
     */
    public void asyncImageForURL(URL url, ImageListener listener, Object context) {
    	asyncImageForURL(url, listener, context, true);
    }
    
    /**
     * When the bitmap is in memory or decodes from disk, the listener is called at once on the
     * caller's thread. Otherwise it is called later from onPostExecute.
     */
    public void asyncImageForURL(URL url, ImageListener listener, Object context, boolean storeInCache) {
        String safeFilename = getSafeFilename(url);
        Bitmap result = bitmaps.get(safeFilename);
        if(result!=null) { // notifying the listener immediately if the bitmap is already in the internal cache
            listener.onImageLoadSuccess(context, result);
        } else {
            File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
            if(file.exists()) {
                if(storeInCache) {
                	result = loadImageAndCache(file.getAbsolutePath(), safeFilename);
                } else {
                	result = loadImage(file.getAbsolutePath());
                }
                // A file that can't be decoded is deleted and fetched again.
                if(result==null) { // invalid bitmap
                    file.delete(); // delete corrupted file
                    startImageDownloadTask(url, listener, context);
                } else {
                    listener.onImageLoadSuccess(context, result);
                }
            } else {
                startImageDownloadTask(url, listener, context);
            }
        }
    }
    
    private void startImageDownloadTask(URL url, ImageListener listener, Object context) {
        ImageDownloadTask task;
        try {
            // runningTasks is shared by the image, text and HTTP tasks and keyed only by URL. A
            // URL already busy with another task type fails here instead of starting a second
            // download.
            task = (ImageDownloadTask) runningTasks.get(url); // looking for a duplicate task
        } catch(ClassCastException e) { // can happen if a wrong task is attributed to a given URL => just returning an error to the listener
            listener.onImageLoadFail(context);
            return;
        }
        
        // A later caller joins the running task, but task.context was set by the first caller.
        // Every listener gets that first context back.
        if(task!=null) { // there is already a task for this url
            task.listeners.add(listener); // notifying all listeners on completion
        } else { // no duplicate task
            task = new ImageDownloadTask();
            task.listeners.add(listener);
            task.context = context;
            task.url = url; // TODO: what if the same file generates several URLs?
            task.absolutePath = cacheDir.getAbsolutePath() + "/" + getSafeFilename(url);
            // The task is registered before execute, so a task that sits in queuedTasks still
            // collects duplicate requests for the same URL.
            runningTasks.put(url, task);
            try {
                task.execute();
            } catch(RejectedExecutionException e) {
                queuedTasks.add(task);
            }
        }
    }
    
    /** asyncTextfileForURL
     * Note: there is no option to prevent the HashMap from caching here
     */
    public void asyncTextfileForURL(URL url, TextfileListener listener) {
    	asyncTextfileForURL(url,listener,false);
    }
    
    /** asyncTextfileForURL
     * force : Determines if the text needs to be downloaded again, ignoring the cached copies.
     */
    public AsyncTask<Void, Float, Boolean> asyncTextfileForURL(URL url, TextfileListener listener, boolean force) {
        // With force set, both the memory copy and the disk copy are ignored, and a new download
        // is written over the file.
        String safeFilename = getSafeFilename(url);
        String absolutePath = cacheDir.getAbsolutePath() + "/" + safeFilename;
        String t = textfiles.get(safeFilename);
        if(t!=null && !force) {
            listener.onTextLoadSuccess(t, absolutePath);
            return null;
        } else {
            File file = new File(absolutePath);
            // A file left by an earlier session is read from disk and put in the memory cache
            // without downloading.
            if(file.exists() && !force) { // file has been downloaded in a previous session
                t = loadTextfileAndCache(file.getAbsolutePath(), safeFilename);
                if(t!=null) {
                    listener.onTextLoadSuccess(t, absolutePath);
                } else {
                    listener.onTextLoadFail();
                }
                return null;
            }
        }
        
        TextfileDownloadTask task;
        try {
            task = (TextfileDownloadTask) runningTasks.get(url); // looking for a duplicate task
        } catch(ClassCastException e) {
            listener.onTextLoadFail();
            return null;
        }
        
        if(task!=null) { // there is already a task for this url
            task.listeners.add(listener); // notifying all listeners on completion
        } else { // no duplicate task
            task = new TextfileDownloadTask();
            task.listeners.add(listener);
            task.url = url; // TODO: what if the same file generates several URLs?
            task.absolutePath = absolutePath;
            runningTasks.put(url, task);
            try {
                task.execute();
            } catch(RejectedExecutionException e) {
                queuedTasks.add(task);
            }
        }
        // Null means the listener was answered from cache; otherwise this is the running or queued
        // task.
        return task;
    }
    
    /* HTTP Request Section - shares the same functionality as asyncTextFileForURL but
     * strictly for HTTP purposes
     */
    public AsyncTask<Void, Float, Boolean> asyncHTTPRequest(String url, HTTPResponseListener listener) {
		HTTPResponseTask task;
		try {
    		// A malformed URL returns null without notifying the listener.
    		URL oUrl = new URL(url);
	        try {
	            task = (HTTPResponseTask) runningTasks.get(oUrl);
	        } catch(ClassCastException e) {
	            listener.onHTTPLoadFail();
	            return null;
	        }
	        
	        if(task!=null) { // there is already a task for this url
	            task.listeners.add(listener); // notifying all listeners on completion
	        } else { // no duplicate task
	            task = new HTTPResponseTask();
	            task.url = url;
	            task.listeners.add(listener);
	            // A WebView is built only to read its user agent string, which needs the context
	            // given to setContext.
	            task.userAgent = new WebView(context).getSettings().getUserAgentString();
	
	            runningTasks.put(oUrl, task);
	            try {
	                task.execute();
	            } catch(RejectedExecutionException e) {
	                queuedTasks.add(task);
	            }
	        }
		} catch (MalformedURLException e) {
			task = null;
		}
		        
        return task;

    	
    }
    
    /* RETRIEVING FILES FUNCTIONS */

    /**
     * Retrieves a cached file age from the file system
     * @param filename the name of the file to get
     * @return the age of the file in milliseconds
     */
    public long getFileAge(String filename) {
    	// File.lastModified returns 0 for a missing file, so the age then equals the current time
    	// in milliseconds.
    	long ret = 0;
    	long current = new Date().getTime();
    	File file = new File(cacheDir + "/" + filename);
    	ret = current - file.lastModified();
    	return ret;
    }
    
    /**
     * Retrieves a cached file age from the file system
     * @param url the name of the file to get
     * @return the age of the file in milliseconds
     */
    public long getFileAge(URL url) {
    	String filename = getSafeFilename(url);
    	long ret = 0;
    	long current = new Date().getTime();
    	File file = new File(cacheDir + "/" + filename);
    	ret = current - file.lastModified();
    	return ret;
    }
    
    /** Delete a cached file from the file system
     * @param url the name of the file to delete
     */
    public void deleteCachedFile(URL url) {
    	File file = new File(cacheDir + "/" +getSafeFilename(url));
    	if (file.exists()) {
    		file.delete();
    	}    	
    }
    
    public void deleteCachedFile(String path) {
    	File file = new File(path);
    	if (file.exists()) {
    		file.delete();
    	}
    }
    
    /* FILE I/O FUNCTIONS */

    private void checkCacheSubdir() {
        // The context's cache directory itself is used, and every cache file sits directly in it.
        cacheDir = new File(context.getCacheDir().getAbsolutePath());
        clearExpiredFiles();
    }
    
    private void clearExpiredFiles() {
        File[] files = cacheDir.listFiles();
        int l = files.length;
        long current = new Date().getTime();
        for(int i=0; i<l; i++) {
            File file = files[i];
            // FILE_EXPIRATION is 86,400,000 ms. Files older than that are removed here, which only
            // runs when the cache is constructed.
            if(current - file.lastModified() > FILE_EXPIRATION) { // file expired
                file.delete();
            }
        }
    }

    private Bitmap loadImageAndCache(String filename, String key) {
        Bitmap result;
        try{
			result = BitmapFactory.decodeFile(filename);
			if (result == null) return null;

			// LinkedHashMap keeps insertion order and lookups here never reorder it, so the first
			// entry is the oldest put and eviction is FIFO, not LRU. The loop removes entries
			// until fewer than MAX_BITMAP_NUMBER remain, which leaves room for the new one. With
			// 15 cached, one entry goes and the map is back at 15 after the put.
			while(bitmaps.size()>=MAX_BITMAP_NUMBER) { // removing the oldest bitmap (FIFO)
				Iterator<Map.Entry<String,Bitmap>> it = bitmaps.entrySet().iterator();
				if (it.hasNext()) {
				        Map.Entry<String,Bitmap> entry = it.next();
				        it.remove();
				}
			}

			bitmaps.put(key, result);
        } catch (OutOfMemoryError e) {
        	result = null;
        	onLowMemory();
        }
        
        return result;
    }
    
    /**
     * Private function to load an image independently from the internal memory cache
     * @param filename The path to load image from
     * @return {Bitmap} Bitmap if success, NULL if error
     */
    private Bitmap loadImage(String filename) {
    	Bitmap result;
    	try {
    		result = BitmapFactory.decodeFile(filename);
    	} catch (OutOfMemoryError e) {
    		result = null;
    		onLowMemory();
    	}
    	
    	return result;
    }
    
    /**
     * removes from internal cache
     * @param key
     */
    private void removeFromCache(String key) {
    	bitmaps.remove(key);
    }
    

    
    private String loadTextfileAndCache(String filename, String key) {
        String tempStr;
        File file = new File(filename);
        StringBuilder sb = new StringBuilder();
        FileInputStream inStream = null;
        BufferedReader reader = null;
        boolean bError = false;
        try {
            inStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inStream));
            // Line terminators are dropped here too, so the cached text has no newlines.
            while((tempStr = reader.readLine()) != null) {
                try {
                    sb.append(tempStr);
                } catch(Exception e) {
                	bError = true;
                    break;
                }
            }
        }
        catch(Exception e) {
        	logError(e);
        	bError = true;
        }
        //Close the reader.
        if(reader != null){
            try{
                reader.close();
                inStream.close();
            } catch(Exception e2){
            }
        }
        String toReturn = null;
        // On any read error nothing is put in textfiles and null is returned.
        if(!bError){
            toReturn = sb.toString();
            textfiles.put(key, toReturn);
        }
        return toReturn;
    }
    
    /* ASYNC TASK SECTION */
    
    // enables skipping in all cases: falls back to reading a byte when the underlying stream skips nothing
    public static class PatchInputStream extends BufferedInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }
        public PatchInputStream(InputStream in, int size) {
            super(in, size);
        }
        @Override
        public long skip(long n) throws IOException {
        	Log.d(TAG,"Skipping in PatchInputStream");
            long totalBytesSkipped = 0L;
            // Loops until n bytes are skipped. When the wrapped stream skips 0, reading one byte
            // forces progress. At EOF it stops and returns fewer than n.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int bytes = read();
                      if (bytes < 0) {
                          break;  // we reached EOF
                      } else {
                          bytesSkipped = 1; // we read one byte
                      }
               }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    
    /**
     * There is one task per URL while it runs, and every listener attached to it gets the same
     * outcome. The download is written to absolutePath.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Float, Boolean> implements ProgressListener {
        public Vector<ImageListener> listeners = new Vector<ImageListener>();
        public Object context;
        public URL url;
        public String absolutePath;
        
        @Override
        protected Boolean doInBackground(Void... args) {
            // The empty publishProgress call reaches AsyncTask with no values before the download
            // starts.
            publishProgress();
            Log.d(TAG, "Task starting for url:" + url.toString());
            return MediaCache.loadFile(url, absolutePath, this);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                // Decoding through the instance also puts the bitmap in the memory cache under the
                // URL's hashed name.
                Bitmap bmp = MediaCache.getInstance().loadImageAndCache(absolutePath, getSafeFilename(url));
                if(bmp==null) {
                	Log.d(TAG, "bitmap is null");
                	// corrupted image, do not cache
                    File file = new File(absolutePath);
                    if(file.exists()) file.delete();
                    notifyFail();
                } else {
                	try {
                		bmp.getWidth();
                		
                	}
                	catch (NullPointerException e) {
                        Log.d(TAG, "Failed on ImageDownloadTask, invalid bitmap");
                    	// corrupted image, do not cache
                        File file = new File(absolutePath);
                        if(file.exists()) file.delete(); // delete corrupted file
                        MediaCache.getInstance().removeFromCache(getSafeFilename(url));
                        notifyFail();
                        return;
                	}
                        notifySuccess(bmp);
                }
            } else {
                notifyFail();
            	Log.d(TAG, "failed on ImageDownloadTask, onPostExecute.");
            }
            // The URL is removed after notifying. A later request for it then hits the cache or
            // starts a new task.
            MediaCache.getInstance().runningTasks.remove(url);
            // Listeners are dropped once the task is done. The task is already out of
            // runningTasks, so no one can join it.
            listeners = null;
        }

        /**
         * loadFile calls this from doInBackground, so listeners get onImageLoadProgress on the
         * worker thread, not through onProgressUpdate on the UI thread.
         */
        public void onProgress(float progress) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onImageLoadProgress(context, progress);
            }
        }
        
        @Override
        protected void onCancelled() { // if AsyncTask.cancel() is called
            File f = new File(absolutePath);
            if(f.exists()) f.delete(); // clean unfinished and corrupted file
            notifyFail();
            listeners = null;
            MediaCache.this.dequeueTask();
        }
        
        private void notifyFail() {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onImageLoadFail(context);
            }
            MediaCache.this.dequeueTask();
        }
        
        private void notifySuccess(Bitmap bmp) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onImageLoadSuccess(context, bmp);
            }
            MediaCache.this.dequeueTask();
        }
    }

    private class TextfileDownloadTask extends AsyncTask<Void, Float, Boolean> implements ProgressListener {
        public Vector<TextfileListener> listeners = new Vector<TextfileListener>();
        public URL url;
        public String absolutePath;
        
        @Override
        protected Boolean doInBackground(Void... args) {
            publishProgress();
            return MediaCache.loadFile(url, absolutePath, this);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
            	
                MediaCache cacheInstance = MediaCache.getInstance();
                String strTemp = cacheInstance.loadTextfileAndCache(absolutePath, getSafeFilename(url));
                if(strTemp != null)
                    notifySuccess(strTemp);
                else
                    notifyFail();
                
            } else {
                notifyFail();
            }
            MediaCache.getInstance().runningTasks.remove(url);
            listeners = null;
        }

        public void onProgress(float progress) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onTextLoadProgress(progress);
            }
        }
        
        @Override
        protected void onCancelled() { // if AsyncTask.cancel() is called
            File f = new File(absolutePath);
            if(f.exists()) f.delete(); // clean unfinished and corrupted file
            notifyFail();
            MediaCache.getInstance().runningTasks.remove(url);
            listeners = null;
            MediaCache.this.dequeueTask();
        }
        
        private void notifyFail() {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onTextLoadFail();
            }
            MediaCache.this.dequeueTask();
        }
        
        private void notifySuccess(String file) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onTextLoadSuccess(file, absolutePath);
            }
            MediaCache.this.dequeueTask();
        }
    }
    
	
	protected class HTTPResponseTask extends AsyncTask<Void, Float, Boolean> {
        public Vector<HTTPResponseListener> listeners = new Vector<HTTPResponseListener>();
        public String url;
        public String userAgent;
        private String responseBody;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try{
				HttpClient client = new DefaultHttpClient();
				// Sends a POST with no body. BasicResponseHandler throws ClientProtocolException
				// for a status of 300 or more, so such responses end as failures.
				HttpPost method = new HttpPost(url);
				method.setHeader("User-Agent", userAgent);
				HttpResponse response = client.execute(method);
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				responseBody = responseHandler.handleResponse(response);
			}
			catch (ClientProtocolException e) {
				Log.d(TAG, "Exception in HTTPResponseTask", e);
				return false;
			}
			catch (IOException e) {
				Log.d(TAG, "Exception in HTTPResponseTask", e);
				return false;
			}
			return true;
		}
		
        protected void onProgressUpdate(Float values) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onHTTPLoadProgress(values);
            }
        }
        
        protected void onPostExecute(Boolean result) {
            if(result) {
                notifySuccess(responseBody);
    			MediaCache.this.dequeueTask();
            } else {
                notifyFail();
            }
            try {
				MediaCache.getInstance().runningTasks.remove(new URL(url));
			} catch (MalformedURLException e) {
			}
            listeners = null;
		}
        
       protected void onCancelled() { // if AsyncTask.cancel() is called
            try {
				MediaCache.getInstance().runningTasks.remove(new URL(url));
			} catch (MalformedURLException e) {
			}
            notifyFail();
            listeners = null;
        }
        
        private void notifyFail() {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onHTTPLoadFail();
            }
            MediaCache.this.dequeueTask();
        }
        
        private void notifySuccess(String file) {
            int l = listeners.size();
            for(int i=0; i<l; i++) {
                listeners.get(i).onHTTPLoadSuccess(file, url);
            }
            MediaCache.this.dequeueTask();
        }
	}
	

}
