/*
 * Base for tests that sync against ApiServer under Robolectric, with the PDF renderer shadows
 * installed. The server is started once, kept in a static field and reused by later test classes.
 * Before each test the shared ORMLite helper is cleared. waitFor and sync let tests carry
 * background work through to completion by idling the main looper between checks.
 */
package cz.sylero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.sylero.easy.sync.EasySyncHelper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import stubs.pdf.ShadowPdfRenderer;
import stubs.pdf.ShadowPdfRendererPage;

/**
 * Tests against the API stand-in: each starts with an empty database and no sync.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
public abstract class ApiTestBase {
    protected static ApiServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and never stopped, so later test classes reuse the same server; useAsProxy is
        // applied again for each class.
        if (server == null) {
            server = ApiServer.start();
        }
        server.useAsProxy();
    }

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the shared helper makes the next OpenHelperManager.getHelper build a new one
        // for this test's application.
        OpenHelperManager.setHelper(null);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a whole sync and waits for its end. */
    protected void sync() throws Exception {
        // An array, so the anonymous listener can set the flag that the lambda below reads.
        final boolean[] done = {false};
        EasySyncHelper helper = new EasySyncHelper(app);
        helper.setOnFinishListener(new EasySyncHelper.OnFinishListener() {
            public void onFinish() { done[0] = true; }
            public void onNewIssues() {}
            public void onNewArticles() {}
            public void onNewBlogs() {}
        });
        helper.performSync();
        waitFor(() -> done[0]);
    }
}
