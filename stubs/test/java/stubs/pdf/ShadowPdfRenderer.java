// Stand-in for the PDF renderer under Robolectric: the real android.graphics.pdf.PdfRenderer fails
// there in its constructor (NoSuchMethodError ... FileDescriptor.getOwnerId$()), and Robolectric
// has no shadow for it. This one counts the pages of the file and hands out Pages that
// ShadowPdfRendererPage draws as plain numbered sheets.
package stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private int pageCount;
  private boolean closed;
  PdfRenderer.Page currentPage;

  /**
   * Unlike the real renderer, a password-protected file throws no SecurityException; any %PDF file
   * with a page marker opens.
   */
  @Implementation
  protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
    // Not closed: the renderer owns the descriptor until close().
    @SuppressWarnings("resource")
    FileInputStream in = new FileInputStream(fd.getFileDescriptor());
    in.getChannel().position(0);
    String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    Matcher m = PAGE.matcher(text);
    while (m.find()) pageCount++;
    if (!text.startsWith("%PDF") || pageCount == 0) {
      throw new IOException("file not in PDF format or corrupted");
    }
    input = fd;
  }

  @Implementation
  protected int getPageCount() {
    check();
    return pageCount;
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    check();
    if (currentPage != null) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= pageCount) throw new IllegalArgumentException("Invalid page index");
    currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    return currentPage;
  }

  @Implementation
  protected void close() {
    check();
    closed = true;
    try {
      input.close();
    } catch (IOException ignored) {
    }
  }

  @Implementation
  protected void finalize() {
  }

  private void check() {
    if (closed) throw new IllegalStateException("Already closed");
  }
}
