/*
 * onCreate opens the file at the intent data's path read-only and builds a PdfRenderer; on any
 * failure it shows an error and finishes. PagesAdapter creates an ImageView per pager page, and
 * renderPage draws that page through mExecutor at screen width, then hands the bitmap back on the
 * UI thread. Render tasks and onDestroy lock the renderer, so tasks run one at a time and none
 * opens a page after close.
 */
package cz.sylero.easy.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.BitmapHolder;

import java.io.File;
import java.util.concurrent.Executor;

import cz.sylero.R;

/**
 * Reads a downloaded issue: the PDF file given as the intent's data, one page per pager page.
 * Pages are rendered on their own threads; the renderer allows one open page at a time.
 */
public class PDFActivity extends Activity {

  private final Executor mExecutor = new ThreadPerTaskExecutor();
  private PdfRenderer mRenderer;
  /**
   * Set under the renderer's lock in onDestroy, and checked by render tasks inside the same lock,
   * so no task opens a page on a closed renderer.
   */
  private boolean mClosed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pdf);

    Uri uri = getIntent().getData();
    ParcelFileDescriptor fd = null;
    try {
      fd = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
      mRenderer = new PdfRenderer(fd);
    } catch (Exception e) {
      // Missing, unreadable or not a PDF (or no data at all): nothing to show.
      Log.w("PDFActivity", "Cannot open " + uri, e);
      try {
        // fd is non-null only if open succeeded, so this closes the descriptor when building the
        // renderer fails.
        if (fd != null) fd.close();
      } catch (Exception ignored) {
      }
      Toast.makeText(this, R.string.error_pdf, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // The "downloaded" notification passes no title: the file name stands in for it.
    String title = getIntent().getStringExtra("issueTitle");
    ((TextView) findViewById(R.id.textView_title)).setText(title != null ? title : uri.getLastPathSegment());
    ((ViewPager) findViewById(R.id.viewPager_pages)).setAdapter(new PagesAdapter(mRenderer.getPageCount()));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mRenderer != null) {
      synchronized (mRenderer) {
        mClosed = true;
        mRenderer.close();
      }
    }
  }

  private void renderPage(final int index, final ImageView image) {
    final BitmapHolder holder = new BitmapHolder();
    // Each call tags the view with a new holder, so the UI callback can tell whether its result is
    // still the current one for this view.
    image.setTag(holder);
    // Read on the UI thread before the task starts.
    final int width = getResources().getDisplayMetrics().widthPixels;
    mExecutor.execute(new Runnable() {
      public void run() {
        synchronized (mRenderer) {
          if (mClosed) return;
          PdfRenderer.Page page = mRenderer.openPage(index);
          // The height keeps the page's aspect ratio: a 595 x 842 page at width 1080 gives 1080 *
          // 842 / 595 = 1528 px after integer division.
          Bitmap bm = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
          // A new bitmap starts transparent, so the page is drawn over white.
          bm.eraseColor(Color.WHITE);
          page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          // Closed while the lock is still held, so the next task can open its page.
          page.close();
          holder.setBm(bm);
        }
        runOnUiThread(new Runnable() {
          public void run() {
            // The page may have been swiped away meanwhile.
            if (image.getTag() == holder) image.setImageBitmap(holder.getBm());
          }
        });
      }
    });
  }

  private class PagesAdapter extends PagerAdapter {
    private final int mCount;

    PagesAdapter(int count) {
      mCount = count;
    }

    @Override
    public int getCount() {
      return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the ImageView itself as the page's key, so the key and the view
      // are the same object.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ImageView image = new ImageView(PDFActivity.this);
      container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      renderPage(position, image);
      return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ImageView image = (ImageView) object;
      container.removeView(image);
      // The render task may still be running; clearing the tag makes its UI callback skip this
      // view.
      BitmapHolder holder = (BitmapHolder) image.getTag();
      image.setTag(null);
      image.setImageBitmap(null);
      holder.recycle();
    }
  }
}
