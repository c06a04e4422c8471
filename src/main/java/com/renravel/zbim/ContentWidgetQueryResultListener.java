package com.renravel.zbim;

/**
 *  Interface that should be implemented by the class that requests Content Widgets
 *  in order to receive the results of the Content Widget query.
 */
public interface ContentWidgetQueryResultListener {

    /**
     * Called when Content Widget query has successfully completed.
     *
     * @param contentWidgets The elements returned by the Content Widget query. If there are no elements that match the configuration, the array will be empty.
     */
    void onSuccess(ContentWidget[] contentWidgets);

    /** Called when Content Widget query has failed to complete successfully. */
    void onFailure();
}
