/*
 * Fragment for one issue page. The guid is passed through its arguments bundle and read back in
 * onCreate. onCreateView inflates the issue layout and keeps references to its image, progress bar
 * and title views.
 */
package cz.sylero.easy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.sylero.R;

public class IssueItemFragment extends Fragment {

    private static final String ISSUE_ID = "guid";
    private int mIssueId;

    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private TextView mTitle;

    /**
     * Arguments are used instead of constructor parameters because the system recreates fragments
     * through the no-argument constructor and restores the bundle.
     */
    static IssueItemFragment newInstance(int guid) {
        IssueItemFragment f = new IssueItemFragment();
        Bundle args = new Bundle();
        args.putInt(ISSUE_ID, guid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a fragment created without arguments.
        mIssueId = getArguments() != null ? getArguments().getInt(ISSUE_ID) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.item_issue, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView_issue);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
        mTitle = (TextView) v.findViewById(R.id.textView_title);

        return v;
    }

    @Override
   public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);

   }
}
