package com.renravel.caching;

/**
 * Receives the outcome of MediaCache.asyncTextfileForURL.
 */
public interface TextfileListener {

    /**
     * The file was loaded; text is its content and absolutePath where it is cached on disk.
     */
    public void onTextLoadSuccess(String text, String absolutePath);

    /**
     * Download progress as a fraction from 0 to 1.
     */
    public void onTextLoadProgress(float progress);

    /**
     * The file could not be loaded.
     */
    public void onTextLoadFail();
}
