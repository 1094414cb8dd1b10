/*
 * Synchronises the local database with the periodical's API. One call to performSync starts three
 * asynchronous fetches, for issues, articles and blog posts. Each fetch writes to the database in
 * onCompleteBackground. Then, in onComplete, it records that it finished, notes whether anything
 * changed and fires the matching listener callback. finishFetch waits until all three flags are
 * set before recording the sync time and calling onFinish. Each new article starts a further
 * detail request, which fills in content and URLs later and does not count toward completion.
 */
package cz.sylero.easy.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;
import com.belralix.jellydroid.net.SimpleJsonResponseListener;

import cz.sylero.easy.Config;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Article;
import cz.sylero.easy.models.Issue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EasySyncHelper {
	
	private final static boolean DEBUG = false;
	
	public interface OnFinishListener {
		public void onFinish();
		public void onNewIssues();
		public void onNewArticles();
		public void onNewBlogs();
	}

	/**
	 * Server dates are year-month-day, a T, then hours and minutes, with no seconds or zone; Gson
	 * parses them with this pattern into the models' Date fields.
	 */
	private final static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm").create();

	private final Context mContext;
	private final DatabaseHelper mDbHelper;
	private final ApiHelper mApiHelper;
	private final Config mConfig;

	/**
	 * Counts the rows added and deleted in the latest fetch; any value above zero means the list
	 * changed.
	 */
	private int mChangedArticles;
	private int mChangedBlogs;
	private boolean mInvalidateIssues;

	/**
	 * These flags are set only by the onComplete callbacks and are never cleared in this class.
	 */
	private boolean mIssuesFetched;
	private boolean mArticlesFetched;
	private boolean mBlogsFetched;

	private OnFinishListener mListener;


	public EasySyncHelper(Context context) {
		mContext = context;

		mDbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		mApiHelper = new ApiHelper(mContext);
		mConfig = new Config(mContext);
	}



	/**
	 * Returns at once. Results arrive through the listener, and the three fetches complete
	 * independently and in any order.
	 */
	public void performSync() {
		fetchIssues();
		fetchArticles();
		fetchBlogArticles();
	}



	private void fetchIssues() {
		String url = "http://periodical.example/api/1/issues/0";

		mApiHelper.fetchJson(url, new SimpleJsonResponseListener() {
			@Override
			public void onCompleteBackground(JSONObject json, AjaxStatus status) {
				if (json != null) {

					try {
						Dao<Issue, Integer> issueDao = mDbHelper.getIssueDao();

						QueryBuilder<Issue, Integer> qb = issueDao.queryBuilder();
						qb.orderBy("guid", false);

						// Sorting by guid descending makes this the stored issue with the highest
						// guid, or null when the table is empty.
						Issue lastIssue = issueDao.queryForFirst(qb.prepare());

						// The response is a JSON object keyed "0", "1", and so on, not an array,
						// so each entry is read with its index as a string key.
						JSONObject issueJson = json.getJSONObject(String.valueOf(0));
						Issue firstIssue = gson.fromJson(issueJson.toString(), Issue.class);

						// New issues are reported when the table was empty or when the server's
						// first entry differs from the highest stored guid, for example stored 41
						// and server first 42.
						mInvalidateIssues = (lastIssue == null || lastIssue.guid != firstIssue.guid);

						// Every sync clears the issue table and rebuilds it from the response, so
						// fields set only on the device, such as isDownloading, start again from
						// whatever the JSON holds.
						DeleteBuilder<Issue, Integer> deleteBuilder = issueDao.deleteBuilder();
						issueDao.delete(deleteBuilder.prepare());

						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject io = json.getJSONObject(String.valueOf(i));
								Issue issue = gson.fromJson(io.toString(), Issue.class);

								// Skips a guid that appears twice within one response.
								if (!issueDao.idExists(issue.guid)) {
									issueDao.createIfNotExists(issue);
								}

							} catch (JSONException je) {
								je.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onComplete(JSONObject json, AjaxStatus status) {
				mIssuesFetched = true;

				if (mInvalidateIssues && mListener != null) {
					mListener.onNewIssues();
				}

				finishFetch();
			}
		});
	}


	private void fetchArticles() {
		String url = EasyUrlHelper.getArticlesUrl(0, false);

		mApiHelper.fetchJson(url, new ApiHelper.JsonResponseListener() {
			@Override
			public void onCompleteBackground(JSONObject json, AjaxStatus status) {
				// Reset before parsing, because this field carries the result over into
				// onComplete.
				mChangedArticles = 0;

				if (json != null) {

					try {
						Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();

						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject articleJson = json.getJSONObject(String.valueOf(i));

								Article article = gson.fromJson(articleJson.toString(), Article.class);

								// Only articles not yet stored are inserted and counted, and each
								// new one gets a separate detail request for its body.
								if (!articleDao.idExists(article.guid)) {
									article.isBlog = false;
									articleDao.createIfNotExists(article);
									
									fetchArticle(article.guid, false);
									
									mChangedArticles++;
								}

							} catch (JSONException je) {
								je.printStackTrace();
							} catch (SQLException se) {
								se.printStackTrace();
							}
						}

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				try {
					Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();

					// Trimming runs even when the response was null, and trimmed rows also count
					// as a change.
					mChangedArticles += deleteOldItems(articleDao, false);

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onComplete(JSONObject json, AjaxStatus status) {
				mArticlesFetched = true;

				if (mChangedArticles > 0 && mListener != null) {
					mListener.onNewArticles();
				}

				finishFetch();
			}
		});
	}


	private void fetchArticle(int articleId, final boolean isBlog) {
		String url = EasyUrlHelper.getArticleUrl(articleId, isBlog);

		mApiHelper.fetchJson(url, new SimpleJsonResponseListener() {
			@Override
			public void onCompleteBackground(JSONObject json, AjaxStatus status) {
				try {
					if (json != null) {
						Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();

						// The stored row is preferred so the fields from the list survive; the
						// detail JSON overwrites only author, previewURL, shareURL, content and
						// isBlog.
						Article article = articleDao.queryForId(articleId);
						
						if (article == null) {
							article = gson.fromJson(json.toString(), Article.class);
						}
						
						// A null author is skipped so it does not overwrite the one taken from the
						// list.
						if (!json.isNull("author")) {
							article.author = json.getString("author");
						}
						
						article.previewURL = json.getString("previewURL");
						article.shareURL = json.getString("shareURL");
						article.content = json.getString("content");
						article.isBlog = isBlog;
						
						articleDao.update(article);

					} else {
						// Raised as an exception so the same catch logs it; nothing is written for
						// a null response.
						throw new IllegalArgumentException("Article JSON object cannot be null");
					}


				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Keeps the 10 newest rows of one kind by releaseDate. The rows are sorted oldest first, so
	 * the first (size minus 10) rows are the excess. For example, with 13 blog rows the limit is
	 * 3, the three oldest are deleted and 3 is returned.
	 */
	private <T> long deleteOldItems(Dao<T, Integer> dao, boolean isBlog) throws SQLException {
		QueryBuilder<T, Integer> qb = dao.queryBuilder();
		qb.orderBy("releaseDate", true);
		qb.where().eq("isBlog", isBlog);
		List<T> items = dao.query(qb.prepare());

		long deleteOldCount = items.size() - 10;

		// a negative limit would not limit the query, so nothing is deleted then
		if (deleteOldCount < 0) return 0;

		qb.limit(deleteOldCount);
		items = dao.query(qb.prepare());

		dao.delete(items);

		return deleteOldCount;
	}


	private void fetchBlogArticles() {
		String url = EasyUrlHelper.getArticlesUrl(0, true);

		mApiHelper.fetchJson(url, new SimpleJsonResponseListener() {
			@Override
			public void onCompleteBackground(JSONObject json, AjaxStatus status) {
				mChangedBlogs = 0;

				if (json != null) {

					try {
						Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();

						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject articleJson = json.getJSONObject(String.valueOf(i));

								Article article = gson.fromJson(articleJson.toString(), Article.class);
								article.isBlog = true;

								if (!articleDao.idExists(article.guid)) {
									articleDao.createIfNotExists(article);
									
									fetchArticle(article.guid, true);
									
									mChangedBlogs++;
								}

							} catch (JSONException je) {
								je.printStackTrace();
							} catch (SQLException se) {
								se.printStackTrace();
							}
						}

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				try {
					Dao<Article, Integer> articleDao = mDbHelper.getArticleDao();

					mChangedBlogs += deleteOldItems(articleDao, true);

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onComplete(JSONObject json, AjaxStatus status) {
				mBlogsFetched = true;

				if (mChangedBlogs > 0 && mListener != null) {
					mListener.onNewBlogs();
				}

				finishFetch();
			}
		});
	}



	private void finishFetch() {
		// Within one sync, only the last of the three onComplete calls to arrive passes this
		// check.
		if (mIssuesFetched && mArticlesFetched && mBlogsFetched) {
			mConfig.updateLastSync();

			if (mListener != null) {
				mListener.onFinish();
			}
		}
	}



	public void setOnFinishListener(OnFinishListener listener) {
		mListener = listener;
	}
	
	
	
	public static Article createArticleFromJson(JSONObject json) {
		return gson.fromJson(json.toString(), Article.class);
	}
	
	
	/**
	 * Reads one page of a list response whose keys continue across pages. With 10 entries per
	 * page, page 2 reads keys from "20" up to 20 plus the entry count minus one. A missing key is
	 * logged and skipped.
	 */
	public static List<Article> createArticlesListFromJson(JSONObject json, int page, boolean isBlog) {
		List<Article> articles = new ArrayList<Article>();
		
		int limit = 10;
		
		for (int i = (page * limit); i < (page * limit) + json.length(); i++) {
			try {
				JSONObject articleJson = json.getJSONObject(String.valueOf(i));
				Article article = gson.fromJson(articleJson.toString(), Article.class);
				article.isBlog = isBlog;
				articles.add(article);
				
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		
		return articles;
	}

}
