/*
 * Scales an image so its longer side is 800 pixels and writes it as a compressed file, off the UI
 * thread. The source is either a Bitmap passed in or a file path decoded at half size.
 * doInBackground scales the image, replaces any file at the destination, and compresses it with
 * the current format (JPEG unless setFormat changed it) at quality 75. onPostExecute then calls
 * the weakly held ResizeListener and recycles a bitmap that was passed in.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResizeTask extends AsyncTask<Void, Void, Boolean> {
    
    private static final Logger logger = LoggerFactory.getLogger(ResizeTask.class);

    private WeakReference<ResizeListener> ref;

    /**
     * Target length of the longer side. A 1600x1200 image becomes 800x600, and a 400x300 image is
     * scaled up to 800x600.
     */
    private static final int MAX_DIMENSION = 800;
    /**
     * Quality value from 0 to 100 passed to Bitmap.compress. Lossless PNG output ignores it.
     */
    private static final int COMPRESSION = 75;
    
    private String imageLocation;
    private String imageDestination;
    private Bitmap.CompressFormat format;
    private Bitmap bitmap;
    
    public ResizeTask (String imageLocation, String imageDestination) {
        this.imageLocation = imageLocation;
        this.imageDestination = imageDestination;
        this.format = Bitmap.CompressFormat.JPEG;
    }
    
    public ResizeTask (Bitmap bitmap, String imageDestination) {
        this.bitmap = bitmap;
        this.imageDestination = imageDestination;
        this.format = Bitmap.CompressFormat.JPEG;
    }

    public void setListener(ResizeListener listener) {
        ref = new WeakReference<ResizeListener>(listener);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Bitmap bmp = bitmap;

            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding every second pixel halves each side, so a 4000x3000 file loads as
                // 2000x1500 before scaling.
                options.inSampleSize=2;
                bmp = BitmapFactory.decodeFile(imageLocation, options);
            }
            
            if (bmp == null) {
                logger.debug("Inbound bitmap was null; unable to resize");
                return false;
            }

            //figure out which is the larger dimension and base the resize off of that
            Bitmap resized;
            // Portrait images scale by height; square and landscape images take the else branch
            // and scale by width. For 1200x1600 the ratio is 800/1600 = 0.5, giving 600x800. The
            // int cast truncates any fraction.
            if (bmp.getHeight() > bmp.getWidth()) {
                float resizeratio = ((float)MAX_DIMENSION / (float)bmp.getHeight());
                resized = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*resizeratio), MAX_DIMENSION, true);
            } else {
                float resizeratio = ((float)MAX_DIMENSION / (float)bmp.getWidth());
                resized = Bitmap.createScaledBitmap(bmp, MAX_DIMENSION, (int)(bmp.getHeight()*resizeratio), true);
            }

            File pic = new File(imageDestination);
            // An existing file at the destination is deleted first so the new image replaces it.
            if (pic.exists()) {
                pic.delete();
                pic = new File(imageDestination);
            }
            FileOutputStream out = new FileOutputStream(pic);
            try {
                resized.compress(format, COMPRESSION, out);
            } finally {
                out.close();
            }
            bmp.recycle();

            return true;
        } catch (Exception e) {
            logger.debug("problem resizing! Error: {}", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // If the listener was never set or has been collected, ref.get() fails. The exception is
        // ignored so the recycle step below still runs.
        try {
            if (result) {
                ref.get().onResizeSuccess();
            } else {
                ref.get().onResizeFail();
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
    
    public interface ResizeListener {
        public void onResizeSuccess();
        public void onResizeFail();
    }
}
