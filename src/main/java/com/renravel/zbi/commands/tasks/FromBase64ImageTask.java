/*
 * Decodes a Base64 string into a Bitmap off the main thread and reports the outcome to a listener
 * held through a WeakReference. doInBackground turns every failure into a null bitmap, and
 * onPostExecute chooses the success or fail callback from that result. setListener must be called
 * before the task finishes, or no callback runs.
 */
package com.renravel.zbi.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.WeakReference;

public class FromBase64ImageTask extends AsyncTask<Void, Void, Bitmap> {

  public static final String TAG = "UploadTask";
  private String encodedImage;
  private WeakReference<FromBase64ImageTask.DecodeListener> ref;

  public void setListener(FromBase64ImageTask.DecodeListener l) {
    this.ref = new WeakReference<FromBase64ImageTask.DecodeListener>(l);
  }

  public FromBase64ImageTask(String encodedImage) {
    super();
    this.encodedImage = encodedImage;
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    try {
      byte[] inputByte;

      // Base64.DEFAULT accepts input that contains line breaks; malformed input or a null string
      // throws into the catch below, which gives null.
      inputByte = Base64.decode(this.encodedImage, Base64.DEFAULT);
      // decodeByteArray returns null rather than throwing when the bytes are not a decodable
      // image, so onPostExecute still reports a failure.
      return BitmapFactory.decodeByteArray(inputByte, 0, inputByte.length);
    } catch (Exception e) {
      Log.d(UploadTask.TAG, "Problem decoding", e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    try {
      if (bitmap != null) {
        // If no listener was set or it has been garbage collected, the NullPointerException from
        // ref or get() is caught and logged, and no callback runs.
        this.ref.get().onDecodeSuccess(bitmap);
      } else {
        this.ref.get().onDecodeFail();
      }
    } catch (Exception e) {
      Log.d(FromBase64ImageTask.TAG, "Unable to process postExecute");
    }
  }

  public static interface DecodeListener {
    void onDecodeSuccess(Bitmap bitmap);

    void onDecodeFail();
  }
}
