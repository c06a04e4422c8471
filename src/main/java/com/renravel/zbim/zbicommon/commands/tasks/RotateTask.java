/*
 * Rotates an image by a given angle in degrees and writes the result as a compressed file on a
 * background thread. The source is either a Bitmap or a file path decoded at half size. The task
 * replaces any existing file at the destination and compresses with the chosen format (JPEG unless
 * setFormat changed it) at quality 75. It then reports success or failure to a weakly held
 * RotateListener and recycles a passed-in bitmap afterwards.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotateTask extends AsyncTask<Void, Void, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(RotateTask.class);

    private WeakReference<RotateListener> ref;

    private static final int COMPRESSION = 75;

    private String imageLocation;
    private String imageDestination;
    /**
     * Rotation in degrees, applied through Matrix.postRotate.
     */
    private int angle;
    private Bitmap.CompressFormat format;
    private Bitmap bitmap;

    public RotateTask (String imageLocation, String imageDestination, int angle) {
        this.imageLocation = imageLocation;
        this.imageDestination = imageDestination;
        this.angle = angle;
        this.format = Bitmap.CompressFormat.JPEG;
    }

    public RotateTask (Bitmap bitmap, String imageDestination, int angle) {
        this.bitmap = bitmap;
        this.imageDestination = imageDestination;
        this.angle = angle;
        this.format = Bitmap.CompressFormat.JPEG;
    }

    public void setListener(RotateListener listener) {
        ref = new WeakReference<RotateListener>(listener);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Bitmap bmp = bitmap;

            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding every second pixel halves each side, so a 4000x3000 file loads as
                // 2000x1500 before rotating.
                options.inSampleSize=2;
                bmp = BitmapFactory.decodeFile(imageLocation, options);
            }

            if (bmp == null) {
                logger.debug("Inbound bitmap was null; unable to resize");
                return false;
            }

            Matrix mat = new Matrix();
            mat.postRotate(angle);
            // createBitmap sizes the output to the rotated bounds, so a 90-degree turn of an
            // 800x600 bitmap yields 600x800. Filtering smooths pixels at angles that are not
            // multiples of 90.
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

            File pic = new File(imageDestination);
            // An existing destination file is removed first so the rotated image replaces it.
            if (pic.exists()) {
                pic.delete();
                pic = new File(imageDestination);
            }
            FileOutputStream out = new FileOutputStream(pic);
            try {
                rotated.compress(format, COMPRESSION, out);
            } finally {
                out.close();
            }
            bmp.recycle();

            return true;
        } catch (Exception e) {
            logger.error("problem rotating! Error: {}", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // If the listener was never set or has been collected, ref.get() fails. The exception is
        // ignored so a passed-in bitmap is still recycled below.
        try {
            if (result) {
                ref.get().onRotateSuccess();
            } else {
                ref.get().onRotateFail();
            }
        } catch (Exception e) {
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    /**
     * Must be called before execute to affect the written file.
     */
    public void setFormat (Bitmap.CompressFormat format) {
        this.format = format;
    }

    public interface RotateListener {
        public void onRotateSuccess();
        public void onRotateFail();
    }
}
