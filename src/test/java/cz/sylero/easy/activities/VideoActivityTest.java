/*
 * Walks VideoActivity through one flow. The YoutubeVideo passed as the youtubeVideo extra fills
 * the title and description. A click on the overlay starts an ACTION_VIEW intent for the video's
 * YouTube watch URL built from youtubeID. The home (up) menu item then starts EasyActivity and
 * finishes this activity.
 */
package cz.sylero.easy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cz.sylero.R;
import cz.sylero.easy.models.YoutubeVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

  @Test
  public void showsVideoOpensYoutubeAndGoesUp() {
    YoutubeVideo video = new YoutubeVideo();
    video.title = "Easy video";
    video.description = "Kratke video";
    video.youtubeID = "Ez4sYm4g1Q0";
    // The video travels as a Serializable extra, the same key that FetchExtraContentHelperTest
    // reads back with getSerializableExtra.
    Intent start = new Intent().putExtra("youtubeVideo", video);
    VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
    assertEquals("Easy video", ((TextView) activity.findViewById(R.id.textView_title)).getText().toString());
    assertEquals("Kratke video", ((TextView) activity.findViewById(R.id.textView_description)).getText().toString());

    ShadowActivity shadow = shadowOf(activity);
    activity.findViewById(R.id.overlay).performClick();
    // getNextStartedActivity also removes the intent from the shadow's queue, so the later check
    // after the home click sees only the up navigation.
    Intent watch = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, watch.getAction());
    assertEquals("http://www.youtube.com/watch?v=Ez4sYm4g1Q0", watch.getDataString());

    // clickMenuItem reports whether the activity handled the item, so a false here means the up
    // action was ignored.
    assertTrue(shadow.clickMenuItem(android.R.id.home));
    assertEquals(EasyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
