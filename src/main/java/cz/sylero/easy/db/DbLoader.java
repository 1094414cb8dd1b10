package cz.sylero.easy.db;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads rows of one ORMLite entity class in the background, optionally filtered by column equality
 * and sorted by one column. The last delivered list is kept in mItems, so a restart delivers it
 * again without a new query.
 */
public class DbLoader<E> extends AsyncTaskLoader<List<E>> {
	
	/**
	 * Last delivered result. Null means nothing is loaded yet or the loader was reset, and
	 * onStartLoading then starts a fresh load.
	 */
	List<E> mItems;
	
	private final Class<E> clazz;
	
	private HashMap<String, Object> where;
	
	private String orderBy;
	/**
	 * Read only when orderBy is non-null. The shorter constructors leave it false.
	 */
	private boolean asc;
	
	public DbLoader(Context context, Class<E> clazz) {
		super(context);
		
		this.clazz = clazz;
	}
	
	public DbLoader(Context context, Class<E> clazz, HashMap<String, Object> where) {
		this(context, clazz);
		this.where = where;
	}
	
	public DbLoader(Context context, Class<E> clazz, HashMap<String, Object> where, String orderBy, boolean asc) {
		this(context, clazz, where);
		this.orderBy = orderBy;
		this.asc = asc;
	}

	// THIS METHOD IS IN BACKGROUND!
	@Override
	public List<E> loadInBackground() {
		Context context = getContext();
		List<E> entries = null;
		try {
			Dao<E, Integer> itemDao = OpenHelperManager.getHelper(context, DatabaseHelper.class).getDao(clazz);
			QueryBuilder<E, Integer> queryBuilder = itemDao.queryBuilder();
			// Keys are column names and values are matched by equality. A null or empty map means
			// no filter.
			if (where != null && where.size() > 0) {
				// Each where() call starts over, so the conditions share one and are joined by AND.
				Where<E, Integer> clauses = queryBuilder.where();
				for (Map.Entry<String, Object> entry : where.entrySet()) {
					clauses.eq(entry.getKey(), entry.getValue());
				}
				clauses.and(where.size());
			}
			if (orderBy != null) {
				queryBuilder.orderBy(orderBy, asc);
			}
			PreparedQuery<E> preparedQuery = queryBuilder.prepare();
			entries = itemDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return entries;
	}
	
	 /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
	@Override
	public void deliverResult(List<E> items) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			if (items != null) {
				onReleaseResources(items);
			}
		}
		// Swap before delivering, so the previous list is released only after the new one has been
		// handed out.
		List<E> oldItems = mItems;
		mItems = items;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(items);
		}

		// At this point we can release the resources associated with
		// 'oldItems' if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldItems != null && oldItems != items) {
			onReleaseResources(oldItems);
		}
	}
	
	 /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mItems != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mItems);
        }

        // takeContentChanged clears the flag as it reads it, so a change reported while stopped
        // causes one reload here.
        if (takeContentChanged() || mItems == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<E> items) {
        super.onCanceled(items);

        // At this point we can release the resources associated with 'items'
        // if needed.
        onReleaseResources(items);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override 
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start always run a new query.
        if (mItems != null) {
            onReleaseResources(mItems);
            mItems = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<E> items) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

}
