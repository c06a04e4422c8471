/*
 * Reads a whole file into memory and encodes it as a single-line Base64 string on a background
 * thread. doInBackground returns null on any failure. onPostExecute maps null to onEncodeFail and
 * any other result to onEncodeSuccess on the weakly held listener.
 */
package com.renravel.zbi.commands.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ToBase64Task extends AsyncTask<Void, Void, String> {

	public static final String TAG = "UploadTask";
	private File file;
	private WeakReference<ToBase64Task.EncodeListener> ref;

	public void setListener(ToBase64Task.EncodeListener l) {
		ref = new WeakReference<ToBase64Task.EncodeListener>(l);
	}

	public ToBase64Task(File file) {
		super();
		this.file = file;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			final FileInputStream fis = new FileInputStream(this.file);
			// Get the size of the file
			final long length = this.file.length();

			/* Check to see that the file isn't too big for us to deal with */
			if (length > Integer.MAX_VALUE) {
				// File is too large
				fis.close();
				throw new IOException("File is too big");
			}

			// The cast is exact because length was checked against Integer.MAX_VALUE. An empty
			// file gives a zero-length array and encodes to an empty string, which still counts as
			// success.
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			fis.read(bytes);

			fis.close();

			// NO_WRAP keeps the whole output on one line with no line breaks.
			String encodedString = Base64.encodeToString(bytes, Base64.NO_WRAP);
			return encodedString;
		} catch (Exception e) {
			Log.d(UploadTask.TAG, "Problem encoding", e);
			return null;
		}
	}

	protected void onPostExecute(String encodedImage) {
		try {
			if (encodedImage != null) {
				// If no listener was set or it has been collected, this throws; the exception is
				// caught and logged, and no callback runs.
				ref.get().onEncodeSuccess(encodedImage);
			} else {
				ref.get().onEncodeFail();
			}
		} catch (Exception e) {
			Log.d(ToBase64Task.TAG, "Unable to process postExecute");
		}
	}

	public static interface EncodeListener {
		void onEncodeSuccess(String encodedImage);

		void onEncodeFail();
	}
}
