/*
 * Static helpers with no shared state. They give screen size and ratio from the display metrics,
 * convert dip and sp to pixels, and take the last path segment of an extra's link. downloadFile is
 * blocking: it streams a URL's body to a file and reports progress. Because it does network and
 * disk I/O on the calling thread, callers need to run it off the Android main thread.
 */
package cz.sylero.easy;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen sizes, unit conversions, extra links and file downloads.
 */
public class EasyUtils {

    public interface FileDownloadListener {
        void publishProgress(int progressPercent);
    }

    /**
     * Width in portrait, i.e. the smaller side of the screen, whatever the orientation now.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int getCurrentScreenWidth(Context context) {
        // Width in the current orientation, so unlike getScreenWidth it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The smaller side over the larger, e.g. 0.5625 for 1080 x 1920.
     */
    public static float getScreenRatio(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (float) Math.min(dm.widthPixels, dm.heightPixels) / Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static float convertDipToPx(float dip, Context context) {
        // Scales by screen density: 10 dip at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static float convertSpToPx(float sp, Context context) {
        // Also applies the user's font scale, so the result can differ from convertDipToPx for the
        // same number.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * The extra's mark is the link's last path segment: ".../extra/video1" gives "video1".
     */
    public static String parseExtraUrl(String link) {
        // The query is not part of the path, so ".../extra/video1?x=1" still gives "video1".
        return Uri.parse(link).getLastPathSegment();
    }

    /**
     * Saves the body of the URL to the path, telling the listener each new whole percent.
     */
    public static void downloadFile(String url, String path, FileDownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 throws before the file is opened, so such a response
            // creates no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown or exceeds int range; progress
            // then stays at 0.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // done * 100 is computed in long, so large files don't overflow: 3000 of 12000
                    // bytes gives 25. Each new whole percent is reported once, and with no known
                    // length only 0 is reported, once.
                    int now = length > 0 ? (int) (done * 100 / length) : 0;
                    if (now != percent) {
                        percent = now;
                        listener.publishProgress(percent);
                    }
                }
            } finally {
                // Runs whether the copy finishes or fails. An IOException still reaches the
                // caller, and whatever was already written stays at path.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
