/*
 * Drives paging from scroll callbacks. onScroll asks for page mPage once the last visible item
 * comes within THRESHOLD of the end. It then blocks further requests until totalItemCount grows
 * past the count recorded at request time. reset restores the starting state for a new list.
 */
package com.belralix.jellydroid.ui;

import android.widget.AbsListView;

/**
 * Asks for the next page (1, 2, ...) when the list is scrolled near its end, then waits until
 * the list has grown before asking again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int THRESHOLD = 5;

    private int mPage = 1;
    private int mRequestedTotal;
    private boolean mWaiting;

    public abstract void loadMoreItems(int page);

    /**
     * Starts over from page 1, with no wait for a previous page.
     */
    public void reset() {
        mPage = 1;
        mRequestedTotal = 0;
        mWaiting = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A total above the recorded one means the requested page arrived. A list that never grows
        // stays waiting until reset.
        if (mWaiting && totalItemCount > mRequestedTotal) {
            mWaiting = false;
        }
        if (!mWaiting && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount - THRESHOLD) {
            mWaiting = true;
            mRequestedTotal = totalItemCount;
            loadMoreItems(mPage++);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
