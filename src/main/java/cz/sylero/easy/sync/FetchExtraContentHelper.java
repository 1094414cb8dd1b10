/*
 * Loads an extra content item from the server by key and opens the matching screen. fetch shows a
 * blocking progress dialog and requests JSON from the URL that EasyUrlHelper builds. The callback
 * then starts VideoActivity for a YouTube video, starts ArticleActivity for an article, or shows a
 * toast. Every outcome dismisses the dialog, and when finish is true it also closes the calling
 * context, which must then be an Activity.
 */
package cz.sylero.easy.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;
import com.belralix.jellydroid.net.SimpleJsonResponseListener;

import cz.sylero.R;
import cz.sylero.easy.activities.ArticleActivity;
import cz.sylero.easy.activities.VideoActivity;
import cz.sylero.easy.models.YoutubeVideo;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchExtraContentHelper {
	
	private final Context mContext;
	private ProgressDialog mProgress;
	private final ApiHelper mApiHelper;
	private static final Gson gson = new GsonBuilder().create();
	
	public FetchExtraContentHelper(Context context) {
		mContext = context;
		mApiHelper = new ApiHelper(context);
	}
	
	/**
	 * contentExtra selects the item; when finish is true the caller is closed after the response
	 * is handled, whether a screen opened or an error was shown.
	 */
	public void fetch(String contentExtra, final boolean finish) {
		showProgress();
		mApiHelper.fetchJson(EasyUrlHelper.getExtraUrl(contentExtra), new SimpleJsonResponseListener() {
			@Override
			public void onComplete(JSONObject json, AjaxStatus status) {
				if(status.getCode() == AjaxStatus.SUCCESS) {
					try {
						String result = json.getString("result");
						// A video whose type is not youtube starts nothing and falls through to
						// the shared cleanup below with no toast.
						if(result.equals("video")) {
							JSONObject video = json.getJSONObject("video");
							String videoType = video.getString("type");
							if(videoType.equals("youtube")) {
								JSONObject youtube = video.getJSONObject("youtube");
								YoutubeVideo youtubeVideo = gson.fromJson(youtube.toString(), YoutubeVideo.class);
								Intent i = new Intent(mContext, VideoActivity.class);
								i.putExtra("youtubeVideo", youtubeVideo);
								// The dialog is closed before the caller finishes and before the
								// new screen starts.
								hideProgress();
								if(finish) {
									((Activity)mContext).finish();
								}
								mContext.startActivity(i);
								// Returning here skips the shared cleanup below, so hideProgress
								// and finish run only once.
								return;
							}
						} else if(result.equals("article")) {
							JSONObject article = json.getJSONObject("article");
							int articleId = article.getInt("articleID");
							Intent i = new Intent(mContext, ArticleActivity.class);
							i.putExtra("articleId", articleId);
							i.putExtra("isSingle", true);
							hideProgress();
							if(finish) {
								((Activity)mContext).finish();
							}
							mContext.startActivity(i);
							return;
						} else {
							Toast.makeText(mContext, R.string.error_extra_type, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.error_extra_type, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(mContext, R.string.error_extra, Toast.LENGTH_LONG).show();
				}
				hideProgress();
				if(finish) {
					((Activity)mContext).finish();
				}
			}
		});
	}
	
	private void showProgress() {
		mProgress = ProgressDialog.show(mContext, mContext.getString(R.string.loading), mContext.getString(R.string.wait_please));
	}

	/**
	 * If the dialog is null or already gone, the exception is caught and only printed.
	 */
	private void hideProgress() {
		try {
			mProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
