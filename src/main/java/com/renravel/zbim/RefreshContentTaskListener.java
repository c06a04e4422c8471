/*
 * Callbacks that RefreshContentTask fires from onPostExecute to report which database to use, or
 * failure.
 */
package com.renravel.zbim;

interface RefreshContentTaskListener {

    void onSuccessNewDBDownloaded(String dbFullPath, String checkSum);

    void onSuccessDBUpToDate(String dbFullPath, String checkSum);

    void onSuccessDBSwapPending(String dbFullPath, String checkSum);

    void onFailureRefreshingContent(String message);
}
