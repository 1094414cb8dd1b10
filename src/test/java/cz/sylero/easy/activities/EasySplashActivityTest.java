/*
 * Checks the first-run hand-off between EasyActivity and EasySplashActivity. With no recorded
 * sync, the main screen finishes and starts the splash screen, which syncs, records the time and
 * reopens the main screen. Without a network, the splash shows a toast, closes and starts nothing.
 */
package cz.sylero.easy.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cz.sylero.ApiTestBase;
import cz.sylero.easy.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EasySplashActivityTest extends ApiTestBase {

    @Test
    public void firstRunSyncsThenOpensEasy() throws Exception {
        // create() alone is enough here, because EasyActivity already finishes during onCreate
        // when no sync has been recorded.
        EasyActivity easy = Robolectric.buildActivity(EasyActivity.class).create().get();
        assertTrue(easy.isFinishing());
        Intent next = shadowOf(easy).getNextStartedActivity();
        assertEquals(EasySplashActivity.class.getName(), next.getComponent().getClassName());

        // The splash is built from the very intent EasyActivity started, so it sees whatever that
        // intent carries.
        EasySplashActivity splash = Robolectric.buildActivity(EasySplashActivity.class, next).setup().get();
        waitFor(splash::isFinishing);
        assertTrue(new Config(app).getLastSync() > 0);
        assertEquals(EasyActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsToastAndCloses() {
        // A null active network makes the device look offline before the splash activity is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EasySplashActivity splash = Robolectric.buildActivity(EasySplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        // Only the start of the toast text is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nepoda"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
