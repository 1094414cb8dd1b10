package cz.sylero.easy.fragments;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.activities.EasyActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IssuesFragmentTest extends ApiTestBase {

    @Test
    public void showsCoversWithTitles() throws Exception {
        sync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.viewPager_issues) != null
                && ((ViewPager) activity.findViewById(R.id.viewPager_issues)).getChildCount() == 3);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager_issues);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertNotNull(pager.getChildAt(i).findViewById(R.id.imageView_issue));
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.textView_title)).getText().toString());
        }
        assertEquals(Set.of("Easy Magazine 1", "Easy Magazine 2", "Easy Magazine 3"), titles);
    }
}
