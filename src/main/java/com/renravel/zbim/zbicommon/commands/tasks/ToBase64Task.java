/*
 * Reads a whole file into memory and encodes it as a single-line Base64 string on a background
 * thread. It then passes the text to a weakly held EncodeListener, or reports failure. Any
 * exception, such as a missing file, yields null and onEncodeFail.
 */
package com.renravel.zbim.zbicommon.commands.tasks;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToBase64Task extends AsyncTask<Void, Void, String> {

    private static final Logger logger = LoggerFactory.getLogger(ToBase64Task.class);

    private WeakReference<EncodeListener> ref;
    private File file;

    public void setListener(EncodeListener listener) {
        ref = new WeakReference<EncodeListener>(listener);
    }

    /**
     * Creates a Base64 encoded version of a bitmap file
     * @param file	the location of the file
     */
    public ToBase64Task (File file) {
        this.file = file;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            FileInputStream fis = new FileInputStream(this.file);
            long length = this.file.length();
            // The byte array is indexed by int, so files larger than Integer.MAX_VALUE bytes are
            // rejected before the cast below could overflow.
            if (length > Integer.MAX_VALUE) {
                // File is too large
                fis.close();
                throw new IOException("File is too big");
            }
        
            byte[] bytes = new byte[(int)length];
            fis.read(bytes);
            fis.close();
            // NO_WRAP leaves out line breaks, so the result is one unbroken line. For example, 3
            // bytes encode to 4 characters.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.error("Problem encoding. Error: {}", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // If the listener was never set or has been collected, ref.get() fails, and the exception
        // is logged instead of reaching the UI thread.
        try {
            if (result != null) {
                ref.get().onEncodeSuccess(result);
            } else {
                ref.get().onEncodeFail();
            }
        } catch (Exception e) {
            logger.error("Unable to process postExecute");
        }
    }

    public interface EncodeListener {
        public void onEncodeSuccess(String encoded);
        public void onEncodeFail();
    }
}
