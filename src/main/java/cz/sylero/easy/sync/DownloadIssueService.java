/*
 * Downloads one issue's PDF on the IntentService worker thread and reports through both a
 * status-bar notification and the ResultReceiver passed by the caller. onHandleIntent reads the
 * issue id, title, URL and receiver from the intent and shows a progress notification. It then
 * downloads through EasyUtils, which calls publishProgress back, and swaps the notification for a
 * success or error one under the same id. Whatever the outcome, it clears isDownloading in the
 * database and sends a finished message to the receiver.
 */
package cz.sylero.easy.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.RemoteViews;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import cz.sylero.R;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.activities.PDFActivity;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Issue;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DownloadIssueService extends IntentService implements EasyUtils.FileDownloadListener {

    /**
     * One result code serves both progress and finished messages; the receiver tells them apart by
     * the bundle's finished flag.
     */
    public static final int UPDATE_PROGRESS = 8344;

	private NotificationManager mNotificationManager;
	/**
	 * Kept so publishProgress can update the same RemoteViews and post it again.
	 */
	private Notification mNotification;

	private int mIssueId;
	private String mIssueTitle;
	private String mIssueUrl;

	private ResultReceiver mReceiver;

	public DownloadIssueService() {
		super("DownloadIssueService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// A missing id defaults to 0, which then names both the notification and the file path.
		mIssueId = intent.getIntExtra("id", 0);
		mIssueTitle = intent.getStringExtra("title");
		mIssueUrl = intent.getStringExtra("contentURL");

		// The receiver must be present, because publishProgress and the final send both call it
		// without a null check.
		mReceiver = intent.getParcelableExtra("receiver");

		showDownloadingNotification();

	    try {
	    	downloadContent(mIssueUrl);

	    	showDownloadedNotification();

	    } catch (Exception e) {
			e.printStackTrace();
			// A download that broke off leaves part of the file, which would count as downloaded.
			new File(getPdfPath()).delete();

			showErrorNotification();
	    }

    	// Runs after success and failure alike, so either way the row no longer reads as
    	// downloading. The row is read fresh from the database rather than built from the intent.
    	try {
    		Log.d("EASY", "DownloadIssueService isDownloaded");

    		DatabaseHelper dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    		Dao<Issue, Integer> issueDao = dbHelper.getDao(Issue.class);
    		Issue issue = issueDao.queryForId(mIssueId);

    	    issue.isDownloading = false;
    	    issueDao.update(issue);
    	    
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}

	    Bundle b = new Bundle();
	    b.putBoolean("finished", true);
	    b.putInt("id", mIssueId);
	    // Sent only after the database update, so the receiver's own update comes after this one.
	    mReceiver.send(UPDATE_PROGRESS, b);
	}

	private void downloadContent(String url) throws IOException {
		EasyUtils.downloadFile(url, getPdfPath(), this);
	}

	private void showDownloadingNotification() {
		Intent notificationIntent = new Intent(this, EasyActivity.class);
		notificationIntent.putExtra("issueId", mIssueId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		Notification notification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.downloading_issue, mIssueTitle), System.currentTimeMillis());
		notification.contentIntent = contentIntent;
		// FLAG_NO_CLEAR stops the user from dismissing the notification while the download runs.
		notification.flags = Notification.FLAG_NO_CLEAR;

		RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_issue_progress);
		view.setImageViewResource(R.id.image, android.R.drawable.stat_sys_download);
		view.setTextViewText(R.id.title, mIssueTitle);
		view.setProgressBar(R.id.progress, 100, 0, false);
		notification.contentView = view;

		mNotification = notification;

		// Using the issue id as the notification id lets the later success or error notification
		// replace this one.
		mNotificationManager.notify(mIssueId, notification);
	}

	private void showDownloadedNotification() {
		Intent notificationIntent = new Intent(this, PDFActivity.class);
		// Opens the downloaded file directly in PDFActivity, with the local path as the intent
		// data.
		notificationIntent.setAction(Intent.ACTION_VIEW);
		
		Uri uri = Uri.parse(getPdfPath());
	    notificationIntent.setData(uri);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		Notification notification = new Notification(android.R.drawable.stat_sys_download_done, getString(R.string.issue_downloaded, mIssueTitle), System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.issue_downloaded, mIssueTitle), getString(R.string.tap_to_read), contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(mIssueId, notification);
	}

	private void showErrorNotification() {
		Intent notificationIntent = new Intent(this, EasyActivity.class);
		notificationIntent.putExtra("issueId", mIssueId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		Notification notification = new Notification(android.R.drawable.stat_sys_download_done, getString(R.string.issue_download_failed, mIssueTitle), System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.issue_download_failed, mIssueTitle), null, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(mIssueId, notification);
	}

	@Override
	public void publishProgress(int progressPercent) {
		// At 100 percent the bar switches to indeterminate.
		mNotification.contentView.setProgressBar(R.id.progress, 100, progressPercent, progressPercent == 100);
		mNotificationManager.notify(mIssueId, mNotification);

	    Bundle b = new Bundle();
	    b.putInt("progress", progressPercent);
	    mReceiver.send(UPDATE_PROGRESS, b);
	}

	private String getPdfPath() {
		return Issue.getPdf(mIssueId).toString();
	}

}
