/*
 * Rotates an image by a given angle and writes the result as a compressed file at the destination
 * path. The source is either a file path, decoded at full resolution, or a Bitmap passed to the
 * constructor. doInBackground applies a rotation Matrix, replaces the destination file and
 * compresses into it, returning true only when every step succeeds. onPostExecute reports the
 * outcome through the weakly held listener and then recycles a passed-in bitmap. Output is JPEG
 * unless setFormat is called before execute.
 */
package com.renravel.zbi.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class RotateTask extends AsyncTask<Void, Void, Boolean> {
  public static interface RotateListener {
    void onRotateSuccess();
    void onRotateFail();
  }

  private static final String TAG = "ResizeTask";
  private static final int COMPRESSION = 75;

  private WeakReference<RotateListener> ref;

  private String imageDestination;
  private String imageLocation;
  private Bitmap bitmap;
  /**
   * Degrees, as Matrix.postRotate takes them.
   */
  private int angle; 
  private Bitmap.CompressFormat format;

  public RotateTask(String imageLocation, String imageDestination, int angle) {
    super();
    this.imageLocation = imageLocation;
    this.imageDestination = imageDestination;
    this.angle = angle;
    this.format = Bitmap.CompressFormat.JPEG;
  }

  public RotateTask(Bitmap bitmap, String imageDestination, int angle) {
    super();
    this.bitmap = bitmap;
    this.imageDestination = imageDestination;
    this.angle = angle;
    this.format = Bitmap.CompressFormat.JPEG;
  }

  public void setListener(RotateListener l) {
    this.ref = new WeakReference<RotateListener>(l);
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    try {
      /* get a bitmap to work with */
      Bitmap bmp;
      if (this.bitmap == null) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The file was already resized to its final size, so it is decoded whole.
        options.inSampleSize = 1;
        bmp = BitmapFactory.decodeFile(this.imageLocation, options);
      } else {
        bmp = this.bitmap;
    }
      if (bmp == null) {
          Log.d(RotateTask.TAG, "Inbound bitmap was null; unable to resize");
          return false;
      }

      Matrix mat = new Matrix();
      mat.postRotate(this.angle);

      // createBitmap sizes the result to the rotated bounds, so 90 degrees turns an 800x600 bitmap
      // into 600x800, and an angle such as 45 gives a larger bitmap that holds the whole rotated
      // image.
      Bitmap resized = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
          bmp.getHeight(), mat, true);

      File pic = new File(this.imageDestination);
      if (pic.exists()) {
        pic.delete();
        pic = new File(this.imageDestination);
      }

      /* write out our rotated bitmap back to file */
      FileOutputStream out = new FileOutputStream(pic);
      try {
        // A failure here or in the file stream goes to the outer catch and returns false; the
        // finally still closes the file.
        resized.compress(this.format, RotateTask.COMPRESSION, out);
      } finally {
        out.close();
      }
      bmp.recycle();

      return true;
    } catch (final Exception e) {
      Log.d(RotateTask.TAG, "problem rotating!", e);
    }

    return false;
  }

  @Override
  protected void onPostExecute(Boolean status) {
    try {
        if (status) {
            // A missing or collected listener throws and is swallowed, so no callback runs, but
            // the recycle below still happens.
            this.ref.get().onRotateSuccess();
        } else {
            this.ref.get().onRotateFail();
        }
    } catch (final Exception ex) {
    }
    // A constructor-supplied bitmap is recycled after the callbacks, so callers must not reuse it
    // after the task has finished.
    if (this.bitmap != null) {
      this.bitmap.recycle();
    }
  }

    public Bitmap.CompressFormat getFormat() {
        return this.format;
    }

    public void setFormat(Bitmap.CompressFormat mFormat) {
        this.format = mFormat;
    }
}
