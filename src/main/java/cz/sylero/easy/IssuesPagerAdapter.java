package cz.sylero.easy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import cz.sylero.R;
import cz.sylero.easy.models.Issue;

import java.util.List;

public class IssuesPagerAdapter extends PagerAdapter {

    /**
     * Fraction of the screen width removed from the cover width. A 720 px screen gives 720 - 216 =
     * 504 px.
     */
    public static final float HORIZONTAL_MARGIN = 0.30f;

    List<Issue> mIssues;

    ImageLoader mImageLoader = ImageLoader.getInstance();
    DisplayImageOptions mImageOptions;

    private OnIssueClickListener mOnIssueClickListener;
    private final Activity mContext;

    /**
     * 1.0 makes each page a full pager width.
     */
    private float mPageWidth = 1.f;

    public interface OnIssueClickListener {
        public void onIssueClick(Issue issue, View v);
    }

    public void setData(List<Issue> issues) {
        mIssues = issues;
    }

    @SuppressWarnings("deprecation")
    public IssuesPagerAdapter(Activity context) {
        mContext = context;
        mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .cacheOnDisc()
            .resetViewBeforeLoading()
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();
    }

    // Create the page for the given position.  The adapter is responsible
    // for adding the view to the container given here, although it only
    // must ensure this is done by the time it returns from finishUpdate().
    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(View collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With no parent, the layout params set on the layout root are not applied.
        final View view = inflater.inflate(R.layout.item_issue, null);

        // setData() must be called before the pager asks for pages; getCount() reads the same
        // list.
        final Issue issue = mIssues.get(position);

        final ImageView image = (ImageView) view.findViewById(R.id.imageView_issue);
        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.progress);
        TextView title = (TextView) view.findViewById(R.id.textView_title);

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = (int)(EasyUtils.getScreenWidth(mContext) - EasyUtils.getScreenWidth(mContext) * HORIZONTAL_MARGIN);
        // Height follows width by a fixed factor, so 504 px wide gives 715 px high.
        params.height = (int)(params.width * 1.4187644f);
        image.setLayoutParams(params);
        // The spinner is shown when loading starts and hidden on both failure and success, unless
        // the issue is downloading.
        mImageLoader.displayImage(issue.thumbnailURL, image, mImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(mContext, "Nepoda\ufffdilo se na\ufffd\ufffdst ob\ufffdlku (Chyba " + failReason + ")", Toast.LENGTH_SHORT).show();
                if (!issue.isDownloading)
                    spinner.setVisibility(View.GONE);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!issue.isDownloading)
                    spinner.setVisibility(View.GONE);
            }
        });

        final ImageView overlay = (ImageView) view.findViewById(R.id.overlay);
        // The overlay shares the same params object as the image, so it matches the cover size,
        // and changing one changes both.
        overlay.setLayoutParams(params);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after pages already exist.
                if (mOnIssueClickListener != null)
                    mOnIssueClickListener.onIssueClick(issue, view);
            }
        });

        title.setText(issue.title);
        ViewGroup.LayoutParams titleParams = title.getLayoutParams();
        // The title is given the cover's width.
        titleParams.width = params.width;
        title.setLayoutParams(titleParams);

        // A downloading issue keeps its spinner visible, has a grey tint on the cover and ignores
        // clicks on the overlay.
        if (issue.isDownloading) {
            view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            image.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            overlay.setClickable(false);
        }
        
        ((ViewPager) collection).addView(view, 0);

        // The view itself is the key object that isViewFromObject() compares against.
        return view;
    }

    // Return the title of the item at <var>position</var>.  This is important
    // as what this method returns is what is displayed in the
    // {@link PagerTitleStrip}.  If you don't want a title at a
    // particular position, you can return null.
    @Override
    public CharSequence getPageTitle(int position) {
        Issue issue = mIssues.get(position);
        // Drops the common prefix so the title strip shows only the rest, for example "Easy
        // Magazine 5" becomes "5".
        return issue.title.replace("Easy Magazine ", "");
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view created in instantiateItem().
        container.removeView((View) object);
    }

    /**
     * Determines whether a page View is associated with a specific key object as returned by
     * {@link #instantiateItem(View, int)}. This method is required for a PagerAdapter to
     * function properly.
     * @param view
     *            Page View to check for association with <code>object</code>
     * @param object
     *            Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved; pages are rebuilt from mIssues.
        return null;
    }

    @Override
    public int getCount() {
        return mIssues.size();
    }

    public void setOnIssueClickListener(OnIssueClickListener listener) {
        mOnIssueClickListener = listener;
    };

    @Override
    public float getPageWidth(int position) {
        // Every page gets the same width. Values below 1.0 let neighbouring pages show at the
        // sides.
        return mPageWidth;
    }

    public void setPageWidth(float width) {
        mPageWidth = width;
    }
}
