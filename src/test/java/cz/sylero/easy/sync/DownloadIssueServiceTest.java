/*
 * Tests an issue download from tap to reading. A tap on a cover plus a confirmed dialog marks the
 * issue as downloading and starts DownloadIssueService. The service run, made here by calling
 * onHandleIntent directly, writes the PDF, clears the flag, hides the progress view and posts a
 * notification that opens PDFActivity. A second tap then opens the file. A second test feeds the
 * service a download that breaks off and checks the issue is not counted as downloaded.
 */
package cz.sylero.easy.sync;

import static cz.sylero.easy.fragments.IssuesFragmentTest.issuePages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.activities.PDFActivity;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Issue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadIssueServiceTest extends ApiTestBase {

    @Test
    public void downloadsTappedIssueThenOpensIt() throws Exception {
        sync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        ViewGroup pager = issuePages(activity);
        View page = null;
        // The page for issue 2 is found by its title rather than by its child position.
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.textView_title);
            if (title.getText().toString().equals("Easy Magazine 2")) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.overlay).performClick();
        // The first tap asks for confirmation, and the positive button goes on to start the
        // download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the view and the database are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        View progress = page.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Dao<Issue, Integer> issues = OpenHelperManager.getHelper(app, DatabaseHelper.class).getIssueDao();
        assertTrue(issues.queryForId(2).isDownloading);

        // The started service is only recorded, not run. The test builds it and calls
        // onHandleIntent on the test thread, so the download is done when that call returns.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadIssueService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadIssueService.class, intent).create().get().onHandleIntent(intent);
        // The wait lets the service's report reach the page before the file and the notification
        // are checked.
        waitFor(() -> progress.getVisibility() == View.GONE);

        // Issue.getPdf(2) gives where issue 2 is stored. Its contents must equal the served
        // easy_2.pdf byte for byte.
        File pdf = new File(Issue.getPdf(2).toString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/easy_2.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
        assertFalse(issues.queryForId(2).isDownloading);
        // The notification is posted under id 2, the issue's id. Its content intent opens
        // PDFActivity with the file path as data.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PDFActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pdf.getPath(), open.getData().toString());

        // With the issue downloaded, the same overlay tap starts PDFActivity on the stored file.
        page.findViewById(R.id.overlay).performClick();
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(pdf.getPath(), read.getData().toString());
    }

    @Test
    public void brokenDownloadLeavesNoPdf() throws Exception {
        sync();
        // Port 0 picks a free port on loopback. A backlog of 1 covers the single connection the
        // service makes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = socket.accept()) {
                    // The request is read once and not parsed. The answer is headers plus one
                    // chunk of 8 bytes; the socket then closes without the zero-length closing
                    // chunk, so the body ends early.
                    s.getInputStream().read(new byte[8192]);
                    // a chunked body that breaks off after its first chunk
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n%PDF-1.4\r\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            // The ResultReceiver with a null handler only gives the service something to report
            // to.
            Intent intent = new Intent(app, DownloadIssueService.class).putExtra("id", 3).putExtra("title", "Easy Magazine 3")
                    .putExtra("contentURL", "http://127.0.0.1:" + socket.getLocalPort() + "/easy_3.pdf")
                    .putExtra("receiver", new ResultReceiver(null));
            // The service runs to its end inside the try block, so the socket stays open while the
            // accept thread answers.
            Robolectric.buildIntentService(DownloadIssueService.class, intent).create().get().onHandleIntent(intent);
        }
        // A transfer that breaks off must not leave issue 3 counted as downloaded.
        assertFalse(OpenHelperManager.getHelper(app, DatabaseHelper.class).getIssueDao().queryForId(3).isDownloaded());
    }
}
