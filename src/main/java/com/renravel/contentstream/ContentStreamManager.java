package com.renravel.contentstream;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.woven.ContentItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts background fetches for newer content (pull to refresh) and older content (infinite
 * scrolling). It keeps at most one task of each kind and records a metric for each request
 * started.
 */
public class ContentStreamManager {
    private static final String INFINITE_SCROLL_METRIC = "/InfiniteScrolling/";
    private static final String PULL_TO_REFRESH_METRIC = "/PullToRefresh";
    private static final int DEFAULT_MAX_ITEMS_FOR_INFINITE_SCROLLING = 100;

    private String contentStreamSection;
    private String serviceUrl;
    private int maxInfiniteScrollItems;
    private ContentDatabaseManager dbMgr;
    private ContentStreamTask newerTask;
    private ContentStreamTask olderTask;
    private ContentStreamListener listener;
    private Boolean pullToRefreshEnabled;
    private Boolean infiniteScrollingEnabled;
    private int scrollCount;

    public ContentStreamManager(ContentDatabaseManager dbMgr, ContentStreamListener listener) {
        this.dbMgr = dbMgr;
        this.listener = listener;
        scrollCount = 0;
        // Any exception while reading the "ContentStreaming" config leaves serviceUrl and both
        // flags null and sets the item limit to 100. Null flags read as disabled.
        try {
            HashMap<?, ?> searchConfig = ConfigManager.getInstance().hashmapForKey("ContentStreaming");
            serviceUrl = (String) searchConfig.get("ServiceURL");
            pullToRefreshEnabled = (Boolean) searchConfig.get("PullToRefreshEnabled");
            infiniteScrollingEnabled = (Boolean) searchConfig.get("InfiniteScrollingEnabled");
            Integer maxItems = (Integer) searchConfig.get("MaxInfiniteScrollItems");
            // A missing MaxInfiniteScrollItems falls back to 100. A value below 1 turns the limit
            // off in isMaxItems.
            if (maxItems != null) {
                maxInfiniteScrollItems = maxItems;
            } else {
                maxInfiniteScrollItems = DEFAULT_MAX_ITEMS_FOR_INFINITE_SCROLLING;
            }
        } catch (Exception e) {
            Log.e(ContentStreamManager.class.getSimpleName(),
                    "Missing content streaming configuration; please check documentation for details");
            maxInfiniteScrollItems = DEFAULT_MAX_ITEMS_FOR_INFINITE_SCROLLING;
        }
    }

    /**
     * Returns content items from the remote service that are "newer" than the given content item.
     * 
     * @param thanItem
     *            the content item to fetch more recent items than
     * @return a handle to the background task fetching the data
     */
    public ContentStreamTask getNewerContent(ContentItem thanItem) {
        Set<ContentItem> temp = new HashSet<ContentItem>();
        temp.add(thanItem);
        return getNewerContent(temp);
    }

    /**
     * Returns content items from the remote service that are "newer" than the given content items.
     * 
     * @param thanItems
     *            the set of content items to fetch more recent items than
     * @return a handle to the background task fetching the data
     */
    public ContentStreamTask getNewerContent(Set<ContentItem> thanItems) {
        // The earlier task is cancelled first. A cancelled AsyncTask does not run onPostExecute,
        // so only the latest request reaches the listener.
        cancelGetNewerContent();

        ContentStreamQuery query = new ContentStreamQuery();
        // Each item adds its parent id and its own key as a since id. Both go into sets, so
        // duplicates collapse, and if the set sizes differ the query leaves out the since segment.
        for (ContentItem item : thanItems) {
            query.addParentId(item.getParentFk());
            query.addSinceId(item.getPrimaryKey());
        }

        ContentStreamClient client = new ContentStreamClient(serviceUrl);

        newerTask = new ContentStreamTask(client, query, dbMgr, listener, true);
        newerTask.execute();

        // Example metric path: section "News" gives "News/PullToRefresh".
        Metrics.getInstance().recordView(contentStreamSection == null ? PULL_TO_REFRESH_METRIC : contentStreamSection + PULL_TO_REFRESH_METRIC);
        return newerTask;
    }

