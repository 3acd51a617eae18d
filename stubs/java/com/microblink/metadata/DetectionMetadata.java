// Stand-in for com.microblink.metadata.DetectionMetadata of the microblink PDF417 SDK (no registry serves it):
// where a frame's barcode was found, or a null result when none was.
package com.microblink.metadata;

import com.microblink.detectors.DetectorResult;

public class DetectionMetadata extends Metadata {

    private final DetectorResult mDetectionResult;

    public DetectionMetadata(DetectorResult detectionResult) {
        mDetectionResult = detectionResult;
    }

    public DetectorResult getDetectionResult() {
        return mDetectionResult;
    }
}
