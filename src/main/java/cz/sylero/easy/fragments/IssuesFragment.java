/*
 * Shows the stored issues as pages of a ViewPager and lets the user open or download each one. The
 * database loader fills the adapter, and a click on a page either opens the issue's PDF in
 * PDFActivity or, for an issue not yet downloaded, asks before starting DownloadIssueService.
 * Starting a download marks the issue as downloading in memory and in the database and grays its
 * page, and clicks on an issue flagged that way do nothing. invalidate reloads the list without
 * showing the progress bar.
 */
package cz.sylero.easy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.belralix.jellydroid.util.Utils;

import cz.sylero.R;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.IssuesPagerAdapter;
import cz.sylero.easy.activities.PDFActivity;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.db.DbLoader;
import cz.sylero.easy.models.Issue;
import cz.sylero.easy.sync.DownloadIssueReceiver;
import cz.sylero.easy.sync.DownloadIssueService;

import java.sql.SQLException;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class IssuesFragment extends RoboFragment implements LoaderManager.LoaderCallbacks<List<Issue>> {

    /**
     * Created in onCreate and reattached to the pager after every load, so the click listener and
     * page width set there carry over.
     */
    IssuesPagerAdapter mAdapter;

    @InjectView(R.id.viewPager_issues) ViewPager mIssuesPager;
    @InjectView(R.id.progress) ProgressBar mProgressBar;

    /**
     * Set only by invalidate and cleared when a load finishes; while true, onCreateLoader leaves
     * the progress bar hidden so a reload does not flash it.
     */
    private boolean mInvalidate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new IssuesPagerAdapter(getActivity());
        mAdapter.setOnIssueClickListener(new IssuesPagerAdapter.OnIssueClickListener() {
            @Override
            public void onIssueClick(Issue issue, View v) {
                // Clicks on an issue flagged as downloading neither open it nor show the dialog
                // again.
                if (!issue.isDownloading) {
                    if (issue.isDownloaded()) {
                        openIssue(issue);
                    } else {
                        showDownloadDialog(issue, v);
                    }
                }
            }
        });

        if (Utils.isLandscape(getActivity())) {
            // In landscape each page gets three quarters of the value from
            // EasyUtils.getScreenRatio; a ratio of 1.6 gives a page width of 1.2.
            float pageWidth = EasyUtils.getScreenRatio(getActivity()) * 0.75f;
            mAdapter.setPageWidth(pageWidth);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_issues, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so mProgressBar is already set when onCreateLoader shows it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboGuice fills the @InjectView fields in this super call, so mIssuesPager can be used
        // only after it.
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Set the issues to fit 75% of the screen
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            int width = EasyUtils.getScreenWidth(getActivity());
            // A negative margin makes neighbouring pages overlap the current one; on a screen 800
            // pixels wide the margin is -200.
            mIssuesPager.setPageMargin((int) (-width * 0.25f));
        }
        // Keeps two pages on each side of the visible one alive while paging.
        mIssuesPager.setOffscreenPageLimit(2);
        if (!Utils.isLandscape(getActivity())) {
        }
    }

    /**
     * restartLoader drops the running load and calls onCreateLoader again, which then sees
     * mInvalidate already true.
     */
    public void invalidate() {
        mInvalidate = true;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The view is the clicked page; it is handed to the download receiver and grayed here once the
     * download starts.
     */
    private void showDownloadDialog(final Issue issue, final View view) {
        Log.d("EASY", "showDownloadDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(issue.title);
        builder.setMessage(getString(R.string.issue_download_warning));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), DownloadIssueService.class);

                i.putExtra("id", issue.guid);
                i.putExtra("title", issue.title);
                i.putExtra("contentURL", issue.contentURL);
                i.putExtra("receiver", new DownloadIssueReceiver(new Handler(), view, issue));
                getActivity().startService(i);

                // Set downloading status to db
                try {
                    // getHelper and releaseHelper form a counted pair, and the finally block
                    // releases the helper even when getDao or update throws.
                    Dao<Issue, Integer> issueDao = 
                            OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class).getDao(Issue.class);
                    // The in-memory flag is set as well, so the click check sees it at once
                    // without a reload.
                    issue.isDownloading = true;
                    issueDao.update(issue);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                // Updates only the clicked page in place instead of reloading the whole list.
                setViewDownloading(view);
            }
        });
        // A null listener just dismisses the dialog and leaves the issue untouched.
        builder.setNegativeButton(getString(R.string.not_now), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setViewDownloading(View view) {
        // These ids are looked up inside the clicked page, not the fragment layout, so only that
        // page shows its spinner.
        View progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        ImageView image = (ImageView)view.findViewById(R.id.imageView_issue);
        // Multiplying by light gray darkens the cover while the download runs.
        image.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        ImageView overlay = (ImageView)view.findViewById(R.id.overlay);
        overlay.setClickable(false);
    }

    /**
     * Any failure, including from getPdf or a missing target activity, is only printed and nothing
     * opens.
     */
    private void openIssue(Issue issue) {
        try {
            Intent i = new Intent(getActivity(), PDFActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(issue.getPdf());
            i.putExtra("issueTitle", issue.title);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<List<Issue>> onCreateLoader(int id, Bundle args) {
        if (!mInvalidate) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        return new DbLoader<Issue>(getActivity(), Issue.class, null, "releaseDate", true);
    }

    @Override
    public void onLoadFinished(Loader<List<Issue>> loader, List<Issue> data) {
        mAdapter.setData(data);
        // The adapter is set again after each load so the pager rebuilds its pages from the new
        // data.
        mIssuesPager.setAdapter(mAdapter);
        // An index equal to the count is one past the end and ViewPager clamps it, so with 5
        // issues the pager opens on index 4, the last page.
        mIssuesPager.setCurrentItem(mAdapter.getCount());
        mProgressBar.setVisibility(View.GONE);
        mInvalidate = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Issue>> loader) {
        // Drops the adapter's reference to the loader's list once that data is no longer valid.
        mAdapter.setData(null);
    }
}
