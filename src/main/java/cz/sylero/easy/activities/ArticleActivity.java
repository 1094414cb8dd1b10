/*
 * Shows one article, either alone or in a swipeable pager depending on the "isSingle" intent
 * extra, with share, preferences and up navigation in the action bar. The current article id
 * starts from the intent and is replaced by the saved value after recreation. In pager mode the
 * page-change callback keeps the id current, and sharing reads that id back from the database.
 * Text-size changes from the preferences dialog reach the hosted fragment through Invalidable, and
 * screen brightness is reapplied on each resume.
 */
package cz.sylero.easy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.Dao;

import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.Invalidable;
import cz.sylero.easy.fragments.ArticleFragment;
import cz.sylero.easy.fragments.ArticlePagerFragment;
import cz.sylero.easy.fragments.PreferencesDialogFragment;
import cz.sylero.easy.models.Article;

import java.sql.SQLException;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity)
public class ArticleActivity extends BaseActivity {

  /**
   * Menu item ids; the same numbers are also passed as each item's order in onCreateOptionsMenu,
   * so share sorts before preferences.
   */
  private static final int ITEM_SHARE = 20;
  private static final int ITEM_PREFERENCES = 30;

  private boolean mIsBlog;
  private boolean mIsSingle;
  private int mArticleId;
  /**
   * Holds either an ArticleFragment or an ArticlePagerFragment; openPreferences casts it to
   * Invalidable, so whatever is placed here must implement that interface.
   */
  private Fragment mArticleFragment;
  
  private Config mConfig;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mConfig = new Config(this);
    
    ActionBar ab = getSupportActionBar();
    ab.setDisplayShowTitleEnabled(false);
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    
    // Missing extras default to id 0, non-blog and pager mode.
    mArticleId = getIntent().getIntExtra("articleId", 0);
    mIsBlog = getIntent().getBooleanExtra("isBlog", false);
    mIsSingle = getIntent().getBooleanExtra("isSingle", false);
    // After recreation the saved id wins over the intent's, so the new fragment is built for the
    // article last recorded rather than the one originally launched.
    if (savedInstanceState != null) {
      mArticleId = savedInstanceState.getInt("articleId");
    }
    
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (mIsSingle) {
      mArticleFragment = ArticleFragment.newInstance(mArticleId, mIsBlog);
    } else {
      ArticlePagerFragment pagerFragment = ArticlePagerFragment.newInstance(mArticleId, mIsBlog);
      // The value reported on page selection is stored as the current article id, which the share
      // item and onSaveInstanceState then read.
      pagerFragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int articleId) {
          mArticleId = articleId;
        }
      });
      mArticleFragment = pagerFragment;
    }
    // replace rather than add, so any fragment the framework restored into the same container is
    // swapped for the freshly built one.
    ft.replace(R.id.frameLayout, mArticleFragment);
    ft.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem share = menu.add(0, ITEM_SHARE, 20, R.string.share);
    share.setIcon(R.drawable.ic_action_share);
    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    MenuItem preferences = menu.add(0, ITEM_PREFERENCES, 30, R.string.preferences);
    preferences.setIcon(R.drawable.ic_action_settings);
    preferences.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case ITEM_SHARE:
        try {
          Dao<Article, Integer> articleDao = getHelper().getArticleDao();
          // A SQLException from this lookup is only printed with printStackTrace, and the menu
          // item still counts as handled.
          Article article = articleDao.queryForId(mArticleId);

          Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, article.title);
          sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.shareURL);
          startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
        } catch (SQLException e) {
          e.printStackTrace();
        }
        break;
      case android.R.id.home:
        // Up returns to the main screen; CLEAR_TOP reuses an existing instance in the task, and
        // the zero animations make the switch instant.
        Intent i = new Intent(this, EasyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        
        overridePendingTransition(0, 0);
        break;
      case ITEM_PREFERENCES:
        openPreferences();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  private void openPreferences() {
    PreferencesDialogFragment dialog = new PreferencesDialogFragment();
    dialog.show(getSupportFragmentManager(), "preferences");
    // The listener is attached after show(); the multiplier itself is ignored and the hosted
    // fragment is simply invalidated.
    dialog.setOnTextSizeChangeListener(new PreferencesDialogFragment.OnTextSizeChangeListener() {
      @Override
      public void onChange(float multiplier) {
        ((Invalidable) mArticleFragment).invalidate();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Brightness comes from Config and is reapplied on every resume, not only on creation.
    mConfig.setWindowBrightness();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the article id is saved; the blog and single flags are read from the intent again on
    // recreation.
    outState.putInt("articleId", mArticleId);
  }

}
