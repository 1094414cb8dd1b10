/*
 * Opens easy.db at version 1 through ORMLite. onCreate builds the Article and Issue tables from
 * their classes, and onUpgrade drops both and rebuilds them. Each DAO getter creates its DAO on
 * first use and keeps it on the helper. SQL failures during create or upgrade are rethrown as
 * RuntimeException, because these callbacks cannot throw checked exceptions.
 */
package cz.sylero.easy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.sylero.easy.models.Article;
import cz.sylero.easy.models.Issue;

import java.sql.SQLException;

/**
 * ORMLite helper holding the article and issue tables. Get it through OpenHelperManager, which
 * shares one instance.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "easy.db";
	/**
	 * Raising this sends existing databases through onUpgrade, which discards their stored rows.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<Article, Integer> mArticleDao;
	private Dao<Issue, Integer> mIssueDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Article.class);
			TableUtils.createTable(connectionSource, Issue.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The tables only cache the API, so an upgrade drops them and the next sync fills them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// true makes the drop ignore errors, so a missing table does not stop the rebuild.
			TableUtils.dropTable(connectionSource, Article.class, true);
			TableUtils.dropTable(connectionSource, Issue.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Dao<Article, Integer> getArticleDao() throws SQLException {
		if (mArticleDao == null) {
			// Created once per helper; later calls return the same DAO instance.
			mArticleDao = getDao(Article.class);
		}
		return mArticleDao;
	}

	public Dao<Issue, Integer> getIssueDao() throws SQLException {
		if (mIssueDao == null) {
			mIssueDao = getDao(Issue.class);
		}
		return mIssueDao;
	}
}
