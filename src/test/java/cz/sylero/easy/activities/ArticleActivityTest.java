/*
 * Drives ArticleActivity through its articleId and isSingle extras. After a full sync, one test
 * checks the article pager's paging, sharing and up navigation. With nothing stored, another
 * checks that a single article is fetched and saved. A third checks that the reading preferences
 * dialog saves and applies its settings. open waits for the title because loading finishes
 * asynchronously.
 */
package cz.sylero.easy.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.*;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import cz.sylero.*;
import cz.sylero.easy.*;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.fragments.PreferencesDialogFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ArticleActivityTest extends ApiTestBase {

  private ActivityController<ArticleActivity> open(int id, boolean single) throws Exception {
    Intent i = new Intent(app, ArticleActivity.class).putExtra("articleId", id).putExtra("isSingle", single);
    var c = Robolectric.buildActivity(ArticleActivity.class, i).setup();
    // The title stays empty until the article has loaded, so a non-empty title marks the activity
    // as ready.
    waitFor(() -> title(c.get()).length() > 0);
    return c;
  }

  private DatabaseHelper db() { return OpenHelperManager.getHelper(app, DatabaseHelper.class); }

  private static String title(ArticleActivity a) {
    TextView t = (TextView) a.findViewById(R.id.textView_title);
    return t == null ? "" : t.getText().toString();
  }

  private Intent share(ArticleActivity a) {
    // Clicks the menu item with id 20, which is expected to open a chooser wrapping an ACTION_SEND
    // intent under EXTRA_INTENT.
    shadowOf(a).clickMenuItem(20);
    Intent c = shadowOf(a).getNextStartedActivity(), send = c.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, c.getAction());
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  @Test
  public void pagerLoadsNextPageSharesAndGoesUp() throws Exception {
    sync();
    // Waits until 20 stored articles have content before opening one.
    waitFor(() -> db().getArticleDao().queryBuilder().where().isNotNull("content").countOf() == 20);
    var a = open(1025, false).get();
    assertEquals("Jarni mody 25", title(a));
    assertTrue(shadowOf((WebView) a.findViewById(R.id.webView_content)).getLastLoadDataWithBaseURL().data.contains("Text clanku 25"));
    var pager = (ViewPager) a.findViewById(R.id.viewPager_articles);
    // The pager starts with ten articles. Moving to the last one makes it load page 1 from the
    // API, giving 20, with exactly one hit on that path.
    assertEquals(10, pager.getAdapter().getCount());
    for (int p = 1; p < 10; p++) pager.setCurrentItem(p);
    waitFor(() -> pager.getAdapter().getCount() == 20);
    assertEquals(1, server.hits("/api/1/articles/1"));
    var send = share(a);
    // The shared subject and link belong to the page now shown, not to the article 1025 that was
    // opened.
    assertEquals("Vareni s Easy 16", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("http://periodical.example/article/1016", send.getStringExtra(Intent.EXTRA_TEXT));
    shadowOf(a).clickMenuItem(android.R.id.home);
    var up = shadowOf(a).getNextStartedActivity();
    assertEquals(EasyActivity.class.getName(), up.getComponent().getClassName());
    // The flags must equal CLEAR_TOP exactly, with no other flags set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());
    assertTrue(a.isFinishing());
  }

  @Test
  public void singleNotStoredIsFetchedAndStored() throws Exception {
    var a = open(1001, true).get();
    assertEquals("Vareni s Easy 1", title(a));
    assertNotNull(db().getArticleDao().queryForId(1001));
    assertEquals("http://periodical.example/article/1001", share(a).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void preferencesSaveAndApply() throws Exception {
    var c = open(1025, true);
    var a = c.get();
    var web = (WebView) a.findViewById(R.id.webView_content);
    assertEquals(16, web.getSettings().getDefaultFontSize());
    shadowOf(a).clickMenuItem(30);
    // An always-true condition just idles the main looper once, so the dialog fragment gets shown.
    waitFor(() -> true);
    var d = (AlertDialog) ((PreferencesDialogFragment) a.getSupportFragmentManager()
        .findFragmentByTag("preferences")).getDialog();
    ((CheckBox) d.findViewById(R.id.checkBox_defaultBrightness)).setChecked(false);
    ((SeekBar) d.findViewById(R.id.seekBar_brightness)).setProgress(40);
    ((Spinner) d.findViewById(R.id.spinner_textSize)).setSelection(4);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    // Seek bar 40 is saved as brightness 40 and spinner index 4 as text scale 1.4. The web view's
    // default size of 16 then becomes 22, which is 16 × 1.4 = 22.4 truncated.
    assertEquals(40, new Config(a).getBrightness());
    assertEquals(1.4f, new Config(a).getTextSize(), 0f);
    assertEquals(22, web.getSettings().getDefaultFontSize());
    // Saving stores the brightness without applying it to the window; the pause and resume below
    // apply 0.4.
    assertNotEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0f);
    c.pause().resume();
    assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0f);
    shadowOf(a).clickMenuItem(30);
    waitFor(() -> true);
    d = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) d.findViewById(R.id.checkBox_defaultBrightness)).setChecked(true);
    // Ticking default brightness in the open dialog changes nothing until confirmed, and
    // cancelling leaves 0.4 in place.
    assertNotEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0f);
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0f);
  }
}
