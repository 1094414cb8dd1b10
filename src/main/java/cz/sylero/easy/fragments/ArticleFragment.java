package cz.sylero.easy.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;
import com.belralix.jellydroid.net.SimpleJsonResponseListener;

import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.Invalidable;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Article;
import cz.sylero.easy.sync.EasySyncHelper;
import cz.sylero.easy.sync.EasyUrlHelper;

import java.sql.SQLException;

import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Shows one article. It is taken from the local database when its content is stored there;
 * otherwise it is fetched from the server and written back.
 */
public class ArticleFragment extends RoboFragment implements Invalidable {
	
	private Config mConfig;
	
	private Article mArticle;
	
	private DatabaseHelper mDbHelper;
	
	private boolean mArticleExists;
	
	private ApiHelper mApiHelper;
	
	@InjectView(R.id.textView_title) TextView title;
	@InjectView(R.id.textView_author) TextView author;
	
	@InjectView(R.id.webView_content) WebView content;
	private String mHtml;
	
	private final ImageLoader mImageLoader = ImageLoader.getInstance();
	
	@InjectView(R.id.imageView_preview) ImageView image;
	
	private AsyncTask<Object, Object, Boolean> mTask;
	
	private ProgressDialog mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Retained across configuration changes, so mTask and mArticle survive rotation.
	    // onViewCreated then redraws from mArticle without loading again.
	    setRetainInstance(true);
		setHasOptionsMenu(true);
		
		mConfig = new Config(getActivity());
		
		mDbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		
		// A true result means a remote fetch is needed: either the id is not in the database or
		// its row has no content yet. False means the local copy is complete or a SQLException was
		// caught.
		mTask = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
		
