/*
 * Builds a preferences dialog from dialog_preferences with a brightness seek bar, a
 * default-brightness check box and a text size spinner of five multipliers. Opening the dialog
 * reads the stored values from Config; dragging the bar or toggling the box previews through
 * setWindowBrightness. Save stores brightness and, only when it changed, the text size, and then
 * calls the registered listener. setShowTextSize must be called before the dialog is built if the
 * text size row is to be hidden.
 */
package cz.sylero.easy.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import cz.sylero.R;
import cz.sylero.easy.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for brightness and text size. Brightness changes are previewed at once through
 * setWindowBrightness, but only Save writes them to Config; Cancel and Back return the window to
 * the stored brightness.
 */
public class PreferencesDialogFragment extends DialogFragment {

    /**
     * Created in onCreate, so it exists before onCreateDialog reads the stored values from it.
     */
    private Config mConfig;
    private Spinner textSize;
    private SeekBar brightness;
    private CheckBox defaultBrightness;

    /**
     * Told only when Save stores a text size different from the one stored before.
     */
    private OnTextSizeChangeListener mTextSizeListener;
    /**
     * Read once in onCreateDialog, so changing it later does not alter a dialog already built.
     */
    private boolean mShowTextSize = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = new Config(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_preferences, null);

        textSize = (Spinner) v.findViewById(R.id.spinner_textSize);
        brightness = (SeekBar) v.findViewById(R.id.seekBar_brightness);
        defaultBrightness = (CheckBox) v.findViewById(R.id.checkBox_defaultBrightness);

        builder.setTitle(R.string.preferences);
        builder.setView(v);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveConfig();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel counts as Back, so onCancel drops the preview.
                dialog.cancel();
            }
        });

        // Create brightness views
        createBrightnessViews();

        // Create textSize views
        if (mShowTextSize) {
            createTextSizeView();
        } else {
            // Show only brightness
            v.findViewById(R.id.label_textSize).setVisibility(View.GONE);
            // Without the text size row the brightness label is hidden too, and the title below
            // names the dialog instead.
            v.findViewById(R.id.label_brightness).setVisibility(View.GONE);
            textSize.setVisibility(View.GONE);
            // Replaces the title set earlier on the same builder.
            builder.setTitle(R.string.brightness);
        }

        return builder.create();
    }

    private void createBrightnessViews() {
        // A stored -1 means follow the system; any other value is the seek bar progress saved by
        // Save.
        int brightnessConfig = mConfig.getBrightness();
        final int systemBrightness = getSystemBrightness();

        // Any negative stored value puts the bar at the current system level, as converted by
        // getSystemBrightness.
        int brightnessProgress = brightnessConfig >= 0 ? brightnessConfig : systemBrightness;
        brightness.setProgress(brightnessProgress);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags preview; the setProgress call above ran before this listener was
                // attached, and programmatic changes are skipped anyway.
                if (fromUser)
                    mConfig.setWindowBrightness(progress);
            }
        });

        // Only exactly -1 checks the box; while it is checked the bar is disabled and keeps the
        // value shown at opening.
        boolean isDefault = brightnessConfig == -1; 
        defaultBrightness.setChecked(isDefault);
        brightness.setEnabled(!isDefault);
        // Attached after setChecked, so the initial state does not trigger a preview.
        defaultBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                brightness.setEnabled(!isChecked);
                // Checking previews the system level, and unchecking previews the bar's current
                // value again.
                if (isChecked)
                    mConfig.setWindowBrightness(systemBrightness);
                else 
                    mConfig.setWindowBrightness(brightness.getProgress());
            }
        });
    }

    private int getSystemBrightness() {
        // Fallback used when the system setting cannot be read.
        int systemBrightness = 127;
        try {
            systemBrightness = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Maps the system's 0 to 255 scale onto 0 to 100: 255 becomes 100, and the fallback 127
        // becomes 49 because the cast drops the fraction of 49.8.
        return (int) (systemBrightness / 2.55);
    }

    private void createTextSizeView() {
        List<TextSize> items = new ArrayList<TextSize>();
        // List order fixes the spinner positions; position 2 holds 1.0, the default.
        items.add(new TextSize(R.string.textSize_1, 0.8f));
        items.add(new TextSize(R.string.textSize_2, 0.9f));
        items.add(new TextSize(R.string.textSize_3, 1.0f));
        items.add(new TextSize(R.string.textSize_4, 1.2f));
        items.add(new TextSize(R.string.textSize_5, 1.4f));

        ArrayAdapter<TextSize> adapter = new ArrayAdapter<TextSize>(getActivity(), 
                android.R.layout.simple_spinner_item, items);
        textSize.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // A stored size of zero or less means none was chosen, so the spinner starts at 1.0.
        int position = 2;
        if (mConfig.getTextSize() > 0)
            position = getTextSizePosition(adapter, mConfig.getTextSize());
        textSize.setSelection(position);
    }

    private int getTextSizePosition(ArrayAdapter<TextSize> adapter, float multiplier) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Floats are compared exactly, so only a stored value equal to one of the five
            // constants matches; 1.1 would fall back to position 2.
            if (adapter.getItem(i).multiplier == multiplier)
                return i;
        }
        return 2;
    }

    private void saveConfig() {
        // Save brightness
        if (!defaultBrightness.isChecked())
            mConfig.setBrightness(brightness.getProgress());
        else
            mConfig.setBrightness(-1);

        // Save textSize
        try {
            TextSize selected = (TextSize) textSize.getSelectedItem();
            // Storing and notifying happen only when the selection differs, so saving an unchanged
            // size calls no listener.
            if (mConfig.getTextSize() != selected.multiplier) {
                mConfig.setTextSize(selected.multiplier);
                mTextSizeListener.onChange(selected.multiplier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A stored -1 gives a negative window value, which follows the system level.
        mConfig.setWindowBrightness(mConfig.getBrightness());
    }

    public void setOnTextSizeChangeListener(OnTextSizeChangeListener l) {
        this.mTextSizeListener = l;
    }

    public interface OnTextSizeChangeListener {
        void onChange(float textSizeMultiplier);
    }

    /**
     * Not static, so the constructor can resolve the title through the fragment's resources; items
     * must be built while the fragment is attached.
     */
    private class TextSize {
        public String title;
        public float multiplier;

        public TextSize(int title, float multiplier) {
            this.title = getResources().getString(title);
            this.multiplier = multiplier;
        }

        /**
         * ArrayAdapter shows this text in each spinner row.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Takes effect only when called before the dialog is created.
     */
    public void setShowTextSize(boolean show) {
        this.mShowTextSize = show;
    }
}
