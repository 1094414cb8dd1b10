/*
 * Runs the first sync when a network is available, and opens the main screen only once the sync
 * helper reports it has finished. Without a network it shows a toast and closes.
 */
package cz.sylero.easy.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import cz.sylero.R;
import cz.sylero.easy.sync.EasySyncHelper;

public class EasySplashActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    // A connection that is still being set up also counts as online.
    if (isOnline()) {
      performSync();
    } else {
      Toast.makeText(this, "Nepoda\ufffdilo se nav\ufffdzat internetov\ufffd p\ufffdipojen\ufffd", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private void performSync() {
    EasySyncHelper helper = new EasySyncHelper(this);
    helper.setOnFinishListener(new EasySyncHelper.OnFinishListener() {
      // The new-content callbacks are empty because nothing on this screen displays content.
      @Override
      public void onNewIssues() {
      }

      @Override
      public void onNewBlogs() {
      }

      @Override
      public void onNewArticles() {
      }

      @Override
      public void onFinish() {
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        Intent i = new Intent(EasySplashActivity.this, EasyActivity.class);
        startActivity(i);
        finish();
      }
    });
    helper.performSync();
  }

  private boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when there is no active network, which is treated as
    // offline.
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

}
