package stubs.host;

import android.widget.GridView;
import android.widget.TextView;

import cz.sylero.DashboardActivity;
import cz.sylero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.api.ApiServer;

/**
 * Stand-in for an Android device: starts the API stand-in, points the JVM's HTTP proxy at it,
 * launches the launcher activity (DashboardActivity) under Robolectric and prints what its
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer.start().useAsProxy();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        GridView dashboard = (GridView) activity.findViewById(R.id.dashboard);
        System.out.println("DashboardActivity shows " + dashboard.getChildCount() + " tiles:");
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            System.out.println("  " + ((TextView) dashboard.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
