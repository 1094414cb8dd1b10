/*
 * Tests the articles tab of EasyActivity after a sync, and holds static helpers that
 * BlogArticlesFragmentTest imports. openTab switches the pager and waits until a fragment's list
 * reaches a given row count. items unwraps the list adapter, row maps an adapter position to a
 * visible child, and scrollsToNextPage checks paging. The tests cover opening an article, loading
 * a second page on scroll, pull-to-refresh, the grid on large screens, a refresh that runs on
 * after its activity is destroyed, and DbLoader's filtering.
 */
package cz.sylero.easy.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.sylero.ApiTestBase;
import cz.sylero.R;
import cz.sylero.easy.Config;
import cz.sylero.easy.activities.ArticleActivity;
import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.db.DbLoader;
import cz.sylero.easy.models.Article;
import cz.sylero.easy.views.HighlightTextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ArticlesFragmentTest extends ApiTestBase {

    /**
     * Advances the main looper clock by 100 ms and runs everything posted up to then, such as
     * scroll and layout callbacks.
     */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View openTab(EasyActivity a, int tab, int id, int count) throws Exception {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // Matches the tag the support FragmentPagerAdapter gives a page fragment, so the chosen
        // tab's fragment can be found once the pager has created it.
        String tag = "android:switcher:" + pager.getId() + ":" + tab;
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View list = a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
        // The list view can exist before its rows do, so the helper also waits for the expected
        // count, for example 10 for the first page of articles.
        waitFor(() -> items(list).getCount() == count);
        return list;
    }

    static ListAdapter items(View list) {
        // The PullToRefresh wrapper holds the real AdapterView. A ListView with header or footer
        // views wraps its adapter in HeaderViewListAdapter, so that layer is removed to count and
        // look up data rows only.
        Adapter a = ((PullToRefreshBase<AdapterView<?>>) list).getRefreshableView().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : (ListAdapter) a;
    }

    static View row(ListView lv, int position) {
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position. A row scrolled out of view gives null.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Scrolls to the tenth row and checks that one request for the second page adds its items. */
    static void scrollsToNextPage(PullToRefreshListView ptr, String path, int count, int position, long id) throws Exception {
        // Comparing the hit count before and after proves exactly one request for the page, not
        // one per scroll callback.
        int hits = server.hits(path);
        // Row 10 is the first past a ten-item page; bringing it into view is what the test expects
        // to fetch the next page.
        ptr.getRefreshableView().setSelection(10);
        frames();
        waitFor(() -> items(ptr).getCount() == count);
        assertEquals(id, items(ptr).getItemId(position));
        assertEquals(hits + 1, server.hits(path));
    }

    private static void touch(View v, int action, float y) {
        // Both event times are zero; only the action and the y coordinate matter for the pull
        // gesture.
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
    }

    private static void pull(View ptr) {
        touch(ptr, MotionEvent.ACTION_DOWN, 10);
        // Moves down in 20-pixel steps from 20 to 600, 30 moves in all, a drag the test expects to
        // start a refresh when released.
        for (int y = 20; y <= 600; y += 20) touch(ptr, MotionEvent.ACTION_MOVE, y);
        touch(ptr, MotionEvent.ACTION_UP, 600);
    }

    @Test
    public void listsPagesOpensAndRefreshes() throws Exception {
        sync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) openTab(activity, 1, R.id.listView_articles, 10);
        ListView lv = ptr.getRefreshableView();
        // ListView position 0 is the header that HeaderViewListAdapter wraps, so position 1 is the
        // newest article, 1025.
        assertEquals("Jarni mody 25", ((HighlightTextView) row(lv, 1).findViewById(R.id.textView_title)).getText());
        // Articles run newest first from 1025 after the header, so position 3 is guid 1023. That
        // guid must arrive as the articleId extra, with isBlog false.
        lv.performItemClick(row(lv, 3), 3, lv.getItemIdAtPosition(3));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1023, open.getIntExtra("articleId", 0));
        assertFalse(open.getBooleanExtra("isBlog", true));

        // The unwrapped adapter has no header, so position 10 is the eleventh article, 1025 - 10 =
        // 1015. A count of 20 shows the second page of ten arrived.
        scrollsToNextPage(ptr, "/api/1/articles/1", 20, 10, 1015);

        // A pull from the start only begins a refresh when the list shows its first row, so the
        // list is scrolled back first.
        lv.setSelection(0);
        frames();
        long before = new Config(app).getLastSync();
        pull(ptr);
        assertTrue(ptr.isRefreshing());
        // After the refresh the list is back to one page of ten, and the recorded sync time has
        // moved forward.
        waitFor(() -> !ptr.isRefreshing() && items(ptr).getCount() == 10);
        assertTrue(new Config(app).getLastSync() > before);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w820dp-h1200dp")
    public void largeScreenUsesGrid() throws Exception {
        sync();
        EasyActivity activity = Robolectric.buildActivity(EasyActivity.class).setup().get();
        View grid = openTab(activity, 1, R.id.gridView_articles, 21);
        assertNull(activity.findViewById(R.id.listView_articles));
        // The grid's adapter has no header offset, so position 0 is the newest article. Its last
        // position, 20, is not enabled, so it is not a clickable article.
        assertEquals(1025, items(grid).getItemId(0));
        assertFalse(items(grid).isEnabled(20));
    }

    @Test
    public void refreshOutlivesItsScreen() throws Exception {
        sync();
        ActivityController<EasyActivity> screen = Robolectric.buildActivity(EasyActivity.class).setup();
        View ptr = openTab(screen.get(), 1, R.id.listView_articles, 10);
        // Emptying the stored articles and clearing the last-sync time leaves the refresh started
        // below as the only way the time becomes positive again.
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getArticleDao().deleteBuilder().delete();
        new Config(app).removeLastSync();
        pull(ptr);
        assertTrue(((PullToRefreshBase<?>) ptr).isRefreshing());
        // The activity is destroyed while the refresh is still running. The wait then passes only
        // if the sync goes on to record its time without the screen.
        screen.pause().stop().destroy();
        waitFor(() -> new Config(app).getLastSync() > 0);
    }

    @Test
    public void loaderJoinsAllConditions() throws Exception {
        sync();
        HashMap<String, Object> where = new HashMap<String, Object>();
        where.put("isBlog", false);
        where.put("guid", 1020);
        // loadInBackground runs on the test thread with both map entries as conditions. Article
        // 1020 matches isBlog false together with guid 1020, but switching isBlog to true leaves
        // no match. So the entries are combined with AND, not OR.
        List<Article> found = new DbLoader<Article>(app, Article.class, where).loadInBackground();
        assertEquals(1, found.size());
        assertEquals(1020, found.get(0).guid);
        where.put("isBlog", true);
        assertTrue(new DbLoader<Article>(app, Article.class, where).loadInBackground().isEmpty());
    }
}
