/*
 * Shows one YouTube video as a page with its title, description and preview image, and an overlay
 * that opens the video when tapped. The video comes in through newInstance as a serialized
 * argument and is read back in onCreate. The views are filled only after RoboGuice has injected
 * them in onViewCreated.
 */
package cz.sylero.easy.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.sylero.R;
import cz.sylero.easy.models.YoutubeVideo;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class VideoFragment extends RoboFragment {

    @InjectView(R.id.imageView_preview) ImageView preview;
    @InjectView(R.id.overlay) ImageView overlay;
    @InjectView(R.id.textView_title) TextView title;
    @InjectView(R.id.textView_description) TextView description;

    /**
     * Shared Universal Image Loader singleton, which loads the preview into the ImageView
     * asynchronously.
     */
    ImageLoader mImageLoader = ImageLoader.getInstance();

    private YoutubeVideo mVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate and the argument read
        // run only once.
        setRetainInstance(true);
        mVideo = (YoutubeVideo) getArguments().getSerializable("video");
    }

    public static VideoFragment newInstance(YoutubeVideo video) {
        VideoFragment f = new VideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("video", video);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, which injects the views; with no video the views keep
        // what the layout defines.
        if (mVideo != null) updateViews();
    }

    private void updateViews() {
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
        title.setTypeface(tf);
        title.setText(mVideo.title);
        description.setText(mVideo.description);

        mImageLoader.displayImage(mVideo.youtubePreview, preview);

        overlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                playVideo(mVideo.youtubeID);
            }
        });
    }

    private void playVideo(String youtubeId) {
        // Builds a YouTube watch URL from the id and lets the system pick the app that handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeId));
        startActivity(intent);
    }
}
