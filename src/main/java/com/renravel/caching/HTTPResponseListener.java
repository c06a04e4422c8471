package com.renravel.caching;

/**
 * Receives the outcome of MediaCache.asyncHTTPRequest.
 */
public interface HTTPResponseListener {

    /**
     * The request succeeded; responseBody is the body of the response to url.
     */
    public void onHTTPLoadSuccess(String responseBody, String url);

    /**
     * The request failed or the server answered with an error status.
     */
    public void onHTTPLoadFail();

    /**
     * Progress as a fraction from 0 to 1.
     */
    public void onHTTPLoadProgress(float progress);
}
