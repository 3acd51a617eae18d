package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Callbacks of the card and barcode cameras and of the cropping tasks. The image metrics map holds
 * SHARPNESS_GRADE, IS_SHARP, GLARE_GRADE and HAS_GLARE.
 */
public interface CardCroppingListener {
    void onCardCroppingStart(Activity activity);

    void onCardImageCaptured();

    void onCancelCapture(Bitmap croppedImage, HashMap<String, Object> imageMetrics, Bitmap originalImage);

    void onOriginalCapture(Bitmap originalImage);

    void onCardCroppingFinish(Bitmap croppedImage, int cardType, HashMap<String, Object> imageMetrics);

    /**
     * Same as the overload above, but also says which side of the card the crop came from.
     */
    void onCardCroppingFinish(Bitmap croppedImage, boolean isBackSide, int cardType, HashMap<String, Object> imageMetrics);

    void onPDF417Finish(String result);

    /**
     * The controller's default PDF417Listener forwards a barcode camera time-out here.
     */
    void onBarcodeTimeOut(Bitmap croppedBarcodeSide, HashMap<String, Object> imageMetrics, Bitmap rawFrame);
}
