/*
 * Checks the scanner tab, the fourth pager page. Its tutorial text carries an inline icon. The
 * scan button shows a toast when the device has no camera; with a camera, it starts
 * ZBarScannerActivity for a result. A scanned extra link then leads to VideoActivity.
 */
package cz.sylero.easy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.activities.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ScannerFragmentTest extends ApiTestBase {

    @Test
    public void scanButtonScansAndOpensExtra() throws Exception {
        // Recording a sync keeps EasyActivity open instead of handing off to the splash screen as
        // on a first run. No sync() call is needed for this tab.
        new Config(app).updateLastSync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":3") != null);
        ScannerFragment fragment = (ScannerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":3");
        Spanned tutorial = (Spanned) ((TextView) fragment.getView().findViewById(R.id.textView_tutorial)).getText();
        ImageSpan icon = tutorial.getSpans(0, tutorial.length(), ImageSpan.class)[0];
        // The first image span must start at 34 and end at 39, a five-character range of the
        // tutorial text.
        assertEquals(34, tutorial.getSpanStart(icon));
        assertEquals(39, tutorial.getSpanEnd(icon));

        ShadowActivity shadow = shadowOf(activity);
        fragment.getView().findViewById(R.id.button).performClick();
        // The camera feature has not been turned on yet, so this first click is expected to give
        // one toast and start nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadow.getNextStartedActivity());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        fragment.getView().findViewById(R.id.button).performClick();
        // The scan is recorded both as started for a result and as a plain started activity.
        // assertSame checks that both records hold the one intent; taking it from the plain queue
        // also clears that queue for the VideoActivity check.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertSame(scan, shadow.getNextStartedActivity());
        // The result carries the scanned text under SCAN_RESULT, here an extra link with mark
        // video1. FetchExtraContentHelperTest shows that mark leading to VideoActivity.
        shadow.receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://periodical.example/extra/video1"));
        // The video is started only after the extra has been fetched. peek waits for it without
        // taking it off the queue.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(VideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
