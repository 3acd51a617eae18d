package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

/**
 * Result of an NFC chip read; both calls arrive on the UI thread.
 */
public interface NorrilinTagReadingListener {
    void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap face, Bitmap signature);

    void tagReadFailed(String message);
}
