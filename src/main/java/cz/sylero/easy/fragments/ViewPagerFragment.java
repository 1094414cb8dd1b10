package cz.sylero.easy.fragments;

/**
 * Implemented by pager pages that must react when they become the focused page.
 */
public interface ViewPagerFragment {
    /**
     * Called when the fragment is focused in ViewPager
     */
    public void onFragmentVisible();
}