		        try {
					Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();
					// Set by newInstance. If the argument is missing, getInt returns 0.
					int articleId = getArguments().getInt("articleId");
					mArticleExists = articleDao.idExists(articleId);
					
					// try to find local version
					if (!mArticleExists) {
						return true;
					}
					
					mArticle = articleDao.queryForId(articleId);
					
					// check if content filled - if not, fetch article remote, else return
			        if (mArticle.content == null) {
			        	return true;
			        }
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				// Also reached after a SQLException. In that case no fetch is made and updateViews
				// runs with mArticle possibly null, which its catch absorbs.
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// if needed, fetch remote content
				if (result) {
					fetchArticle();
				}
		        
				// Runs even when a fetch was just started, so a stored article without content
				// still shows its title and preview during the download.
				updateViews();
			}
		};
		mTask.execute();
	}
	
	/**
	 * Fetches article from remote server, updates views and creates copy in local db
	 */
	private void fetchArticle() {
		int articleId = getArguments().getInt("articleId");
		boolean isBlog = getArguments().getBoolean("isBlog");
		
		// A dialog appears only for articles missing from the database. A stored article is
		// already on screen, so it refreshes without one.
		if (!mArticleExists) {
			// show progress bar only if not found in DB
			mProgress = ProgressDialog.show(getActivity(), 
		    		getResources().getString(R.string.loading), 
		    		getResources().getString(R.string.wait_please));
		}
		
		mApiHelper = new ApiHelper(getActivity());
		
		String url = EasyUrlHelper.getArticleUrl(articleId, isBlog);
        mApiHelper.fetchJson(url, new SimpleJsonResponseListener() {

            @Override
            public void onComplete(JSONObject response, AjaxStatus status) {
                /**
                 * ORMLite does not ensure thread-safety on any of its objects. If two different threads call either update() or create() on the same account 
                 * at the same time, it is possible that the account object could be saved twice on different threads.
                 */
            	
            	if (status.getCode() == AjaxStatus.SUCCESS) {

					// Keep the stored copy so its thumbnail URLs can be carried over instead of
					// taking the values from the JSON.
					Article oldArticle = mArticle;
					
					mArticle = EasySyncHelper.createArticleFromJson(response);
					mArticle.isBlog = isBlog;
					// The requested id wins over any id in the JSON, so the row written below is
					// the one that was asked for.
					mArticle.guid = articleId; // do not trust JSON
					
					if (oldArticle != null) {
						// Prohibition of overriding some values when article has been found in DB
						mArticle.authorThumbnailURL = oldArticle.authorThumbnailURL;
						mArticle.thumbnailURL = oldArticle.thumbnailURL;
					}
					try {
						// save in DB
						Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();
						articleDao.createOrUpdate(mArticle);
					} catch (SQLException e) {
						e.printStackTrace();
					}
	            	
	    	    	// dismiss progress in any case!
	    	    	try {
	    	    		if (mProgress != null) {
	    	    			mProgress.dismiss();
	    	    		}
	    	    	} catch (Exception e) {
                		e.printStackTrace();
                	}
	            	
	            	updateViews();
            	} else {
            		// request failed - report the error and close the screen
            		if (mProgress != null) {
            			mProgress.dismiss();
            		}
            		Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_LONG).show();
            		// This closes the whole hosting activity, not only this fragment.
            		getActivity().finish();
            	}
            }
        });
	}
	
	public static ArticleFragment newInstance(int articleId, boolean isBlog) {
		ArticleFragment f = new ArticleFragment();
		
		Bundle args = new Bundle();
		args.putInt("articleId", articleId);
		args.putBoolean("isBlog", isBlog);
		f.setArguments(args);
		
		return f;
	}
	
	public static ArticleFragment newInstance(int articleId, boolean isBlog, boolean showProgress) {
		ArticleFragment f = newInstance(articleId, isBlog);
		f.getArguments().putBoolean("showProgress", showProgress);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_article, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (mArticle != null) {
			updateViews();
		}
	}
	
	private void updateViews() {
		try {
			// The injected views may still be null when this runs from the task callback, so they
			// are looked up from getView(). A null view or article ends in the catch below.
			if (title == null) {
				// reload views (again) if null
				Log.d("EASY", "VIEW IS NULL!");
		        title = (TextView)getView().findViewById(R.id.textView_title);
				author = (TextView)getView().findViewById(R.id.textView_author);
				content = (WebView)getView().findViewById(R.id.webView_content);
				image = (ImageView)getView().findViewById(R.id.imageView_preview);
				Log.d("EASY", "STILL NULL? " + (title == null));
			}
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
			title.setTypeface(tf);
			
			if (mArticle.isBlog && mArticle.author != null) {
				author.setText(mArticle.author + ":");
				author.setVisibility(View.VISIBLE);
				author.setTypeface(tf);
			}
			title.setText(mArticle.title);
	
			String articleContent = mArticle.content;
			if (articleContent != null) {
				// Order matters: inline styles and empty paragraphs go first, then spans become
				// paragraphs, then the doubled tags this creates are collapsed. For example
				// "<p><span>Text</span></p>" becomes "<p><p>Text</p></p>" and then "<p>Text</p>".
				articleContent = articleContent	.replaceAll("(style|class)+=\"[^\"]+\"","") // remove inline styles and classes
												.replaceAll("<p[^>]*>[^a-zA-Z0-9]*</p>","") // empty paragraph (will not pass the test)
												.replaceAll("<br ?/?>"," ")					// line breaks become spaces
												.replaceAll("(<div[^>]*>)|(</div>)","")		// strip <div> tags
												.replaceAll("<span[^>]*>","<p>")			// so the paragraphs are splitting *ONLY* when there's <span> + </span> for each paragraph!
												.replaceAll("</span>","</p>")
												.replaceAll("<p><p>","<p>")					// fix tags
												.replaceAll("</p></p>","</p>")
												.replaceAll("</p>[^a-zA-Z0-9]*<p>","</p><p>")	// remove junk between paragraphs
												.replaceAll("</p>[^a-zA-Z0-9]*$","</p>")		// remove trailing junk after the last paragraph
												.replaceAll("<p>(\\s)+","<p>");					// remove <p> with whitespaces on the beginning
				// The perex is added after the first cleanup pass, so its markup is not stripped
				// by it.
				if (mArticle.isBlog == false) {
					articleContent = "<p><strong>" + mArticle.perex + "</strong></p>" + articleContent;
				}
				// Root-relative image sources are made absolute because the page's base URL is the
				// asset folder, not the server.
				articleContent = articleContent	.replaceAll("src=\"/", "src=\"http://content-host.example/")
												// blog articles (or at least CSS 3 columns) doesn't work with set width/height of images
												// place it before following line that adds .footer
												.replaceAll("width=\"([0-9]+)\"", "")
												.replaceAll("height=\"([0-9]+)\"", "");
												
				// The footer is added only when both the date and the author are known.
				if (mArticle.releaseDate != null && mArticle.author != null) {
					String dateFormatted = DateFormat.getDateFormat(getActivity()).format(mArticle.releaseDate);
					articleContent += "<p class='footer'>" + dateFormatted + " | " + mArticle.author + "</p>";
				}
				int cols = getResources().getInteger(R.integer.article_columns);
				articleContent = "<div class='cols-" + cols + "'>" + articleContent + "</div>";
				// The relative stylesheet link resolves against the asset base URL passed in
				// loadWebView.
				mHtml = "<link rel='stylesheet' type='text/css' href='article.css' />" + articleContent;
	
				loadWebView();
			}
			
			// font size will be applied also to paragraphs...			
			setTextSize(mConfig.getTextSize());
			
			String previewURL;
			// Blog articles with an author thumbnail show it as a round avatar. All others show
			// the preview image.
			boolean isCircle = mArticle.isBlog && mArticle.authorThumbnailURL != null;
			if (isCircle) {
				previewURL = mArticle.authorThumbnailURL;
			} else {
				previewURL = mArticle.previewURL;
			}
			// update width and height (its not very good solution to set it always, but for responsivity it's fine)
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)image.getLayoutParams();
			if (isCircle) {
				params.width = (int)EasyUtils.convertDipToPx(120, getActivity());
				params.height = params.width;
				
				// top margin
				int margin = (int) EasyUtils.convertDipToPx(16, getActivity());
				params.setMargins(0, margin, 0, 0);
			} else {
				// Screen width minus 15dp on each side, at a 640:360 ratio. For example, a 1080px
				// screen where 15dp is 45px gives 990 wide and 990 * 360 / 640 = 556 high after
				// integer division.
				int width = EasyUtils.getScreenWidth(getActivity()) - (((int)EasyUtils.convertDipToPx(15, getActivity()))*2);
				params.width = width;
				params.height = width * 360 / 640;
			}
			image.setLayoutParams(params);
			
			DisplayImageOptions options = isCircle ? Config.getCircleImageOptionsWithoutDefault() : Config.getImageOptionsWithoutDefault();
			mImageLoader.displayImage(previewURL, image, options);
		} catch (Exception e) {
			// prevent a crash if views or article are not available
			e.printStackTrace();
		}
	}
	
	private void loadWebView() {
		// The asset base URL lets article.css and other relative references load from the app's
		// assets.
		content.loadDataWithBaseURL("file:///android_asset/", mHtml, "text/html", "utf-8", null);
		// Returning true for moves keeps drag events from reaching the WebView. Other actions,
		// such as taps, still reach it.
		content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume move events
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
	}
	
	public void setTextSize(float multiplier) {
		// Base size from resources times the user multiplier, truncated. For example, 16 * 1.25
		// gives 20. Needs content to be non-null.
		int size = (int) (getResources().getInteger(R.integer.article_webview_text) * multiplier);
		content.getSettings().setDefaultFontSize(size);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void invalidate() {
		// Redraws from mArticle only. Nothing is reloaded.
		updateViews();
	}
}
