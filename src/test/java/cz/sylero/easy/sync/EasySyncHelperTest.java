/*
 * Runs EasySyncHelper against the API data and checks what it stores and which listener callbacks
 * it makes. syncWithCalls records the callbacks in order and returns once onFinish has been
 * called. The first test then syncs a second time, when nothing is new. The second test checks
 * that articles older than the newest ten are dropped.
 */
package cz.sylero.easy.sync;

import static org.junit.Assert.*;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import cz.sylero.ApiTestBase;
import cz.sylero.easy.Config;
import cz.sylero.easy.db.DatabaseHelper;
import cz.sylero.easy.models.Article;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EasySyncHelperTest extends ApiTestBase {

    private List<String> syncWithCalls() throws Exception {
        final List<String> calls = new ArrayList<>();
        EasySyncHelper helper = new EasySyncHelper(app);
        helper.setOnFinishListener(new EasySyncHelper.OnFinishListener() {
            public void onFinish() { calls.add("finish"); }
            public void onNewIssues() { calls.add("issues"); }
            public void onNewArticles() { calls.add("articles"); }
            public void onNewBlogs() { calls.add("blogs"); }
        });
        helper.performSync();
        // The test expects every other callback before onFinish, so the list is complete once
        // "finish" appears.
        waitFor(() -> calls.contains("finish"));
        return calls;
    }

    private static List<Article> stored(Dao<Article, Integer> dao, boolean blog) throws Exception {
        // Newest first by guid and filtered on isBlog, so index 0 holds the highest guid and index
        // 9 the tenth.
        return dao.query(dao.queryBuilder().orderBy("guid", false).where().eq("isBlog", blog).prepare());
    }

    @Test
    public void syncStoresNewestItemsAndTellsListeners() throws Exception {
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        Dao<Article, Integer> dao = db.getArticleDao();
        List<String> calls = syncWithCalls();
        assertTrue(calls.containsAll(List.of("issues", "articles", "blogs", "finish")));
        assertTrue(new Config(app).getLastSync() > 0);
        assertEquals(3, db.getIssueDao().countOf());
        // List pages leave out content, which arrives with each article's own request, so the
        // checks wait until no stored article lacks it.
        waitFor(() -> dao.queryBuilder().where().isNull("content").countOf() == 0);
        List<Article> articles = stored(dao, false), blogs = stored(dao, true);
        assertEquals(10, articles.size());
        // The ten stored articles run from 1025 down to 1016. shareURL, also missing from list
        // pages, must come from the detail request.
        assertEquals(1025, articles.get(0).guid);
        assertEquals(1016, articles.get(9).guid);
        assertEquals("http://periodical.example/article/1016", articles.get(9).shareURL);
        assertTrue(articles.get(0).isFeatured);
        assertEquals(10, blogs.size());
        assertEquals(2003, blogs.get(9).guid);
        assertEquals("Jana Novakova", blogs.get(9).author);

        // A second sync with nothing new reports only finish.
        assertEquals(List.of("finish"), syncWithCalls());
    }

    @Test
    public void syncDropsOlderStoredArticles() throws Exception {
        Dao<Article, Integer> dao = OpenHelperManager.getHelper(app, DatabaseHelper.class).getArticleDao();
        Article old = new Article();
        old.guid = 1001;
        // The epoch as release date puts article 1001 outside the ten newest, so the sync is
        // expected to delete it. Afterwards the tenth article is still 1016.
        old.releaseDate = new Date(0);
        dao.create(old);
        syncWithCalls();
        List<Article> articles = stored(dao, false);
        assertEquals(10, articles.size());
        assertEquals(1016, articles.get(9).guid);
    }
}
