/*
 * Callback pair reporting whether an image was displayed or failed.
 */
package com.renravel.corelib.ads.interfaces;

public interface ImageDisplayListener {

    public void onImageDisplay();
    public void onImageFail();

}
