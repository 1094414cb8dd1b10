/*
 * Backs the dashboard grid. setItems swaps in the whole list and asks the view to redraw. getView
 * inflates item_dashboard only when there is no recycled view, then fills its image and title from
 * the DashboardItem at that position.
 */
package cz.sylero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard tiles: each shows its item's image above its title.
 */
public class DashboardAdapter extends BaseAdapter {
    private final Context mContext;
    private List<DashboardItem> mItems = new ArrayList<DashboardItem>();

    public DashboardAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<DashboardItem> items) {
        // The list is kept rather than copied, so later changes by the caller show up only after
        // another notifyDataSetChanged.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already holds item_dashboard's children, so only a null convertView
        // needs inflating.
        View v = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_dashboard, parent, false);
        DashboardItem item = mItems.get(position);
        ((ImageView) v.findViewById(R.id.image)).setImageResource(item.getImage());
        ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
        return v;
    }
}
