/*
 * Holds a shared key string and a process-wide static bitmap slot.
 */
package com.android.zcardcapture;

import android.graphics.Bitmap;

public class Constants {

    public final static String CROPPEDIMAGE = "CropImage";
    public static Bitmap imageCropBitmap = null;
}
