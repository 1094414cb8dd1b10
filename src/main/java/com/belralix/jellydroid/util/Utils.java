/*
 * Reads the orientation from the resource configuration on every call and caches nothing, so it
 * follows rotations.
 */
package com.belralix.jellydroid.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Small helpers around the device's state.
 */
public class Utils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
