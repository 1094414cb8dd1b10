/*
 * Wraps the default SharedPreferences of a context to persist screen brightness, a text-size
 * multiplier and the last sync time, applies stored brightness to an Activity window, and builds
 * Universal Image Loader display options. Each getter falls back to a default when its key is
 * missing, and each setter writes with a synchronous commit(). Brightness is divided by 100 when
 * applied, so a stored 75 becomes 0.75.
 */
package cz.sylero.easy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import cz.sylero.R;

public class Config {
    public static final String API_URL = "http://api-host.example/api/1/";
    private static final int API_VERSION = 1;
    private final Context mContext;
    private static final String PREF_BRIGHTNESS = "brightness";
    private static final String PREF_TEXT_SIZE = "text_size";
    private static final String PREF_LAST_SYNC = "last_sync";

    public Config(Context context) {
        mContext = context;
    }

    /**
     * Returns -1 when nothing was stored, which setWindowBrightness() treats as leaving the window
     * brightness unchanged.
     */
    public int getBrightness() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(PREF_BRIGHTNESS, -1);
    }

    public void setBrightness(int brightness){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_BRIGHTNESS, brightness);
        editor.commit();
    }

    public void setWindowBrightness(int brightness) {
        // The context must be an Activity; any other Context type throws ClassCastException here.
        Activity activity = (Activity) mContext;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

        // Float division maps the value onto the window scale: 40 gives 0.4f, whereas integer
        // division would give 0.
        lp.screenBrightness = brightness / 100.f;
        activity.getWindow().setAttributes(lp);
    }

    public void setWindowBrightness() {
        int brightness = getBrightness();
        // A negative value, including the -1 default, skips the change so the system brightness
        // stays in effect.
        if (brightness >= 0)
            setWindowBrightness(brightness);
    }

    public float getTextSize() {
        // The default of 1.0 leaves text unscaled when no multiplier has been saved.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getFloat(PREF_TEXT_SIZE, 1.f);
    }

    public void setTextSize(float multiplier){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREF_TEXT_SIZE, multiplier);
        editor.commit();
    }

    public void updateLastSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores wall-clock milliseconds since the epoch.
        editor.putLong(PREF_LAST_SYNC, System.currentTimeMillis());
        editor.commit();
    };

    public long getLastSync() {
        // Returns 0 when no sync was recorded or after removeLastSync() cleared it.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(PREF_LAST_SYNC, 0);
    }

    public void removeLastSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_LAST_SYNC);
        editor.commit();
    }

    /**
     * Each call builds a new options object with memory and disc caching, a view reset before
     * loading, power-of-two downsampling, RGB_565 at 2 bytes per pixel and a placeholder for empty
     * URIs. RoundedBitmapDisplayer(200) rounds corners with a 200 px radius, so small images
     * appear circular.
     */
    public static DisplayImageOptions getCircleImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.article_thumbnail)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(200)).build();
    }

    /**
     * Same settings, but images fade in over 300 ms instead of being rounded.
     */
    public static DisplayImageOptions getImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(300))
                .showImageForEmptyUri(R.drawable.article_thumbnail)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Rounded variant with no placeholder set for empty URIs.
     */
    public static DisplayImageOptions getCircleImageOptionsWithoutDefault() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(200)).build();
    }

    /**
     * Fade-in variant with no placeholder set for empty URIs.
     */
    public static DisplayImageOptions getImageOptionsWithoutDefault() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .resetViewBeforeLoading()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }
}
