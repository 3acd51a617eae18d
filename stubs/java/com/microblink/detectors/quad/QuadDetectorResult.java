// Stand-in for com.microblink.detectors.quad.QuadDetectorResult of the microblink PDF417 SDK (no registry serves
// it): the four corners of a detected barcode, in the camera view's coordinates.
package com.microblink.detectors.quad;

import android.graphics.PointF;

import com.microblink.detectors.DetectorResult;

public class QuadDetectorResult extends DetectorResult {

    private final PointF[] mCorners;

    /** Corners in order: upper left, upper right, lower right, lower left. */
    public QuadDetectorResult(PointF[] corners) {
        mCorners = corners;
    }

    public PointF[] getCorners() {
        return mCorners;
    }
}