    /**
     * Sums the stored item counts for each given item's parent and returns true once the sum
     * exceeds maxInfiniteScrollItems. For example, a limit of 100 with counts 60 and 50 returns
     * true on the second item. Items that share a parent are counted once each. A connection is
     * opened and closed for every item.
     */
    private boolean isMaxItems(Set<ContentItem> thanItems) {
        boolean result = false;

        if (maxInfiniteScrollItems >= 1) {
            int itemCount = 0;
            for (ContentItem item : thanItems) {
                int parentId = item.getParentFk();

                dbMgr.openConnection();
                Cursor cur = dbMgr.query("SELECT COUNT(*) AS items FROM content_items WHERE parent_fk = ?", Integer.valueOf(parentId).toString());
                if (cur.moveToFirst()) {
                    itemCount += cur.getInt(0);
                    if (itemCount > maxInfiniteScrollItems) {
                        cur.close();
                        dbMgr.closeConnection();
                        return true;
                    }
                }
                cur.close();
                dbMgr.closeConnection();
            }
        }

        return result;

    }

    /**
     * Returns content items from the remote service that are "older" than the given content item.
     * 
     * @param thanItem
     *            the content item to fetch older items than
     * @return a handle to the background task fetching the data
     */
    public ContentStreamTask getOlderContent(ContentItem thanItem) {
        Set<ContentItem> temp = new HashSet<ContentItem>();
        temp.add(thanItem);
        return getOlderContent(temp);
    }

    /**
     * Returns content items from the remote service that are "older" than the given content items.
     * 
     * @param thanItems
     *            the set of content items to fetch older items than
     * @return a handle to the background task fetching the data
     */
    public ContentStreamTask getOlderContent(Set<ContentItem> thanItems) {
        cancelGetOlderContent();

        // When the limit is reached no request is made, and a set listener gets onFailure(false).
        if (isMaxItems(thanItems)) {
            Log.d("ContentStreamTask", "Max items reached");
            if (listener != null) {
                listener.onFailure(false);
            }
            return null;
        }

        ContentStreamQuery query = new ContentStreamQuery();
        for (ContentItem item : thanItems) {
            query.addParentId(item.getParentFk());
            // The maximum id is the key minus one so the item itself is not fetched again, e.g.
            // key 500 gives 499.
            query.addMaximumId(item.getPrimaryKey() - 1);
        }

        ContentStreamClient client = new ContentStreamClient(serviceUrl);

        olderTask = new ContentStreamTask(client, query, dbMgr, listener, false);
        olderTask.execute();

        // The path carries the running scroll count, e.g. "News/InfiniteScrolling/0", then "/1".
        // The count is never reset and only increases after a task has been started.
        String s = contentStreamSection == null ? INFINITE_SCROLL_METRIC : contentStreamSection + INFINITE_SCROLL_METRIC;
        Metrics.getInstance().recordView(s + String.valueOf(scrollCount));
        ++scrollCount;

        return olderTask;
    }

    /**
     * Cancels the task for fetching newer content.
     * 
     */
    public void cancelGetNewerContent() {
        if (newerTask != null) {
            // cancel(true) may interrupt the background thread. Clearing the reference makes
            // isFetchingNewerContent false at once.
            newerTask.cancel(true);
            newerTask = null;
        }
    }

    /**
     * Cancels the task for fetching older content.
     * 
     */
    public void cancelGetOlderContent() {
        if (olderTask != null) {
            olderTask.cancel(true);
            olderTask = null;
        }
    }

    /**
     * Flags whether the older content task is currently running.
     * 
     * @return true if the task fetching older content is running, otherwise false
     */
    public boolean isFetchingOlderContent() {
        // Only RUNNING counts, so a task that is PENDING or FINISHED reports false.
        return olderTask != null && olderTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Flags whether the newer content task is currently running.
     * 
     * @return true if the task fetching newer content is running, otherwise false
     */
    public boolean isFetchingNewerContent() {
        return newerTask != null && newerTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * 
     * @return if pull to refresh is enabled
     */
    public boolean isPullToRefreshEnabled() {
        return pullToRefreshEnabled == null ? false : pullToRefreshEnabled;
    }

    /**
     * set if pull to refresh is enabled
     */
    public void setPullToRefresh(boolean value) {
        this.pullToRefreshEnabled = value;
    }

    /**
     * 
     * @return if infinite scrolling is enabled
     */
    public boolean isInfiniteScrollingEnabled() {
        return infiniteScrollingEnabled == null ? false : infiniteScrollingEnabled;
    }

    /**
     * set if infinite scrolling is enabled
     */
    public void setInfiniteScrolling(boolean value) {
        this.infiniteScrollingEnabled = value;
    }

    public String getContentStreamSection() {
        return contentStreamSection;
    }

    public int getMaxInfiniteScrollItems() {
        return maxInfiniteScrollItems;
    }
    
    public void setContentStreamSection(String section) {
        this.contentStreamSection = section;
    }
}
