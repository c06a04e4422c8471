/*
 * Builds populated ContentWidgets from a content items query and serves one caller at a time.
 * getFragments runs the query at once when the state manager reports Ready. While the DB config or
 * DB is still downloading, it stores the query parameters and registers a local broadcast
 * receiver. The receiver runs the stored query on Ready, or reports failure on MissingDB.
 * onSuccess inflates and populates the widgets on a worker thread, skipping items that fail, and
 * posts the array to the main thread. mContentWidgetQueryResultListener marks the pending request
 * and is cleared just before the caller hears the result.
 */
package com.renravel.zbim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;

import com.renravel.zbim.exceptions.ContentDatabaseFormatException;
import com.renravel.zbim.model.ContentItem;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries content items for a given resource type, tags and content tailoring setting and builds
 * {@link ContentWidget}s from them. If the content DB is still being downloaded, the query is
 * deferred until the DB is ready.
 */
class ContentWidgetManager implements DatabaseQueryResultListener {

    private static final Logger logger = LoggerFactory.getLogger(ContentHubActivity.class);

    private ZBiMInternal mZBiMInternal;
    /**
     * Inflater built from the library's context and used to create each widget from its layout.
     */
    private LayoutInflater mInflator;
    /**
     * Non-null while a request is pending; getFragments refuses new requests until it is cleared.
     */
    private ContentWidgetQueryResultListener mContentWidgetQueryResultListener;

    /**
     * Query parameters held only while a query waits for the DB to become ready; they are reset on
     * MissingDB.
     */
    private String mResourceType;
    private int mMaxCount;
    private String[] mTags;
    private boolean mContentTailoringEnabled;
    /**
     * Set to this manager while a deferred query waits, so the deferred result comes back through
     * onSuccess or onFailure.
     */
    private DatabaseQueryResultListener mDatabaseQueryResultListener;

