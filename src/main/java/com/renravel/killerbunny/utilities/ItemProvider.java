package com.renravel.killerbunny.utilities;

import com.renravel.killerbunny.data.DetailItem;

public interface ItemProvider {
    /**
     * Get a detailed item by originID.
     * 
     * @param originId
     *            - unique id for item to retrieve
     * @return DetailItem if available or null
     */
    public DetailItem getDetailItem(String originId);

    /**
     * Get a detailed item by position in list.
     * 
     * @param position
     *            - location of detailed item in list
     * @return DetailItem if available or null
     */
    public DetailItem getDetailItem(int position);
}
