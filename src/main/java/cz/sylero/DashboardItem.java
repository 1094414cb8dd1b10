/*
 * Immutable value for one dashboard tile: a label, a drawable resource id and the activity class
 * started when the tile is tapped.
 */
package cz.sylero;

public class DashboardItem {
    private final String mTitle;
    private final int mImage;
    private final Class<?> mActivity;

    public DashboardItem(String title, int image, Class<?> activity) {
        mTitle = title;
        mImage = image;
        mActivity = activity;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getImage() {
        return mImage;
    }

    public Class<?> getActivity() {
        return mActivity;
    }
}
