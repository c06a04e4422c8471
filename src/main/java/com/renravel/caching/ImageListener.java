package com.renravel.caching;

import android.graphics.Bitmap;

/**
 * Receives the outcome of MediaCache.asyncImageForURL. The context is the object the caller
 * passed with the request, handed back unchanged.
 */
public interface ImageListener {

    /**
     * The image was loaded.
     */
    public void onImageLoadSuccess(Object context, Bitmap bmp);

    /**
     * The image could not be loaded or decoded.
     */
    public void onImageLoadFail(Object context);

    /**
     * Download progress as a fraction from 0 to 1.
     */
    public void onImageLoadProgress(Object context, float progress);
}
