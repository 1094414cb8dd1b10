/*
 * Shows text as a vertical stack of one TextView per wrapped line, each with its own background
 * colour, so the highlight follows the uneven line ends instead of filling a box. setText first
 * adds one TextView holding the whole text and waits for its first global layout to learn where
 * the lines break. It then replaces that view with one view per line and reports the line count to
 * the listener. The styling setters must be called before setText, because their values are read
 * only when views are created.
 */
package cz.sylero.easy.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.sylero.easy.EasyUtils;

public class HighlightTextView extends LinearLayout {
	
	private Typeface mTypeface;
	private float mTextSize;
	private int mTextColor;
	private int mHighlightColor;
	private String mText;
	/**
	 * Set on the first layout; after that, setText and later layout callbacks do nothing, so the
	 * text can be set only once.
	 */
	private boolean mIsCreated;
	private OnLayoutReadyListener mOnLayoutReadyListener;
	
	public HighlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}
	
	public void setTextColor(int color) {
		mTextColor = color;
	}
	
	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(CharSequence text) {
		if(mIsCreated) {
			return;
		}
		// The cast needs a String; any other CharSequence, such as a styled span, throws.
		mText = (String) text;
		removeAllViews();
		final TextView textView = createTextView(text);
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if(!mIsCreated) {
					mIsCreated = true;
					// split the laid-out text into one highlighted view per line
					int count = textView.getLineCount();
					int start = 0;
					Layout layout = textView.getLayout();
					String[] lines = new String[count];
					for(int i=0; i<count; i++) {
						int end = layout.getLineEnd(i);
						// Each line starts where the previous one ended and keeps its trailing
						// space: for "Hello world" broken after "Hello ", the lines are "Hello "
						// and "world".
						lines[i] = text.subSequence(start, end).toString();
						start = end;
					}
					removeAllViews();
					createLines(lines);
					if(mOnLayoutReadyListener != null) {
						mOnLayoutReadyListener.onReady(lines.length);
					}
				}
			}
		});
	}

	private void createLines(CharSequence[] lines) {
		for(CharSequence line : lines) {
			createTextView(line);
		}
	}

	private TextView createTextView(CharSequence text) {
		TextView textView = new TextView(getContext());
		int paddingLR = (int)EasyUtils.convertDipToPx(8, getContext());
		int paddingTB = (int)EasyUtils.convertDipToPx(2, getContext());
		int marginBottom = (int)EasyUtils.convertDipToPx(4, getContext());
		textView.setTypeface(mTypeface);
		// The size is taken as raw pixels, not sp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		textView.setTextColor(mTextColor);
		textView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, marginBottom);
		textView.setLayoutParams(params);
		textView.setBackgroundColor(mHighlightColor);
		textView.setText(text);
		addView(textView);
		return textView;
	}

	public interface OnLayoutReadyListener {
		public void onReady(int linesCount);
	}
	
	public void setOnLayoutReadyListener(OnLayoutReadyListener l) {
		mOnLayoutReadyListener = l;
	}
	
}