    /**
     * Ignores intents without the stateSet extra and any state other than Ready or MissingDB. On
     * either of those states it unregisters itself first, so one registration fires the deferred
     * query or its failure at most once.
     */
    private BroadcastReceiver mStateChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().containsKey("com.renravel.zbim.actionExtras.stateSet")) {
                ZBiMState newState = (ZBiMState) intent.getExtras().get("com.renravel.zbim.actionExtras.stateSet");
                if (newState.equals(ZBiMState.Ready)) {
                    LocalBroadcastManager.getInstance(mZBiMInternal.getContext())
                            .unregisterReceiver(this);
                    ContentManager contentManager = mZBiMInternal.getContentManager();
                    // Opens the DB before querying, the same way the immediate path does.
                    contentManager.openDB(mZBiMInternal.getContext());
                    contentManager.getContentItems(mResourceType, mMaxCount, null, null, mTags,
                            mContentTailoringEnabled, mDatabaseQueryResultListener);
                } else if (newState.equals(ZBiMState.MissingDB)) {
                    LocalBroadcastManager.getInstance(mZBiMInternal.getContext())
                            .unregisterReceiver(this);
                    logger.error("Cannot get list of content fragments, because there's no "+
                            "content DB.");
                    mResourceType = null;
                    mMaxCount = 0;
                    mTags = null;
                    mContentTailoringEnabled = false;
                    // The saved listener is this manager, so its onFailure clears the pending
                    // request and notifies the caller.
                    mDatabaseQueryResultListener.onFailure();
                    mDatabaseQueryResultListener = null;
                }
            }
        }
    };

    /**
     * The inflater is created once here from the library's context.
     */
    public ContentWidgetManager(ZBiMInternal zbimInternal) {
        mZBiMInternal = zbimInternal;
        mInflator = LayoutInflater.from(zbimInternal.getContext());
    }

    /**
     * Only one request may be pending; the listener field stays set until its success or failure
     * is dispatched on the main thread. With the DB ready the query runs now; while downloading it is deferred
     * until the state broadcast arrives.
     */
    void getFragments(String resourceType, int maxCount, String[] tags,
                      boolean contentTailoringEnabled,
                      ContentWidgetQueryResultListener contentWidgetQueryResultListener) {
        // Only one request at a time; the listener field doubles as the pending-request marker.
        if (mContentWidgetQueryResultListener != null) {
            throw new UnsupportedOperationException("Requesting new set of content widgets " +
                    "before previous request has completed is not supported.");
        }
        mContentWidgetQueryResultListener = contentWidgetQueryResultListener;

        ContentManager contentManager = mZBiMInternal.getContentManager();
        StateManager stateManager = mZBiMInternal.getStateManager();

        // When the DB is neither ready nor downloading, a configuration refresh starts first, and
        // the checks below read the state again after that call.
        if (!stateManager.hasSet(ZBiMState.DownloadingDBConfig) &&
                !stateManager.hasSet(ZBiMState.DownloadingDB) &&
                !stateManager.hasSet(ZBiMState.Ready)) {
            contentManager.refreshContentDBConfiguration(mZBiMInternal.getContext());
        }

        // DB ready: the query runs now and its result comes straight back to this manager.
        if (stateManager.hasSet(ZBiMState.Ready)) {
            contentManager.openDB(mZBiMInternal.getContext());
            contentManager.getContentItems(resourceType, maxCount, null, null, tags,
                    contentTailoringEnabled, this);
        } else if (stateManager.hasSet(ZBiMState.DownloadingDBConfig) ||
                stateManager.hasSet(ZBiMState.DownloadingDB)) {
            // Still downloading: the receiver waits for the state change, and the parameters are
            // kept so it can replay the query.
            LocalBroadcastManager.getInstance(mZBiMInternal.getContext()).
                    registerReceiver(mStateChangedMessageReceiver,
                            new IntentFilter("com.renravel.zbim.action.stateChanged"));
            mResourceType = resourceType;
            mMaxCount = maxCount;
            mTags = tags;
            mContentTailoringEnabled = contentTailoringEnabled;
            mDatabaseQueryResultListener = this;
        }
    }

    /**
     * Implementation of {@link DatabaseQueryResultListener#onSuccess(Object)}.
     *
     * @param result Array of {@link ContentItem}s returned by the content items query.
     */
    @Override
    public void onSuccess(final Object result) {
        // Inflation and population run on a newly started thread rather than the thread that
        // delivered the query result.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The result is the array of items matched by the content items query.
                ContentItem[] contentItems = (ContentItem[]) result;
                final ArrayList<ContentWidget> contentWidgets = new ArrayList<>();
                for (ContentItem contentItem : contentItems) {
                    // Inflated with a null root, so each widget has no parent and the caller is
                    // free to attach it.
                    ContentWidget contentWidget = (ContentWidget) mInflator.inflate(
                            R.layout.content_widget_default, null, false);
                    try {
                        contentWidget.populateContent(contentItem);
                    } catch (ContentDatabaseFormatException e) {
                        logger.warn("Failed populating fragment's content for content item. " +
                                "Skipping: " + contentItem);
                        // A failed item is left out, so the array returned may be shorter than the
                        // query result, or empty.
                        continue;
                    }
                    contentWidgets.add(contentWidget);
                }

        /* Call user success handler from the main thread. */
                final ContentWidgetQueryResultListener contentWidgetQueryResultListener =
                        mContentWidgetQueryResultListener;
                // Posting to the main looper delivers the success callback on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared here on the main thread before the handler runs, so the handler
                        // may make a new request.
                        mContentWidgetQueryResultListener = null;
                        // toArray with a correctly sized array fills that array and returns it, so
                        // the caller gets a ContentWidget array.
                        ContentWidget[] returnValue = new ContentWidget[contentWidgets.size()];
                        contentWidgetQueryResultListener.onSuccess(contentWidgets.toArray(returnValue));
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /** Implementation of {@link DatabaseQueryResultListener#onFailure()}. */
    @Override
    public void onFailure() {
        // Unlike onSuccess, this notifies the caller on whatever thread reported the failure.
        logger.error("Failed getting list of content items for content fragments query.");
        // Cleared before notifying, so the handler may make a new request.
        final ContentWidgetQueryResultListener contentWidgetQueryResultListener =
                mContentWidgetQueryResultListener;
        mContentWidgetQueryResultListener = null;
        contentWidgetQueryResultListener.onFailure();
    }
}
