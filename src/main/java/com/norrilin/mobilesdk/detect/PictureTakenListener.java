package com.norrilin.mobilesdk.detect;

/**
 * Implemented by the card cameras: called by the preview with the picture it took.
 */
public interface PictureTakenListener {

	/**
	 * @param data          the picture bytes, in pictureFormat
	 * @param camPreviewWidth  picture width
	 * @param camPreviewHeight picture height
	 * @param pictureFormat an android.graphics.ImageFormat value (NV21 or JPEG)
	 */
	void processPictureTaken(byte[] data, int camPreviewWidth, int camPreviewHeight, int pictureFormat);
}
