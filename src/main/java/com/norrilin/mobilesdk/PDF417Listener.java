package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Barcode camera time-out; activity is the barcode camera that timed out.
 */
public interface PDF417Listener {
    void onBarcodeTimeOut(Activity activity, Bitmap croppedBarcodeSide, HashMap<String, Object> imageMetrics, Bitmap rawFrame);
}
