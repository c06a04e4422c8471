/*
 * Callbacks giving absolute scroll positions as scrolling starts, continues and ends.
 */
package com.renravel.zbim.listeners;

public interface OnScrollListener {
    void onScroll(int absX, int absY);
    void onScrollStarting(int absX, int absY);
    void onScrollEnding(int absX, int absY);
}
