package com.renravel.contentstream;

import com.renravel.woven.ContentItem;

import java.util.List;

/**
 * The Listener interface for receiving callbacks from a {@link ContentStreamTask} run in response to a request to fetch more
 * {@link ContentItem content items}.
 * <P/>
 * <P/>
 * A class which implements this interface can be registered as listener to receive callbacks from {@link ContentStreamManager}.
 * 
 */
public interface ContentStreamListener {

    /**
     * Notifies the listener the fetch has successfully completed.
     * 
     * @param items
     *            List of new {@link ContentItem content items} retrieved
     * @param newer
     *            true if the items are considered to be "newer" than any existing records in the database, otherwise false
     */
    public void onSuccess(List<ContentItem> items, boolean newer);

    /**
     * Notifies the listener the fetch failed.
     * 
     * @param newer
     *            true if this would have attempted to fetch records considered to be "newer" than any existing records in the
     *            database, otherwise false
     */
    public void onFailure(boolean newer);

}
