/*
 * Plays a YouTube video passed as the serializable "youtubeVideo" extra, shown in a VideoFragment
 * under an action bar that overlays the content. The fragment is added only on first creation;
 * after recreation the framework restores it. Up returns to the main screen.
 */
package cz.sylero.easy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import cz.sylero.R;
import cz.sylero.easy.fragments.VideoFragment;
import cz.sylero.easy.models.YoutubeVideo;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity)
public class VideoActivity extends BaseActivity {

  YoutubeVideo mYoutubeVideo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate, which sets the content view from
    // the @ContentView annotation.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);

    ActionBar ab = getSupportActionBar();
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setLogo(R.drawable.logo_extra);
    ab.setDisplayShowTitleEnabled(false);

    // Only on first creation; on recreation the restored fragment keeps its own video, and
    // mYoutubeVideo stays null.
    if (savedInstanceState == null) {
      mYoutubeVideo = (YoutubeVideo) getIntent().getSerializableExtra("youtubeVideo");
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      VideoFragment videoFragment = VideoFragment.newInstance(mYoutubeVideo);
      ft.add(R.id.frameLayout, videoFragment);
      ft.commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        // Same up handling as the article screen: CLEAR_TOP returns to an existing main screen,
        // and the zero animations make the switch instant.
        Intent i = new Intent(this, EasyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }


}
