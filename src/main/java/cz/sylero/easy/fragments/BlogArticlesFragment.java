/*
 * Shows blog articles with the parent's list, grid, refresh and paging behaviour. Its loader
 * filters on isBlog true, and getIsBlog reports true, so paging URLs and opened articles use the
 * blog flag.
 */
package cz.sylero.easy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.sylero.easy.db.DbLoader;
import cz.sylero.easy.models.Article;

import java.util.HashMap;

public class BlogArticlesFragment extends ArticlesFragment {
	/**
	 * Hides the parent's field; the parent reads the flag only through getIsBlog, which is
	 * overridden below.
	 */
	protected boolean mIsBlog = true;
	
	@Override
	public boolean getIsBlog() {
		return mIsBlog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public DbLoader<Article> onCreateLoader(int id, Bundle args) {
		
		if (!mInvalidate) {
			mProgressBar.setVisibility(View.VISIBLE);

			if (mListView != null)
				mListView.setVisibility(View.GONE);
			
			if (mGridView != null)
				mGridView.setVisibility(View.GONE);
		}
			
		HashMap<String, Object> where = new HashMap<String, Object>();
		where.put("isBlog", true);
		
		return new DbLoader<Article>(getActivity(), Article.class, where, "releaseDate", false);
	}
	
}
