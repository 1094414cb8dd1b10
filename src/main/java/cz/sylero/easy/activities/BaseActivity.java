/*
 * Common base for the app's activities. onCreate initialises the process-wide image loader before
 * super.onCreate restores any fragments that may use it. getHelper takes a reference to the shared
 * DatabaseHelper on first use. onDestroy releases that reference once.
 */
package cz.sylero.easy.activities;

import android.os.Bundle;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.sylero.easy.db.DatabaseHelper;

/**
 * RoboGuice injection with the ActionBarSherlock action bar. Holds the database helper for the
 * activity's lifetime and makes sure the shared image loader is ready before fragments use it.
 */
public class BaseActivity extends RoboSherlockFragmentActivity {

  private DatabaseHelper mDbHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ImageLoader imageLoader = ImageLoader.getInstance();
    if (!imageLoader.isInited()) {
      // Uses the application context, so the loader's configuration is not tied to this activity.
      imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
    }
    super.onCreate(savedInstanceState);
  }

  public DatabaseHelper getHelper() {
    // Taken on first use only, so activities that never touch the database hold no reference.
    if (mDbHelper == null) {
      mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
    return mDbHelper;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // OpenHelperManager counts references, so releasing only what getHelper acquired keeps the
    // count balanced across activities.
    if (mDbHelper != null) {
      OpenHelperManager.releaseHelper();
      mDbHelper = null;
    }
  }
}
