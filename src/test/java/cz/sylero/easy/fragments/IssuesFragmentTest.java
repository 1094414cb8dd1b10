/*
 * Checks that the issues tab, after a sync, shows one cover page per issue with its title.
 * issuePages is shared with DownloadIssueServiceTest, which uses it to wait for and get the issues
 * pager.
 */
package cz.sylero.easy.fragments;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.activities.EasyActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IssuesFragmentTest extends ApiTestBase {

    /** Waits until the issues tab shows the three synced issues, and returns its pager. */
    public static ViewGroup issuePages(EasyActivity activity) throws Exception {
        // The pager is looked up again on each check because it may not exist yet when the
        // activity has just been set up.
        waitFor(() -> activity.findViewById(R.id.viewPager_issues) != null
                && ((ViewGroup) activity.findViewById(R.id.viewPager_issues)).getChildCount() == 3);
        return (ViewGroup) activity.findViewById(R.id.viewPager_issues);
    }

    @Test
    public void showsCoversWithTitles() throws Exception {
        sync();
        ViewGroup pager = issuePages(Robolectric.buildActivity(EasyActivity.class).setup().get());
        // The titles are compared as a set, so the order of the pager's children does not matter.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertNotNull(pager.getChildAt(i).findViewById(R.id.imageView_issue));
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.textView_title)).getText().toString());
        }
        assertEquals(Set.of("Easy Magazine 1", "Easy Magazine 2", "Easy Magazine 3"), titles);
    }
}
