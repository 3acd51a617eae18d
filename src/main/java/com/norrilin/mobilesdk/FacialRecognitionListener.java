/*
 * Reports how a live-face capture ends: with a face, cancelled, or timed out.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

public interface FacialRecognitionListener {
    void onFacialRecognitionCompleted(Bitmap face);

    void onFacialRecognitionCanceled();

    void onFacialRecognitionTimedOut(Bitmap face);
}
