package com.renravel.contentstream;

import android.os.AsyncTask;
import android.util.Log;

import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.woven.ContentItem;

import java.util.List;

/**
 * An {@link AsyncTask} subclass that fetches content items from the content streaming service and stores them to the
 * given {@link ContentDatabaseManager}.
 * 
 */
public class ContentStreamTask extends AsyncTask<Void, Void, List<ContentItem>> {

    private static final String TAG = "ContentStreamTask";

    private ContentStreamClient client;
    private ContentStreamQuery query;
    private ContentDatabaseManager dbMgr;
    private ContentStreamListener listener;
    private boolean newer;

    /**
     * Creates a {@link ContentStreamTask}.
     * 
     * @param client
     *            the {@link ContentStreamClient} to use to retrieve items
     * @param query
     *            the {@link ContentStreamQuery} specifying which ids to use for the query
     * @param dbMgr
     *            the {@link ContentDatabaseManager} to store new items to
     * @param listener
     *            an optional listener to receive notifications of success or failure for the fetching task
     * @param newer
     *            true if the items are considered to be "newer" than any existing records in the database, otherwise false
     */
    public ContentStreamTask(ContentStreamClient client, ContentStreamQuery query, ContentDatabaseManager dbMgr, ContentStreamListener listener,
            boolean newer) {
        this.client = client;
        this.query = query;
        this.dbMgr = dbMgr;
        this.listener = listener;
        this.newer = newer;
    }

    /**
     * Runs on a background thread. A null from fetch is passed on unchanged so that onPostExecute
     * reports failure.
     */
    @Override
    protected List<ContentItem> doInBackground(Void... arg0) {
        List<ContentItem> items = client.fetch(query);
        addToLocalContentDB(items);
        return items;
    }

    @Override
    protected void onPostExecute(List<ContentItem> result) {
        // Runs on the UI thread and is skipped if the task was cancelled. An empty list counts as
        // success.
        if (listener != null) {
            if (result == null) {
                listener.onFailure(newer);
            } else {
                listener.onSuccess(result, newer);
            }
        }
    }

    /**
     * Insert errors are logged and swallowed, so the listener still gets onSuccess with the
     * fetched items even when storing them failed.
     */
    protected void addToLocalContentDB(List<ContentItem> items) {
        if (items != null) {
            try {
                ContentItemDAO.getInstance().insertItems(items, dbMgr);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

}
