package com.dm.zbar.android.scanner;

import android.app.Activity;

/**
 * Stand-in for the ZBar camera scanner, which is not served and needs a camera device: a plain
 * activity with no camera. A real scanner returns the scanned text as the "SCAN_RESULT" extra.
 */
public class ZBarScannerActivity extends Activity {
}
