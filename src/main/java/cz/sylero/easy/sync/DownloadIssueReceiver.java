/*
 * Runs on the handler's thread and reacts to DownloadIssueService results for one issue's view.
 * Progress messages are ignored. The final message hides the progress indicator, removes the
 * image's color filter, makes the overlay clickable and stores isDownloading = false for the
 * issue.
 */
package cz.sylero.easy.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import cz.sylero.R;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Issue;

import java.sql.SQLException;

public class DownloadIssueReceiver extends ResultReceiver {
	
	private final View mView;
	private final Issue mIssue;

	public DownloadIssueReceiver(Handler handler, View view, Issue issue) {
		super(handler);
		mView = view;
		mIssue = issue;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		
		switch (resultCode) {
		case DownloadIssueService.UPDATE_PROGRESS:
			// Progress bundles carry only "progress", and getBoolean returns false for a missing
			// key, so only the final message passes this test.
			boolean finished = resultData.getBoolean("finished");

			if (finished) {
				mView.findViewById(R.id.progress).setVisibility(View.GONE);
				
				ImageView iv = (ImageView) mView.findViewById(R.id.imageView_issue);
				iv.setColorFilter(null);
				
				ImageView overlay = (ImageView) mView.findViewById(R.id.overlay);
				overlay.setClickable(true);
				
				Log.d("EASY", "onReceiveResult");
				
				try {
					// OpenHelperManager counts references to the helper, so the finally block must
					// release it once for each getHelper call.
					DatabaseHelper dbHelper = OpenHelperManager.getHelper(mView.getContext(), DatabaseHelper.class);
					Dao<Issue, Integer> issueDao = dbHelper.getDao(Issue.class);
					
					mIssue.isDownloading = false;
					
					issueDao.update(mIssue);
					
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					OpenHelperManager.releaseHelper();
				}
			}
			break;
		}
	
	}
	
}
