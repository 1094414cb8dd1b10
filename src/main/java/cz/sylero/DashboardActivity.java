/*
 * Shows a grid of dashboard tiles with no action bar title and opens the tapped tile's activity
 * through an explicit Intent. The tile list is built once in onCreate and given to the adapter
 * before the grid is attached, so the click handler can look each tile up by its position.
 */
package cz.sylero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;

import cz.sylero.easy.activities.EasyActivity;
import cz.sylero.jobs.JobsActivity;

import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final GridView dashboard = (GridView) findViewById(R.id.dashboard);
        final DashboardAdapter adapter = new DashboardAdapter(this);
        adapter.setItems(createDashboardItems());
        dashboard.setAdapter(adapter);
        dashboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires the adapter to return the DashboardItem objects passed to
                // setItems; the tile's class becomes the Intent target.
                DashboardItem item = (DashboardItem) adapter.getItem(position);
                Intent i = new Intent(DashboardActivity.this, item.getActivity());
                startActivity(i);
            }
        });
    }

    /**
     * List order sets grid order, and each tile's class decides which screen its tap opens.
     */
    private List<DashboardItem> createDashboardItems() {
        List<DashboardItem> items = new ArrayList<DashboardItem>();
        items.add(new DashboardItem("\ufffd\ufffdst Easy", R.drawable.app_easy, EasyActivity.class));
        items.add(new DashboardItem("Nab\ufffddka pr\ufffdce", R.drawable.app_jobs, JobsActivity.class));
        items.add(new DashboardItem("Lok\ufffdtor slev", R.drawable.app_isic, JobsActivity.class));
        items.add(new DashboardItem("Seznamka", R.drawable.app_libimseti, JobsActivity.class));
        items.add(new DashboardItem("Self testy", R.drawable.app_unicorn, JobsActivity.class));
        return items;
    }
}
