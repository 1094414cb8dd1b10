package com.handmark.pulltorefresh.extras.viewpager;

/**
 * Stand-in for the PullToRefresh extras' view pager, which is not served. The app only names it
 * as a field type and never creates or calls it.
 */
public class PullToRefreshViewPager {
}
