/*
 * Scales an image so that its longer side is 800 pixels and writes it as a compressed file at the
 * destination path. The source is either a file path, decoded at half resolution, or a Bitmap
 * passed to the constructor. doInBackground scales the image, replaces any existing destination
 * file and compresses into it, returning true only when all of that succeeds. onPostExecute
 * reports the outcome through the weakly held listener and then recycles a passed-in bitmap.
 * Output is JPEG unless setFormat is called before execute.
 */
package com.renravel.zbi.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ResizeTask extends AsyncTask<Void, Void, Boolean> {
  public static interface ResizeListener {
    void onResizeSuccess();
    void onResizeFail();
  }

  private static final String TAG = "ResizeTask";
  /**
   * Quality argument for Bitmap.compress on its 0 to 100 scale; PNG output ignores it.
   */
  private static final int COMPRESSION = 75;
  private static final int MAX_DIMENSION = 800;

  private WeakReference<ResizeListener> ref;

  private String imageDestination;
  private String imageLocation;
  private Bitmap bitmap;
  private Bitmap.CompressFormat format;

  public ResizeTask(String imageLocation, String imageDestination) {
    super();
    this.imageLocation = imageLocation;
    this.imageDestination = imageDestination;
    this.format = Bitmap.CompressFormat.JPEG;
  }

  public ResizeTask(Bitmap bitmap, String imageDestination) {
    super();
    this.bitmap = bitmap;
    this.imageDestination = imageDestination;
    this.format = Bitmap.CompressFormat.JPEG;
  }

  public void setListener(ResizeListener l) {
    this.ref = new WeakReference<ResizeListener>(l);
  }
  @Override
  protected Boolean doInBackground(Void... arg0) {
    try {
      /* get a bitmap to work with */
      Bitmap bmp;
      if (this.bitmap == null) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each dimension while decoding, so a 3000x4000 file arrives as
        // 1500x2000 before scaling.
        options.inSampleSize = 2;
        bmp = BitmapFactory.decodeFile(this.imageLocation, options);
      } else {
        bmp = this.bitmap;
    }
      // decodeFile returns null for a missing or undecodable file, which is reported as a failure
      // without throwing.
      if (bmp == null) {
          Log.d(ResizeTask.TAG, "Inbound bitmap was null; unable to resize");
          return false;
      }

      Bitmap resized;
      
      // The longer side is fixed at MAX_DIMENSION and the other side keeps the aspect ratio. For
      // 1500x2000 the ratio is 800/2000 = 0.4, which gives 600x800. A square image takes the else
      // branch, and an image smaller than 800 is scaled up.
      if (bmp.getHeight() > bmp.getWidth()) {
        float resizeratio = (float) ResizeTask.MAX_DIMENSION / bmp.getHeight();
        resized = Bitmap.createScaledBitmap(bmp,
          (int) (bmp.getWidth() * resizeratio), ResizeTask.MAX_DIMENSION, true);
      } else {
        float resizeratio = (float) ResizeTask.MAX_DIMENSION / bmp.getWidth();
        resized = Bitmap.createScaledBitmap(bmp, ResizeTask.MAX_DIMENSION, 
          (int) (bmp.getHeight() * resizeratio), true);
      }
      
      File pic = new File(this.imageDestination);
      if (pic.exists()) {
        pic.delete();
        pic = new File(this.imageDestination);
      }

      /* write out our resized bitmap back to file */
      final FileOutputStream out = new FileOutputStream(pic);
      try {
        resized.compress(this.format, ResizeTask.COMPRESSION, out);
      } finally {
        // Closing in finally releases the file even if compress throws; that exception then
        // reaches the outer catch, and the task returns false.
        out.close();
      }
      
      bmp.recycle();
      
      return true;
    } catch (final Exception e) {
      Log.d(ResizeTask.TAG, "problem resizing!", e);
    }

    return false;
  }

  @Override
  protected void onPostExecute(Boolean status) {
    try {
        if (status) {
            // A missing or collected listener throws here and the exception is swallowed, but the
            // recycle below still runs.
            this.ref.get().onResizeSuccess();
        } else {
            this.ref.get().onResizeFail();
        }
    } catch (final Exception ex) {
    }
    // A bitmap given to the constructor is recycled after the callbacks, so the caller must not
    // use it once the task has finished.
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
