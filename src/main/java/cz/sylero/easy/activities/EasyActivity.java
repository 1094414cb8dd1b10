/*
 * Main screen with the tab pager. On launch it reads the last sync time from Config, and if none
 * was ever recorded it hands off to the splash screen and closes itself. Otherwise it builds the
 * pager, then either fetches extra content for a URL the activity was opened with, or starts a
 * sync when the last one is more than an hour old. Sync callbacks refresh only tab fragments that
 * currently exist. Extra content URLs can also arrive in a result with request code 0.
 */
package cz.sylero.easy.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.EasyFragmentAdapter;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.fragments.ArticlesFragment;
import cz.sylero.easy.fragments.IssuesFragment;
import cz.sylero.easy.sync.EasySyncHelper;
import cz.sylero.easy.sync.FetchExtraContentHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Main screen with four tabs. The invalidate methods rely on index 0 for issues, 1 for articles
 * and 2 for blogs; tab 3 is the QR scanner.
 */
@ContentView(R.layout.fragment_pager)
public class EasyActivity extends BaseActivity {

  @InjectView(R.id.pager)
  ViewPager mViewPager;
  @InjectView(R.id.indicator)
  TabPageIndicator mIndicator;
  
  @InjectResource(R.string.magazine)
  String magazineText;
  @InjectResource(R.string.articles)
  String articlesText;
  @InjectResource(R.string.blogs)
  String blogsText;
  
  private EasyFragmentAdapter mAdapter;
  private Config mConfig;

  /**
   * One hour in milliseconds; a last sync 90 minutes ago gives 5,400,000 > 3,600,000, so a sync
   * starts.
   */
  private final long SYNC_INTERVAL = 3600 * 1000;

  public EasyActivity() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mConfig = new Config(getApplicationContext());
    long lastSync = mConfig.getLastSync();
    // Zero means no sync has ever been recorded, so the splash screen runs the first sync instead
    // of showing empty tabs.
    if (lastSync == 0) {
      Intent i = new Intent(this, EasySplashActivity.class);
      startActivity(i);
      finish();
    } else {

      createViews();

      // A launch carrying a data URI goes straight to fetching that content with the finish flag
      // true and skips the hourly sync check; results from onActivityResult pass false instead.
      if (getIntent() != null && getIntent().getData() != null) {
        Uri data = getIntent().getData();
        processExtraContent(data.toString(), true);
      } else {
        long timestamp = System.currentTimeMillis();

        if ((timestamp - lastSync) > SYNC_INTERVAL) {
          performSync();
        }
      }
    }
  }

  private void createViews() {
    mAdapter = new EasyFragmentAdapter(this, getSupportFragmentManager());
    mViewPager.setAdapter(mAdapter);
    mIndicator.setViewPager(mViewPager);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
      // A result without an "extraUrl" extra is ignored.
      String extraUrl = intent.getStringExtra("extraUrl");
      if (extraUrl != null) {
        processExtraContent(extraUrl, false);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  private void processExtraContent(String url, boolean finish) {
    String extraId = EasyUtils.parseExtraUrl(url);
    new FetchExtraContentHelper(this).fetch(extraId, finish);
  }

  private void performSync() {
    EasySyncHelper helper = new EasySyncHelper(this);
    helper.setOnFinishListener(new EasySyncHelper.OnFinishListener() {
      @Override
      public void onNewIssues() {
        invalidateIssues();
      }

      @Override
      public void onNewArticles() {
        invalidateArticles();
      }

      @Override
      public void onNewBlogs() {
        invalidateBlogs();
      }

      // Nothing to do at the end; each kind of new content is handled by its own callback above.
      @Override
      public void onFinish() {
      }
    });
    helper.performSync();
  }

  public void invalidateIssues() {
    // getActiveFragment can return null when this tab's fragment does not exist yet, in which case
    // the refresh is skipped.
    IssuesFragment f = (IssuesFragment) mAdapter.getActiveFragment(mViewPager, 0);

    if (f != null) {
      f.invalidate();
    }
  }

  public void invalidateArticles() {
    ArticlesFragment f = (ArticlesFragment) mAdapter.getActiveFragment(mViewPager, 1);

    if (f != null) {
      f.invalidate();
    }
  }

  public void invalidateBlogs() {
    ArticlesFragment f = (ArticlesFragment) mAdapter.getActiveFragment(mViewPager, 2);

    if (f != null) {
      f.invalidate();
    }
  }
}
