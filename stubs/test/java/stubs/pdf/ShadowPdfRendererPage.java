// Stand-in for a page of the PDF renderer under Robolectric (see ShadowPdfRenderer): an A4 sheet
// drawn white with its page number.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  private ShadowPdfRenderer renderer;
  private int index;
  private boolean closed;

  @Implementation
  protected void __constructor__(PdfRenderer pdfRenderer, int index) {
    this.renderer = Shadow.extract(pdfRenderer);
    this.index = index;
  }

  @Implementation
  protected int getIndex() {
    return index;
  }

  @Implementation
  protected int getWidth() {
    // Every page reports A4 in points, not its size in the file.
    return 595;
  }

  @Implementation
  protected int getHeight() {
    return 842;
  }

  /**
   * Ignores and never validates destClip, transform and renderMode, unlike the real method.
   */
  @Implementation
  protected void render(Bitmap bitmap, Rect destClip, Matrix transform, int renderMode) {
    if (closed) throw new IllegalStateException("Already closed");
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(bitmap.getHeight() / 10f);
    canvas.drawText(String.valueOf(index + 1), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
  }

  @Implementation
  protected void close() {
    if (closed) throw new IllegalStateException("Already closed");
    closed = true;
    renderer.currentPage = null;
  }

  @Implementation
  protected void finalize() {
  }
}
