/*
 * Opens EasyActivity from extra links whose last path segment is a mark, and checks where each
 * leads. A video mark starts VideoActivity with the YoutubeVideo. An article mark starts
 * ArticleActivity for that single article. An unknown mark shows the error toast and starts
 * nothing. In every case EasyActivity finishes.
 */
package cz.sylero.easy.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.activities.ArticleActivity;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.activities.VideoActivity;
import cz.sylero.easy.models.YoutubeVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FetchExtraContentHelperTest extends ApiTestBase {

    private EasyActivity open(String mark) {
        // Recording a sync keeps EasyActivity from handing off to the splash screen, so it handles
        // the link itself.
        new Config(app).updateLastSync();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://periodical.example/extra/" + mark));
        // Resolving the intent first proves that the manifest routes this link to EasyActivity.
        assertEquals(EasyActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(EasyActivity.class, link).setup().get();
    }

    private Intent started(EasyActivity a) throws Exception {
        // peek waits without taking the intent. It is taken only after the activity is seen to be
        // finishing.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void videoLinkOpensVideoActivity() throws Exception {
        Intent next = started(open("video1"));
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        YoutubeVideo video = (YoutubeVideo) next.getSerializableExtra("youtubeVideo");
        assertEquals("Ez4sYm4g1Q0", video.youtubeID);
        assertEquals("Easy video", video.title);
    }

    @Test
    public void articleLinkOpensSingleArticleAndUnknownMarkShowsError() throws Exception {
        Intent next = started(open("article1"));
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("articleId", 0));
        assertTrue(next.getBooleanExtra("isSingle", false));

        EasyActivity a = open("nothing");
        // An unknown mark starts no activity, so the wait is on finishing instead.
        waitFor(() -> a.isFinishing());
        assertEquals(app.getString(R.string.error_extra), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
