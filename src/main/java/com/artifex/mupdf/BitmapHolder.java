/*
 * Holds one Bitmap behind a shared lock so threads can swap, read or recycle it; recycle() leaves
 * the reference in place.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;

public class BitmapHolder {
    public BitmapHolder() {
        bm = null;
    }

    public synchronized void setBm(Bitmap abm){
        bm = abm;
    }

    public synchronized Bitmap getBm() {
        return bm;
    }

    public synchronized void recycle() {
        if (bm != null) bm.recycle();
    }

    private Bitmap bm;
}
