/*
 * Uploads media as a multipart POST with a group field and a media part, and returns the URL the
 * server sends back. The media part is either a File or, when a MIME type was given, Base64 data
 * decoded into bytes named image.jpg. doInBackground returns the response body only when it starts
 * with http. Any other body, or any exception, yields null, which onPostExecute reports through
 * onUploadFail.
 */
package com.renravel.zbi.commands.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadTask extends AsyncTask<Void, Void, String> {
  public static interface UploadListener {
    void onUploadSuccess(String uploadedUrl);
    void onUploadFail();
  }

  public static final String TAG = "UploadTask";
  private String url;
  private String group;
  private String data;
  private String mimeType;
  private File file;
  // held strongly: the command that set it is dropped once it has started the task
  private UploadListener listener;

  public UploadTask(File file, String uploadURL, String serviceID) {
    super();
    this.file = file;
    this.url = uploadURL;
    this.group = serviceID;
  }

  public UploadTask(String data, String mimeType, String uploadURL, String serviceID) {
    // Delegates with a null file; the mimeType set below is what makes doInBackground upload the
    // data instead.
    this(null, uploadURL, serviceID);
    this.mimeType = mimeType;
    this.data = data;
  }

  public void setListener(UploadListener l) {
    this.listener = l;
  }

  @Override
  protected String doInBackground(Void... arg0) {
    try {
      final DefaultHttpClient client = new DefaultHttpClient();
      final HttpPost post = new HttpPost(this.url);

      final MultipartEntity entity = new MultipartEntity(
        HttpMultipartMode.BROWSER_COMPATIBLE);

      entity.addPart("group", new StringBody(this.group));
      
      Log.d(TAG, "MimeType: " + this.mimeType);
      if (this.mimeType != null) {
    	  // Flag 0 is Base64.DEFAULT; malformed data throws IllegalArgumentException, and the
    	  // upload is reported as failed.
    	  byte[] temp = Base64.decode(data, 0);
    	  // The part's file name is always image.jpg, whatever MIME type was given.
    	  entity.addPart("media", new ByteArrayBody(temp, this.mimeType, "image.jpg"));
      } else {
          // This branch is used whenever mimeType is null, so the File constructor always takes
          // it.
          entity.addPart("media", new FileBody(this.file));
      }
      
      post.setEntity(entity);

      final HttpResponse response = client.execute(post);

      if (entity != null) {
    	  entity.consumeContent();
      }
      
      final File file = new File("temp.bin");
      file.delete();

      String url = EntityUtils.toString(response.getEntity());
      Log.d(TAG, "Result: " + url);
      
      // Only a body that begins with http counts as an uploaded URL, so an error page or an empty
      // body gives null and onUploadFail.
      if (url != null && url.startsWith("http")) {
        return url;
      }
    } catch (final Exception e) {
      Log.d(TAG, "problem uploading.", e);
    }
    
    return null;
  }

  @Override
  protected void onPostExecute(String result) {
    if (result != null) {
      // A missing listener makes this throw, which is swallowed, so no callback runs.
      try {
        this.listener.onUploadSuccess(result);
      } catch (final Exception e) {
      }
    } else {
      // Exceptions from the listener, including a missing listener, are swallowed here, as in the
      // success branch.
      try {
    	this.listener.onUploadFail();
      } catch (final Exception e) {
      }
    }
  }
}
