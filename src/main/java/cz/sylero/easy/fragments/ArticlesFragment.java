/*
 * Shows non-blog articles from the local database in a pull-to-refresh list or grid, whichever
 * views the layout provides, and pages more articles in from the server as the user scrolls. A
 * LoaderManager loader feeds onLoadFinished, which refills the shared ArticlesAdapter. Pulling to
 * refresh runs a full sync, and its callbacks update the last-updated label, reset paging and ask
 * the host EasyActivity to invalidate its screens. Each scrolled page is written to the database
 * in one callback and appended to the adapter in another, so a later reload still includes it.
 * Tapping an item opens ArticleActivity with the item id and the blog flag.
 */
package cz.sylero.easy.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;
import com.belralix.jellydroid.net.SimpleJsonResponseListener;
import com.belralix.jellydroid.ui.EndlessScrollListener;

import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.activities.ArticleActivity;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.db.DbLoader;
import cz.sylero.easy.models.Article;
import cz.sylero.easy.sync.EasySyncHelper;
import cz.sylero.easy.sync.EasyUrlHelper;
import cz.sylero.easy.views.HighlightTextView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;

public class ArticlesFragment extends RoboFragment implements
				LoaderManager.LoaderCallbacks<List<Article>> {
	
	ImageLoader mImageLoader = ImageLoader.getInstance();
	ArticlesAdapter mAdapter;
	/**
	 * Three image option sets: mImageOptions and mCircleImageOptions come from Config, and
	 * mSimpleImageOptions is built in onCreate; the featured view and getItemView choose among
	 * them.
	 */
	DisplayImageOptions mImageOptions;
	DisplayImageOptions mSimpleImageOptions;
	DisplayImageOptions mCircleImageOptions;
	
	private ApiHelper mApiHelper;
	private Config mConfig;
    private DatabaseHelper mDbHelper;
    private Typeface mTypeFace;
    private Typeface mTypeFaceMedium;
    private View mFooterView;
    
    /**
     * Set by invalidate so that the next onCreateLoader keeps the current items visible instead of
     * switching to the progress bar; cleared again in onLoadFinished.
     */
    protected boolean mInvalidate;
    /**
     * In this class the flag is read only through getIsBlog, so a subclass can change the reported
     * value by overriding that method.
     */
    protected boolean mIsBlog;
    
    protected PullToRefreshViewPager mViewPager;
    protected PullToRefreshListView mListView;
    protected PullToRefreshGridView mGridView;
    
    protected ProgressBar mProgressBar;
    
    /**
     * Decides the paging URL, how paged JSON is parsed and the flag sent to ArticleActivity; the
     * database loader uses its own fixed filter instead.
     */
    public boolean getIsBlog() {
    	return mIsBlog;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApiHelper = new ApiHelper(getActivity());
		mConfig = new Config(getActivity());
		// Supplies the article DAO that the paging callback uses to store fetched articles.
		mDbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		mImageOptions = Config.getImageOptions();
		
		// Used for featured images and most list images: cached in memory and on disk, the view is
		// cleared before each load, a placeholder thumbnail is shown for an empty URL, and bitmaps
		// use RGB_565 at two bytes per pixel.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .cacheOnDisc()
            .resetViewBeforeLoading()
            .displayer(DefaultConfigurationFactory.createBitmapDisplayer())
            .showImageForEmptyUri(R.drawable.article_thumbnail)
            .bitmapConfig(Bitmap.Config.RGB_565);
		
		mSimpleImageOptions = builder.build();
		mCircleImageOptions = Config.getCircleImageOptions();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null if inflation throws, and the fragment then has no view.
		View rootView = null;
		
		try {
			rootView = inflater.inflate(R.layout.fragment_articles, container, false);
		} catch (Exception e) {
			e.printStackTrace();
			e.getCause().printStackTrace();
		}
		
		return rootView;
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only loader; invalidate restarts this same id.
		getLoaderManager().initLoader(0, null, this);	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView = (PullToRefreshListView) view.findViewById(R.id.listView_articles);
		mGridView = (PullToRefreshGridView) view.findViewById(R.id.gridView_articles);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		// One adapter serves whichever of the two views the layout contains, and either view may
		// be absent.
		mAdapter = new ArticlesAdapter(getActivity());
		
		if (mListView != null)
			initListView();
		
		if (mGridView != null)
			initGridView();
		
		// The bold face is used for titles and the medium face for blog author labels.
		mTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
		mTypeFaceMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Medium.otf");
	}
	
	/**
	 * Shared by the list and the grid. A pull starts a full sync, and the finish listener records
	 * the sync time, shows it as the last-updated label, ends the refresh animation and resets the
	 * endless scroll listener.
	 */
	private PullToRefreshBase.OnRefreshListener mOnRefreshListener = new PullToRefreshBase.OnRefreshListener() {
		
		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			EasySyncHelper helper = new EasySyncHelper(getActivity());
			helper.performSync();
			helper.setOnFinishListener(new EasySyncHelper.OnFinishListener() {
				
				@Override
				public void onFinish() {
					mConfig.updateLastSync();
					
					// The sync time is recorded even after the fragment has lost its activity;
					// only the UI updates need the activity.
					if (getActivity() != null) {
						String title = getLastUpdatedLabel();
						
						if (mListView != null) {
							mListView.getLoadingLayoutProxy().setLastUpdatedLabel(title);
							mListView.onRefreshComplete();
						}
						
						if (mGridView != null) {
							mGridView.getLoadingLayoutProxy().setLastUpdatedLabel(title);
							mGridView.onRefreshComplete();
						}
						
						mEndlessScrollListener.reset();
					}
				}
				
				@Override
				public void onNewIssues() {
					// The screen may be gone by the time a sync ends.
					if (getActivity() != null)
						((EasyActivity) getActivity()).invalidateIssues();
				}
				
				@Override
				public void onNewArticles() {
					if (getActivity() != null)
						((EasyActivity) getActivity()).invalidateArticles();
				}

				@Override
				public void onNewBlogs() {
					if (getActivity() != null)
						((EasyActivity) getActivity()).invalidateBlogs();
				}
			});
		}
	};
	
	/**
	 * Formats the last sync time kept in Config as an abbreviated date and time.
	 */
	private String getLastUpdatedLabel() {
		return DateUtils.formatDateTime(getActivity(),  mConfig.getLastSync(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
	}
	
	private void initListView() {
		mListView.setAdapter(mAdapter);
		
		// The label is set only when a positive last-sync time exists; otherwise the default label
		// stays.
		if (mConfig.getLastSync() > 0) 
			mListView.getLoadingLayoutProxy().setLastUpdatedLabel(getLastUpdatedLabel());
		
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		mFooterView = LayoutInflater.from(getActivity())
			.inflate(R.layout.footer_loading, null);
		
		// The footer cannot be selected, and paging removes it once no more pages come.
		mListView.getRefreshableView().addFooterView(mFooterView, null, false);
		mListView.setOnScrollListener(mEndlessScrollListener);
	}
	
	private void initGridView() {
		// Grid mode turns on the adapter's trailing loading cell, which takes the place of the
		// list footer, and the grid image sizing.
		mAdapter.setIsGrid(true);
		mGridView.setAdapter(mAdapter);
		
		if (mConfig.getLastSync() > 0) 
			mGridView.getLoadingLayoutProxy().setLastUpdatedLabel(getLastUpdatedLabel());
		
		mGridView.setOnRefreshListener(mOnRefreshListener);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mGridView.setOnScrollListener(mEndlessScrollListener);
	}
	
	/**
	 * Does nothing while the fragment is not attached; otherwise it reloads from the database
	 * without hiding the current items.
	 */
	public void invalidate() {
		if (isAdded()) {
			mInvalidate = true;
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
	public Loader<List<Article>> onCreateLoader(int id, Bundle args) {
		
		// On the first load the views are hidden behind the progress bar; after invalidate they
		// stay visible until the new data arrives.
		if (!mInvalidate) {
			mProgressBar.setVisibility(View.VISIBLE);

			if (mListView != null)
				mListView.setVisibility(View.GONE);
			
			if (mGridView != null)
				mGridView.setVisibility(View.GONE);
		}
			
		// Always selects non-blog articles, whatever getIsBlog returns.
		HashMap<String, Object> where = new HashMap<String, Object>();
		where.put("isBlog", false);
		
		return new DbLoader<Article>(getActivity(), Article.class, where, "releaseDate", false);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Article>> loader, List<Article> data) {
		// Replaces the whole list with the query result. Pages fetched while scrolling were
		// written to the database, so they appear again here.
		mAdapter.clear();
		
		for (Article article : data) {
			mAdapter.add(article);
		}
		
		mAdapter.notifyDataSetChanged();
		
		mProgressBar.setVisibility(View.GONE);
		
		if (mListView != null)
			mListView.setVisibility(View.VISIBLE);
		
		if (mGridView != null)
			mGridView.setVisibility(View.VISIBLE);
		
		mInvalidate = false;
	}
	
	@Override
	public void onLoaderReset(Loader<List<Article>> loader) {
		// The old list belongs to the loader being reset, so the adapter drops it.
		mAdapter.clear();
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(getActivity(), ArticleActivity.class);
			// The adapter reports the article guid as the item id, and it is narrowed to int here.
			int articleId = (int) id;
			i.putExtra("articleId", articleId);
			i.putExtra("isBlog", getIsBlog());
			startActivity(i);
		}	
	};
	
	private EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener() {
		@Override
		public void loadMoreItems(final int page) {
			Log.d("ArticlesFragment", "loadMoreItems page " + page);
		
			mApiHelper.fetchJson(EasyUrlHelper.getArticlesUrl(page, getIsBlog()),
						new SimpleJsonResponseListener() {
					
					@Override
					public void onCompleteBackground(JSONObject json, AjaxStatus status) {

						if (status.getCode() == HttpStatus.SC_OK) {
							try {
								List<Article> articles = EasySyncHelper
										.createArticlesListFromJson(json, page, getIsBlog());
									
								Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();
								
								for (Article article : articles) {
									articleDao.createIfNotExists(article);
								}
								
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onComplete(JSONObject json, AjaxStatus status) {

						if (status.getCode() == HttpStatus.SC_OK) {
							// Parses the same JSON a second time to append the page to the
							// adapter.
							List<Article> articles = EasySyncHelper.createArticlesListFromJson(json, page,
									getIsBlog());
							
							// An empty page ends paging: the list footer is removed, and mLoaded
							// removes the grid's extra loading cell.
							if (articles.size() == 0) {
								
								if (mListView != null)
									mListView.getRefreshableView().removeFooterView(mFooterView);
								
								mAdapter.setLoaded(true);
							}
							
							for (Article article : articles) {
								mAdapter.add(article);
							}
							
							mAdapter.notifyDataSetChanged();
						} else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
							
							if (mListView != null)
								mListView.getRefreshableView().removeFooterView(mFooterView);
							
							mAdapter.setLoaded(true);
							mAdapter.notifyDataSetChanged();
						} else {
							if (mListView != null)
								mListView.getRefreshableView().removeFooterView(mFooterView);
							
							mAdapter.setLoaded(true);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
		}
	};
	
	/**
	 * Holds the articles for either the list or the grid. In grid mode, while more pages may come,
	 * getCount adds one trailing position; isEnabled reports it disabled and getView fills it with
	 * a loading view. In list mode a featured first article gets its own cached view.
	 */
	private class ArticlesAdapter extends ArrayAdapter<Article> {
		/**
		 * The one cached featured view and the article it shows; both are rebuilt only when the
		 * title at position 0 changes.
		 */
		private Article mFeaturedArticle;
		private View mFeaturedItemView;
		private boolean mIsGrid;
		private boolean mLoaded;
		
		public ArticlesAdapter(Context context) {
			super(context, R.layout.item_article);
		}
		
		public ArticlesAdapter(Context context, List<Article> data) {
			super(context, R.layout.item_article, R.id.textView_title, data);
		}
		
		public void setIsGrid(boolean isGrid) {
			this.mIsGrid = isGrid;
		}
		
		public void setLoaded(boolean loaded) {
			this.mLoaded = loaded;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			if (this.isEnabled(position)) {
				Article article = getItem(position);
				// Only the first item, and only in list mode, can be featured.
				boolean isFeatured = position == 0 && article.isFeatured && !mIsGrid;
				
				if (isFeatured) {
					v = getFeaturedItemView(position, convertView);
				} else {
					v = getItemView(position, convertView);
				}
			} else {
				// Only the grid's trailing placeholder position reaches this branch.
				v = getLoadingView(convertView);
			}
			
			return v;
		}
		
		private View getLoadingView(View convertView) {
			return  ArticlesFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_loading, null);
		}
		
		private View getFeaturedItemView(int position, View convertView) {
			LayoutInflater inflater = ArticlesFragment.this.getActivity().getLayoutInflater();
			Article article = getItem(position);
			
			// Reuses the cached view while the featured title is unchanged, ignoring convertView.
			if (mFeaturedItemView == null || !article.title.equals(mFeaturedArticle.title)) {
				mFeaturedArticle = article;
				mFeaturedItemView = inflater.inflate(R.layout.item_article_featured, null);
			
				final HighlightTextView textView = (HighlightTextView) mFeaturedItemView.findViewById(R.id.textView_title);
				textView.setTypeface(mTypeFace);
				
				Resources resources = ArticlesFragment.this.getResources();
				float size = resources.getDimension(R.dimen.article_item_title);
				textView.setTextSize(size);
				textView.setTextColor(Color.WHITE);
				textView.setHighlightColor(Color.BLACK);
				textView.setText(article.title);
				
				ImageView imageView = (ImageView) mFeaturedItemView.findViewById(R.id.imageView_thumbnail);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				
				// The image spans the screen width minus 32 dp at a 4:3 ratio. For example, a
				// width of 1080 with a 96 px margin gives 984 by 738.
				float width = EasyUtils.getScreenWidth(ArticlesFragment.this.getActivity())  
						- EasyUtils.convertDipToPx(32, ArticlesFragment.this.getActivity());
				
				params.width = (int) width;
				final int height = (int) (width * 0.75f);
				params.height = height;
				imageView.setLayoutParams(params);
				
				ImageView overlayView = (ImageView) mFeaturedItemView.findViewById(R.id.overlay);
				overlayView.setLayoutParams(params);
				
				mImageLoader.displayImage(article.widgetURL, imageView, mSimpleImageOptions);
				final View layout = mFeaturedItemView;
				
				// Grow the item height once the title wraps onto more than one line
				textView.setOnLayoutReadyListener(new HighlightTextView.OnLayoutReadyListener() {
					
					@Override
					public void onReady(int lineCount) {
						
						// For more than one line, the height grows by half a line plus the top
						// padding, then by one full line with spacing for each line past two. With
						// conversions of 60, 12, 48 and 30 px, lineHeight is 72, the margin 84 and
						// the extra 102 for 3 lines, giving 738 + 84 + 102 = 924.
						if (lineCount > 1) {

							float textSize = EasyUtils.convertSpToPx(20, ArticlesFragment.this.getActivity());
							float margin = EasyUtils.convertDipToPx(4, ArticlesFragment.this.getActivity());
							float lineHeight = textSize + margin;
							float textTopMargin = lineHeight / 2f;
							float textTopPadding = EasyUtils.convertDipToPx(16, ArticlesFragment.this.getActivity());
							textTopMargin += textTopPadding;
							float lineFullHeight = lineHeight + EasyUtils.convertDipToPx(10, ArticlesFragment.this.getActivity());
							float extraHeight = (lineCount - 2) * lineFullHeight;
							
							ViewGroup.LayoutParams params = layout.getLayoutParams();
							params.height = (int) (height + textTopMargin + extraHeight);
						}
					}
				});
			}
			
			return mFeaturedItemView;
		}
		
		private View getItemView(int position, View convertView) {
			LayoutInflater inflater = ArticlesFragment.this.getActivity().getLayoutInflater();
			Article article = getItem(position);
			
			View v = convertView;
			
			// A recycled view without layout_item is replaced with a freshly inflated item layout.
			if (v == null || v.findViewById(R.id.layout_item) == null) {
				v = inflater.inflate(R.layout.item_article, null);
			}

			TextView textView = (TextView) v.findViewById(R.id.textView_title);
			SpannableString content = new SpannableString(article.title);
			
			// Titles are underlined only in list mode.
			if (!mIsGrid)
				content.setSpan(new UnderlineSpan(), 0, article.title.length(), 0);
			
			textView.setText(content);
			textView.setTypeface(mTypeFace);
			
			DisplayImageOptions options = mImageOptions;
			boolean isRoundedImage = textView.getText().toString()
					.equals(article.title);
			
			if (isRoundedImage)
				options = mSimpleImageOptions;
			
			ImageView imageView = (ImageView) v.findViewById(R.id.imageView_thumbnail);
			
			// A blog row shows the author's picture with the circle options, falling back to the
			// article thumbnail, and an author label before the title.
			if (article.isBlog) {
					imageView.setPadding(0, (int) EasyUtils.convertDipToPx(8, ArticlesFragment.this.getActivity()), 0, 0);
					String url = article.authorThumbnailURL != null ? article.authorThumbnailURL
							: article.thumbnailURL;
					mImageLoader.displayImage(url, imageView, mCircleImageOptions);
					
					TextView authorTextView = (TextView) v.findViewById(R.id.textView_author);
					authorTextView.setText(article.author + ":");
					authorTextView.setVisibility(View.VISIBLE);
					authorTextView.setTypeface(mTypeFaceMedium);
					textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
			} else {
				if (mIsGrid) {
					// In the grid the preview URL is used when it is set; otherwise the thumbnail
					// is used.
					String url = TextUtils.isEmpty(article.previewURL) ? article.thumbnailURL 
							: article.previewURL;
					mImageLoader.displayImage(url, imageView, options);
				} else {
					mImageLoader.displayImage(article.thumbnailURL, imageView, options);
				}
			}
			
			if (mIsGrid) {
				int displayWidth = EasyUtils.getCurrentScreenWidth(ArticlesFragment.this.getActivity());
				int numColumns = getResources().getInteger(R.integer.articles_columns);
				// For example, 1200 px over 2 columns gives 600: a blog image is then 180 square,
				// and an article image is 600 by 337 at 640:360.
				int width = displayWidth / numColumns;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			
				if (article.isBlog) {
					params.width = (int) (width * 0.3);
					params.height = params.width;
					int margin = (int) EasyUtils.convertDipToPx(16, getContext());
					params.leftMargin = margin;
					params.topMargin = margin;
				} else {
					params.width = width;
					params.height = width * 360 / 640;
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				
				final TextView perexTextView = (TextView) v.findViewById(R.id.textView_perex);
				perexTextView.setText(article.perex);
				perexTextView.setVisibility(View.VISIBLE);
				
				textView.post(new Runnable() {
					@Override
					public void run() {
						int topLines = 10;
						// Posted so that the title's line count is known after layout. The perex
						// gets 10 lines minus two per title line, for example 8 for one line and 4
						// for three.
						perexTextView.setLines(topLines - textView.getLineCount() * 2);
					}
				});
			}
			
			return v;
		}
		
		@Override
		public long getItemId(int position) {
			Article article = getItem(position);
			// The guid becomes the id passed to the click listener; a missing item maps to 0.
			return article != null ? article.guid : 0;
		}
		
		@Override
		public int getCount() {
			int count = super.getCount();
			
			// For example, 10 articles in a grid that is still paging give 11, and the last one is
			// the loading cell; an empty adapter adds no cell.
			if (count > 0 && mIsGrid && !mLoaded)
				return count + 1;
			
			return count;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The only disabled position is the grid's last one, and only while paging continues.
			return position < getCount() - 1 || !mIsGrid 
					|| mLoaded;
		}
		
	}
}
