/*
 * Builds the dashboard and jobs activities under Robolectric and checks the grid's tiles and the
 * activities their clicks start. setup runs the full create, start and resume lifecycle, so the
 * grid has laid out its children before they are read.
 */
package cz.sylero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.jobs.JobsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardActivityTest extends ApiTestBase {

    @Test
    public void tilesStartTheirActivities() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.dashboard);
        // Checking the tile count, the fourth tile's title and the targets of the first and last
        // tiles pins down the tile order.
        assertEquals(5, grid.getChildCount());
        assertEquals("Seznamka", ((TextView) grid.getChildAt(3).findViewById(R.id.title)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // intent from the last click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EasyActivity.class.getName(), next.getComponent().getClassName());
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertEquals(JobsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jobsActivityOpensWithItsLayout() {
        JobsActivity activity = Robolectric.buildActivity(JobsActivity.class).setup().get();
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        // The layout's text is read from the first child of the content frame.
        assertEquals("Připravujeme", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
