// Stand-in for com.microblink.hardware.orientation.Orientation of the microblink PDF417 SDK (no registry serves
// it): the host screen's orientation, from the display rotation.
package com.microblink.hardware.orientation;

import android.view.Surface;

public enum Orientation {
    ORIENTATION_PORTRAIT,
    ORIENTATION_LANDSCAPE_RIGHT,
    ORIENTATION_PORTRAIT_UPSIDE,
    ORIENTATION_LANDSCAPE_LEFT;

    public static Orientation fromDisplayRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return ORIENTATION_LANDSCAPE_RIGHT;
            case Surface.ROTATION_180:
                return ORIENTATION_PORTRAIT_UPSIDE;
            case Surface.ROTATION_270:
                return ORIENTATION_LANDSCAPE_LEFT;
            default:
                return ORIENTATION_PORTRAIT;
        }
    }

    /** Degrees the screen content is turned from the device's natural portrait. */
    public int getDegrees() {
        return ordinal() * 90;
    }
}
