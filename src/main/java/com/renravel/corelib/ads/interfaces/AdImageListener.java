/*
 * Callback for an image load: a decoded bitmap or a failure.
 */
package com.renravel.corelib.ads.interfaces;

import android.graphics.Bitmap;

public interface AdImageListener {
	void onImageLoadSuccess(Bitmap bmp);
	void onImageLoadFail();
}
