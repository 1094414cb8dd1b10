/*
 * Supplies a ViewPager with one ArticleFragment per Article, built on demand from the article's
 * guid and blog flag, while FragmentStatePagerAdapter saves and destroys off-screen fragments. The
 * list can be replaced or appended to, and guids map to positions and back.
 */
package cz.sylero.easy;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cz.sylero.easy.fragments.ArticleFragment;
import cz.sylero.easy.models.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticlesPagerAdapter extends FragmentStatePagerAdapter {

    private List<Article> mData = new ArrayList<Article>();

    public ArticlesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // Any failure, such as an out-of-range position, is logged and yields a null fragment.
        try {
            Article article = mData.get(position);
            f = ArticleFragment.newInstance(article.guid, article.isBlog);
        } catch (Exception e) {
            e.printStackTrace();  
        }
        return f;
    }

    @Override
    public int getCount() {
        int size = 0;
        try {
            // A null list passed to setData is caught here and reported as zero pages.
            size = mData.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public void setData(List<Article> data) {
        mData = data;
    }
    
    public void add(Article article) {
        mData.add(article);
    }

    public int getItemPositionById(int id) {
        // Linear scan that returns the first matching position, or -1 when no article has that
        // guid.
        for (int i = 0; i < mData.size(); i++)
            if (mData.get(i).guid == id) return i;
        return -1;
    }

    public int getItemId(int position) {
        return mData.get(position).guid;
    }
}
