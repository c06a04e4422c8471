package com.renravel.corelib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for the application's cache directory.
 */
public class CacheDirUtility {

	private static final String TAG = "CacheDirUtility";

	/**
	 * Removes the cache directory when it is a symbolic link (e.g. left pointing to external
	 * storage by an older install), so that Context.getCacheDir() creates a real directory
	 * inside the app's data directory again. A real directory is left alone.
	 */
	public static void removeSymLinkedCacheDir(Context context) {
		File cacheDir = new File(context.getApplicationInfo().dataDir, "cache");
		try {
			File canonical = new File(cacheDir.getParentFile().getCanonicalFile(), cacheDir.getName());
			if (!canonical.getCanonicalFile().equals(canonical.getAbsoluteFile())) {
				// deleting a symlink removes the link only, not what it points to
				if (cacheDir.delete()) {
					Log.d(TAG, "Removed symlinked cache dir " + cacheDir.getAbsolutePath());
				} else {
					Log.w(TAG, "Could not remove symlinked cache dir " + cacheDir.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not check cache dir " + cacheDir.getAbsolutePath(), e);
		}
	}
}
