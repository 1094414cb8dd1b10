/*
 * Checks PDFActivity with the PdfRenderer and its pages replaced by the Robolectric shadows from
 * stubs.pdf. A readable file shows the title from the issueTitle extra and one pager page per PDF
 * page, each rendered to a bitmap. A missing file shows the error toast and finishes.
 */
package cz.sylero.easy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cz.sylero.R;
import stubs.pdf.ShadowPdfRenderer;
import stubs.pdf.ShadowPdfRendererPage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
public class PDFActivityTest {

  // The file path goes in as the intent's data URI and the title as the issueTitle extra. setup()
  // brings the activity to a resumed, visible state before it is returned.
  private static PDFActivity open(String path) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
    i.putExtra("issueTitle", "Easy 2");
    return Robolectric.buildActivity(PDFActivity.class, i).setup().get();
  }

  @Test
  public void showsTitleAndRenderedPages() throws Exception {
    // easy_2.pdf has three pages.
    PDFActivity activity = open(new File("stubs/data/files/easy_2.pdf").getAbsolutePath());
    assertEquals("Easy 2", ((TextView) activity.findViewById(R.id.textView_title)).getText().toString());
    ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager_pages);
    assertEquals(3, pager.getAdapter().getCount());

    // Pages render on their own threads and post back to the main looper.
    ImageView page = null;
    // Polls for up to five seconds. Each round idles the main looper so that results posted by the
    // render threads run, and the loop stops once the first page holds a drawable. If time runs
    // out, page may still be null or empty and the checks below fail.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      page = pager.getChildCount() > 0 ? (ImageView) pager.getChildAt(0) : null;
      if (page != null && page.getDrawable() != null) break;
    }
    assertTrue(page.getDrawable() instanceof BitmapDrawable);
    assertTrue(((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() > 0);
  }

  @Test
  public void missingFileShowsErrorAndFinishes() {
    // The path names no file, so the activity is expected to finish at once with
    // R.string.error_pdf as its toast.
    PDFActivity activity = open("/nonexistent/easy_9.pdf");
    assertTrue(activity.isFinishing());
    assertEquals(activity.getString(R.string.error_pdf), ShadowToast.getTextOfLatestToast());
  }
}
