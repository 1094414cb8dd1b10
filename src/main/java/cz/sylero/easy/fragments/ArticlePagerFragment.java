/*
 * Shows the articles of one kind, blog or not, in a ViewPager. A DbLoader reads them from the
 * local database newest first, and the pager then opens the requested article. When the user pages
 * near the end, the next server page of older articles is fetched. onCompleteBackground stores new
 * rows in the database, and onComplete appends the ones not yet shown to the adapter. mLoading
 * stops a second fetch from starting while one is running, and an outside listener learns the
 * article id of each selected page.
 */
package cz.sylero.easy.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;
import com.belralix.jellydroid.net.SimpleJsonResponseListener;

import cz.sylero.R;
import cz.sylero.easy.ArticlesPagerAdapter;
import cz.sylero.easy.Invalidable;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.db.DbLoader;
import cz.sylero.easy.models.Article;
import cz.sylero.easy.sync.EasySyncHelper;
import cz.sylero.easy.sync.EasyUrlHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ArticlePagerFragment extends RoboFragment 
	implements LoaderManager.LoaderCallbacks<List<Article>>, Invalidable {
	
	@InjectView(R.id.viewPager_articles) ViewPager mPager;
	@InjectView(R.id.progress) ProgressBar mProgress;
	ArticlesPagerAdapter mAdapter;
	DatabaseHelper mDbHelper;
	ImageLoader mImageLoader = ImageLoader.getInstance();
	
	private int mArticleId;
	private boolean mIsBlog;
	
	private ApiHelper mApiHelper;
	private boolean mLoading;
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setRetainInstance(true);
		setHasOptionsMenu(true);
		
		mArticleId = getArguments().getInt("articleId");
		mIsBlog = getArguments().getBoolean("isBlog");
		//mArticleId must be set to fragment (otherwise reconnection after configuration change will be impossible)
		
		mDbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		mApiHelper = new ApiHelper(getActivity());
		
		// Created in onCreate so the retained fragment keeps the adapter and its data;
		// onViewCreated attaches it to each newly inflated pager.
		mAdapter = new ArticlesPagerAdapter(getFragmentManager());
		
		// Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
		// 1. calls onCreateLoader, 2. calls onLoadFinished
        // Loader id 0 with no args. The filter comes from mIsBlog in onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
	}
	
	public static ArticlePagerFragment newInstance(int articleId, boolean isBlog) {
		ArticlePagerFragment f = new ArticlePagerFragment();
		
		Bundle args = new Bundle();
		args.putInt("articleId", articleId);
		args.putBoolean("isBlog", isBlog);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_article_pager, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mPager.setAdapter(mAdapter);
	}
	
	@Override
	public Loader<List<Article>> onCreateLoader(int id, Bundle args) {
		// One equality condition, isBlog = mIsBlog, ordered by releaseDate with asc false, so the
		// newest article is first.
		HashMap<String, Object> where = new HashMap<String, Object>();
        where.put("isBlog", mIsBlog);
        return new DbLoader<Article>(getActivity(), Article.class, where, "releaseDate", false);
	}

	@Override
	public void onLoadFinished(Loader<List<Article>> loader, List<Article> data) {
		mAdapter.setData(data);
		mAdapter.notifyDataSetChanged();
		
		mProgress.setVisibility(View.GONE);
		mPager.setVisibility(View.VISIBLE);
		
		int currentItemPosition = mAdapter.getItemPositionById(mArticleId);
		mPager.setCurrentItem(currentItemPosition);
		
		// A new listener replaces the previous one on every finished load, so only one reacts to
		// page changes.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// callback for menu update
				if (mOnPageChangeListener != null) {
					// The outside listener gets the article id of the page, not its position.
					int articleId = mAdapter.getItemId(position);
					mOnPageChangeListener.onPageSelected(articleId);
				}
				
				/*
				 * Load more items when page is near the end
				 */
				if (position >= mAdapter.getCount() - 2 && mLoading == false) {
					// With 10 articles loaded, selecting position 8 or 9 starts a fetch; mLoading
					// stays true until the response is handled.
					mLoading = true;
					loadOlderItems();
				}
			}
			
		});
	}
	
	private void loadOlderItems() {
		// Pages are taken as 10 items each: 20 items requests page 2, while 23 means the last page
		// was short, so nothing is fetched and the flag is cleared.
		int count = mAdapter.getCount();
		// only load the next page when the current pages are complete
		if (count % 10 == 0) {

			final int page = count / 10;
			String url = EasyUrlHelper.getArticlesUrl(page, mIsBlog);
			mApiHelper.fetchJson(url, new SimpleJsonResponseListener() {

				@Override
				public void onCompleteBackground(JSONObject response, AjaxStatus status) {
					
					try {
						
						if (status.getCode() == AjaxStatus.SUCCESS) {
							List<Article> articles = EasySyncHelper.createArticlesListFromJson(response, page, mIsBlog);
							
							Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();
							for (Article article : articles) {
								// Rows already stored are left unchanged rather than overwritten.
								articleDao.createIfNotExists(article);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared after failures too, so a later page change near the end can retry.
					mLoading = false;
				}
				
				@Override
	            public void onComplete(JSONObject response, AjaxStatus status) {
					if (status.getCode() == AjaxStatus.SUCCESS) {
						// The response is parsed a second time here; the adapter gets its own
						// objects, separate from those saved in onCompleteBackground.
						List<Article> articles = EasySyncHelper.createArticlesListFromJson(response, page, mIsBlog);
						for (Article article : articles) {
							// Skips articles already paged in, as the database does.
							if (mAdapter.getItemPositionById(article.guid) == -1)
								mAdapter.add(article);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			mLoading = false;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Article>> loader) {
	}
	
	@Override
	public void invalidate() {
		// just set new adapter and update item to achieve correct layout
		int currentItem = mPager.getCurrentItem();
		// Setting the same adapter again rebuilds the pages, so the current index is read first
		// and restored afterwards.
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(currentItem);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		mOnPageChangeListener = l;
	}

}
