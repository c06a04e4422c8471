/*
 * Saves a picture into the device's public Pictures folder. The bytes come either from an HTTP GET
 * of a URI or from a Base64 string. doInBackground chooses the source by whichever field the
 * constructor set and asks makePictureFile for a new timestamped .jpg file. It passes a stream to
 * storePicture, which writes the file with writeToDisk and asks the media scanner to index it. Any
 * failure along the way, such as no usable folder, a non-200 response or a decode error, becomes
 * false, and onPostExecute reports it to the listener on the UI thread.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.annotation.SuppressLint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import com.renravel.zbim.zbicommon.ZBi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorePictureTask extends AsyncTask<Void, Void, Boolean> {
  private static final Logger logger = LoggerFactory.getLogger(StorePictureTask.class);

  /**
   * Every stored file gets this suffix, whatever format the fetched or decoded bytes really have.
   */
  protected static final String FILE_EXTENSION = ".jpg";

  private StorePictureTaskListener listener;
  private URI uri;
  private String base64Image;

  public interface StorePictureTaskListener {
      public void onSuccess();
      public void onFailure();
  }

  public StorePictureTask(StorePictureTaskListener listener, URI url) {
      this.listener = listener;
      this.uri = url;
  }

  public StorePictureTask(StorePictureTaskListener listener, String base64Image) {
    this.listener = listener;
    this.base64Image = base64Image;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // The URI takes precedence. A task built from a Base64 string has a null uri and goes to the
    // next branch.
    if (uri != null) {
        InputStream is;
        logger.debug("About to fetch and store: {}", uri.toString());
        is = fetchUrl(uri.toString(), null);
        String result = null;
        // A null stream from fetchUrl makes writeToDisk throw, and the catch below turns that into
        // false.
        try {
            result = storePicture(is, makePictureFile(FILE_EXTENSION));
            if (result == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    } else if (base64Image != null) {
      logger.debug("About to convert base64 and store: {}", base64Image);
      try {
          // As in the URI branch, a null path from storePicture means no target folder could be
          // created.
          byte[] decodedImage = Base64.decode(base64Image, Base64.DEFAULT);
          if (storePicture(new ByteArrayInputStream(decodedImage),
              makePictureFile(FILE_EXTENSION)) == null) {
              return false;
          }
      } catch (Exception e) {
          return false;
      }
    } else {
        logger.debug("Nothing specified to store!");
        return false;
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
      if (listener != null) {
          if (result) {
              listener.onSuccess();
          } else {
              listener.onFailure();
          }
      }
    }
  
    /**
     * Returns the response body stream only for status 200. Otherwise it returns null and swallows
     * any exception. writeToDisk closes the returned stream. A null userAgent leaves the client's
     * default header.
     */
    protected InputStream fetchUrl(String fromUrl, String userAgent) {
      try {
          HttpClient httpclient = new DefaultHttpClient();
          HttpGet request = new HttpGet(fromUrl);
          if (userAgent != null) {
              request.setHeader("User-Agent", userAgent);
          }
          HttpResponse response = httpclient.execute(request);
          StatusLine statusLine = response.getStatusLine();
          if (statusLine.getStatusCode() == 200) {
              return response.getEntity().getContent();
          }
      } catch (Exception e) {
      }
      return null;
    }

    /**
     * Create a file in the Pictures directory with the specified file extension.
     * 
     * If the expected public directory cannot be created, we use the hard-coded sdcard path 
     * instead.
     */
    @SuppressLint("SdCardPath") 
    private File makePictureFile(String extension) {
      // The file name uses the current time in milliseconds, so now = 1234 gives picture-1234.jpg.
      long now = System.currentTimeMillis();
      File folder;

      folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      // mkdirs returns false when the folder already exists, so existence is checked afterwards
      // instead of using its result.
      folder.mkdirs();
      if (!folder.exists()) {
          folder = new File("/sdcard/Pictures");
          folder.mkdirs();
      }
      
      // Null here makes storePicture return null, which doInBackground reports as failure.
      if (!folder.exists()) {
        return null;    
      }

      return new File(folder, "picture-" + now + extension);
    }

    private String storePicture(InputStream is, File outputFile) throws IllegalStateException,
        IOException {
      String quotedResultPath;

      if (null != outputFile) {
        quotedResultPath = writeToDisk(is, outputFile);
        // The scan is requested only after the file is fully written, and its completion only
        // logs. The context comes from the ZBi instance's web view, so that must be available when
        // the task runs.
        MediaScannerConnection.scanFile(ZBi.getInstance().getWebView().getContext(), new String[]{
            outputFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
              @Override
              public void onScanCompleted(String path, Uri uri) {
                logger.debug("Scan complete");
              }
        });
        logger.debug("File location: {}", quotedResultPath);
      } else {
        logger.debug("File location: file null");
        quotedResultPath = null;
      }

      return quotedResultPath;
    }

    private String writeToDisk(InputStream in, File writeFile) throws IllegalStateException,
        IOException {
      byte[] buff = new byte[1024];
      int numread;
      FileOutputStream out = null;

      // A null stream, as fetchUrl returns on failure, becomes an IOException so the caller's
      // catch reports failure.
      if (null == in) {
        throw new IOException("NULL input stream in writeToDisk");
      }
      try {
        out = new FileOutputStream(writeFile);
        // read returns -1 at end of stream, which ends the loop.
        while ((numread = in.read(buff)) > 0) {
          out.write(buff, 0, numread);
        }
        out.flush();
      } finally {
        // Nested finally blocks close the output file even if closing the input throws.
        try {
          in.close();
        } finally {
          if (null != out) {
            out.close();
          }
        }
      }
      return writeFile.getAbsolutePath();
    }
}
