// Stand-in for com.microblink.view.viewfinder.quadview.QuadViewPreset of the microblink PDF417 SDK (no registry
// serves it): where the viewfinder's quad rests when nothing is detected, as fractions of the camera view.
package com.microblink.view.viewfinder.quadview;

public enum QuadViewPreset {
    /** A wide band across the middle, the shape of a PDF417 barcode. */
    DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY(0.1f, 0.35f, 0.9f, 0.65f);

    final float left;
    final float top;
    final float right;
    final float bottom;

    QuadViewPreset(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
