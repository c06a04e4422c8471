/*
 * Decodes a Base64 string into a Bitmap on a background thread and reports the outcome to a weakly
 * held DecodeListener on the UI thread. The caller passes the encoded text to the constructor,
 * calls setListener before execute, and then gets either onDecodeSuccess with the bitmap or
 * onDecodeFail.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FromBase64ImageTask extends AsyncTask<Void, Void, Bitmap> {

    private static final Logger logger = LoggerFactory.getLogger(FromBase64ImageTask.class);

    /**
     * Held weakly so a pending task does not keep the listener alive. If the listener was never
     * set or has since been collected, the call in onPostExecute throws, and that exception is
     * caught and logged there.
     */
    private WeakReference<DecodeListener> ref;
    
    /**
     * Gets an async task to convert the image represented as a Base64 encoded string
     * to an actual loaded bitmap
     * @param encodedFile the encoded form of the bitmap
     */
    public FromBase64ImageTask (String encodedFile) {
        this.encodedImage = encodedFile;
    }
    
    private String encodedImage;

    public void setListener(DecodeListener listener) {
        ref = new WeakReference<DecodeListener>(listener);
    }
    
    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            byte[] decodedImage = Base64.decode(encodedImage, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a known image format.
            // onPostExecute reports that null as a failure, the same as an exception here.
            return BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        } catch (Exception e) {
            logger.debug("Problem decoding: {}", e);
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            if (result != null) {
                ref.get().onDecodeSuccess(result);
            } else {
                ref.get().onDecodeFail();
            }
        } catch (Exception e) {
            logger.debug("Unable to process postExecute");
        }
    }

    public interface DecodeListener {
        public void onDecodeSuccess(Bitmap decoded);
        public void onDecodeFail();
    }
}
