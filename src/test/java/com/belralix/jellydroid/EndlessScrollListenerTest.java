/*
 * Feeds onScroll with first, visible and total counts and records each page requested. The view is
 * passed as null because the listener never reads it.
 */
package com.belralix.jellydroid;

import static org.junit.Assert.assertEquals;

import com.belralix.jellydroid.ui.EndlessScrollListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private final List<Integer> mPages = new ArrayList<>();
    private final EndlessScrollListener mListener = new EndlessScrollListener() {
        @Override
        public void loadMoreItems(int page) {
            mPages.add(page);
        }
    };

    @Test
    public void asksForTheNextPageOnlyOnceTheListGrew() {
        mListener.onScroll(null, 0, 0, 0);
        mListener.onScroll(null, 0, 5, 12);
        assertEquals(List.of(), mPages);
        // 3 + 5 = 8 reaches 12 - 5 = 7, so page 1 is requested; the next call at the same total of
        // 12 is held back.
        mListener.onScroll(null, 3, 5, 12);
        mListener.onScroll(null, 7, 5, 12);
        assertEquals(List.of(1), mPages);
        // 22 is above the recorded 12, which ends the wait, but 7 + 5 = 12 is below 22 - 5 = 17,
        // so only the scroll to 13 asks for page 2.
        mListener.onScroll(null, 7, 5, 22);
        mListener.onScroll(null, 13, 5, 22);
        assertEquals(List.of(1, 2), mPages);
    }

    @Test
    public void resetStartsOverAtPageOne() {
        mListener.onScroll(null, 3, 5, 12);
        mListener.onScroll(null, 3, 5, 12);
        // The second call at 12 items was held back, so only reset lets page 1 be requested again.
        mListener.reset();
        mListener.onScroll(null, 3, 5, 12);
        assertEquals(List.of(1, 1), mPages);
    }
}
