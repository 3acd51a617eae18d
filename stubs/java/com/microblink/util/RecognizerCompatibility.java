// Stand-in for com.microblink.util.RecognizerCompatibility of the microblink PDF417 SDK (no registry serves it):
// answers from the device's declared camera features.
package com.microblink.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.microblink.hardware.camera.CameraType;

public final class RecognizerCompatibility {

    private RecognizerCompatibility() {
    }

    /** The platform declares autofocus for the back camera only (FEATURE_CAMERA_AUTOFOCUS). */
    public static boolean cameraHasAutofocus(CameraType cameraType, Context context) {
        return cameraType == CameraType.CAMERA_BACKFACE
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }
}
