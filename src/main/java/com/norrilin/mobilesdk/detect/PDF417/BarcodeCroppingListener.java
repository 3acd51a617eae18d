package com.norrilin.mobilesdk.detect.PDF417;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Told by CroppingTaskPDF417 (internal mode) when the barcode side has been cropped.
 */
public interface BarcodeCroppingListener {

	/**
	 * Values in imageMetrics are typed Object, so a reader casts each by its key.
	 */
	void onCroppingBarcodeSideFinished(Bitmap croppedImage, HashMap<String, Object> imageMetrics);
}
