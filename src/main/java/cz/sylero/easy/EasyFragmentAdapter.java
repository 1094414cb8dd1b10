/*
 * Supplies EasyActivity's four pager tabs. getItem builds a new fragment for each position, and
 * any position past 2 gives the scanner. getPageTitle reads the matching string from TITLES, whose
 * length also fixes the tab count. getActiveFragment finds an already attached fragment by the tag
 * FragmentPagerAdapter assigns it, built from the pager's id and the position.
 */
package cz.sylero.easy;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cz.sylero.R;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.fragments.ArticlesFragment;
import cz.sylero.easy.fragments.BlogArticlesFragment;
import cz.sylero.easy.fragments.IssuesFragment;
import cz.sylero.easy.fragments.ScannerFragment;

/**
 * Tabs of EasyActivity: 0 issues, 1 articles, 2 blogs, 3 the QR scanner.
 */
public class EasyFragmentAdapter extends FragmentPagerAdapter {

    /**
     * The order must match the cases in getItem, so adding a tab needs both a title here and a
     * case there.
     */
    private static final int[] TITLES = {R.string.magazine, R.string.articles, R.string.blogs, R.string.scanner};

    private final EasyActivity mActivity;
    private final FragmentManager mFragmentManager;

    public EasyFragmentAdapter(EasyActivity activity, FragmentManager fm) {
        super(fm);
        mActivity = activity;
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new IssuesFragment();
            case 1:
                return new ArticlesFragment();
            case 2:
                return new BlogArticlesFragment();
            default:
                return new ScannerFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to 3.
        return mActivity.getString(TITLES[position]);
    }

    /**
     * The fragment attached at the position, or null when the pager has not created it yet.
     */
    public Fragment getActiveFragment(ViewPager pager, int position) {
        // For example, pager id 42 and position 1 give "android:switcher:42:1", the articles tab.
        // A pager with another id or a tab not yet created gives null.
        return mFragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }
}
