/*
 * Saves a picture to the public Pictures folder and asks the media scanner to index the new file.
 * The bytes come either from an HTTP GET of a URI or from a Base64 string, depending on which
 * constructor was used. Both paths go through makePictureFile, storePicture and writeToDisk, and a
 * null file, a null stream or any exception becomes false. onPostExecute then calls onSuccess or
 * onFailure on the listener, if one was given. storePicture reaches the scanner through the ZBi
 * singleton's WebView context, so that must be available while the task runs.
 */
package com.renravel.zbi.commands.tasks;

import android.annotation.SuppressLint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renravel.zbi.ZBi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StorePictureTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = StorePictureTask.class.getSimpleName();
	/**
	 * Every stored file gets this extension, whatever format the downloaded or decoded bytes are
	 * in.
	 */
	protected static final String FILE_EXTENSION = ".jpg";

	private StorePictureTaskListener listener;
	private URI uri;
	private String base64Image;

	public interface StorePictureTaskListener {
		void onSuccess();
		void onFailure();
	}

	public StorePictureTask(final StorePictureTaskListener listener, final URI uri) {
		this.listener = listener;
		this.uri = uri;
	}

	public StorePictureTask(final StorePictureTaskListener listener, final String base64Image) {
		this.listener = listener;
		this.base64Image = base64Image;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (this.uri != null) {
			Log.d(TAG, "About to fetch and store: " + uri.toString());
			// fetchUrl returns null for a non-200 status or any failure; writeToDisk then throws
			// on the null stream, which is caught below and reported as false.
			final InputStream is = fetchUrl(uri.toString(), null);
			try {
				final String location = storePicture(is, makePictureFile(FILE_EXTENSION));
				if (location == null) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		} else if (this.base64Image != null) {
			Log.d(TAG, "About to convert base64 and store: " + base64Image);

			try {
				// Malformed Base64 throws IllegalArgumentException, which is caught below as a
				// failure; no stack trace is printed on this path.
				final byte[] decodedImage = Base64.decode(base64Image, Base64.DEFAULT);
				final ByteArrayInputStream bais = new ByteArrayInputStream(decodedImage);
				final String location = storePicture(bais, makePictureFile(FILE_EXTENSION));
				if (location == null) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

			return true;
		}
		
		Log.w(TAG, "Nothing specified to store!");
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (this.listener != null) {
			if (result) {
				this.listener.onSuccess();
			} else {
				this.listener.onFailure();
			}
		}
	}

	/**
	 * Returns the open response body, and writeToDisk later closes it. A status other than 200, or
	 * any exception, yields null.
	 */
	protected InputStream fetchUrl(String fromUrl, String userAgent) {

		try {

			// Create a new HttpClient and GET request
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpGet request = new HttpGet(fromUrl);

			if (userAgent != null) {
				request.setHeader("User-Agent", userAgent);
			}

			// Execute HTTP Get Request
			final HttpResponse response = httpclient.execute(request);

			final StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity().getContent();
			}

		} catch (Exception e) {
		}

		return null;
	}

	@SuppressLint("SdCardPath")
	private File makePictureFile(final String extension) {
		// The file name is built from this timestamp, so for now = 1000 it is picture-1000.jpg.
		final long now = System.currentTimeMillis();
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();

		// If the public Pictures directory can't be created, a fixed path is tried; when neither
		// exists the method returns null, which storePicture turns into a null location.
		if (!folder.exists()) {
			folder = new File("/sdcard/Pictures");
			folder.mkdirs();
		}

		if (!folder.exists()) {
			return null;
		} else {
			return new File(folder, "picture-" + now + extension);
		}
	}

	private String storePicture(final InputStream is, final File outputFile)
			throws IllegalStateException, IOException {
		String fileLocation = null;

		if (outputFile != null) {
			fileLocation = writeToDisk(is, outputFile);
			// Scanning starts only after writeToDisk has returned, so the scanner sees the
			// complete file; an exception from writeToDisk skips the scan.
			MediaScannerConnection.scanFile(ZBi.getInstance().getWebView().getContext(), new String[]{outputFile.toString()}, null,
		            new MediaScannerConnection.OnScanCompletedListener() {
		                public void onScanCompleted(final String path, final Uri uri) {
		                	Log.d(TAG, "Scan complete");
		                }
		    });
			Log.d(TAG, "File location: " + fileLocation);
		} else {
			Log.d(TAG, "File location: file null");
		}

		return fileLocation;
	}

	private String writeToDisk(final InputStream in, final File writeFile)
			throws IllegalStateException, IOException {

		final byte buff[] = new byte[1024];

		// A null stream, as from a failed fetchUrl, becomes an IOException so that the caller
		// reports failure.
		if (in == null)
			throw new IOException("NULL input stream in writeToDisk");

		final FileOutputStream out = new FileOutputStream(writeFile);

		try {
			while (true) {
				final int numread = in.read(buff);
				// read returns -1 at end of stream and never 0 for this non-empty buffer, so the
				// loop stops only at the end.
				if (numread <= 0)
					break;
				out.write(buff, 0, numread);
			}
			out.flush();
		} finally {
			// The nested finally closes the output file even if closing the input throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}

		return writeFile.getAbsolutePath();
	}
}
