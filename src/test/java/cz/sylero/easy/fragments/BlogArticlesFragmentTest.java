/*
 * Checks the blogs tab, the third pager page, using ArticlesFragmentTest's helpers. A row shows
 * the author followed by a colon, plus the title. A click opens the blog with isBlog true, and
 * scrolling loads the second page.
 */
package cz.sylero.easy.fragments;

import static cz.sylero.easy.fragments.ArticlesFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.activities.EasyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlogArticlesFragmentTest extends ApiTestBase {

    @Test
    public void listsBlogsWithAuthorPagesAndOpens() throws Exception {
        sync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) openTab(activity, 2, R.id.listView_articles, 10);
        ListView lv = ptr.getRefreshableView();
        // As in the articles list, ListView position 1 is the row after the header: the newest
        // blog, 2012.
        View row = row(lv, 1);
        TextView author = (TextView) row.findViewById(R.id.textView_author);
        assertEquals(View.VISIBLE, author.getVisibility());
        assertEquals("Jana Novakova:", author.getText().toString());
        assertEquals("Blog 12", ((TextView) row.findViewById(R.id.textView_title)).getText().toString());

        lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(2012, open.getIntExtra("articleId", 0));
        assertTrue(open.getBooleanExtra("isBlog", false));

        // There are twelve blogs in all, so the second page adds only two. Adapter position 11 is
        // the oldest, 2012 - 11 = 2001.
        scrollsToNextPage(ptr, "/api/1/blogs/1", 12, 11, 2001);
    }
}
