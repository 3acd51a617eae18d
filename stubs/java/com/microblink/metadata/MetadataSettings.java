// Stand-in for com.microblink.metadata.MetadataSettings of the microblink PDF417 SDK (no registry serves it): which
// metadata a RecognizerView reports (detection results; current video frames; the frame of a successful scan).
package com.microblink.metadata;

public class MetadataSettings {

    private boolean mDetectionMetadataAllowed;
    private ImageMetadataSettings mImageMetadataSettings = new ImageMetadataSettings();

    public void setDetectionMetadataAllowed(boolean detectionMetadataAllowed) {
        mDetectionMetadataAllowed = detectionMetadataAllowed;
    }

    public boolean isDetectionMetadataAllowed() {
        return mDetectionMetadataAllowed;
    }

    public void setImageMetadataSettings(ImageMetadataSettings imageMetadataSettings) {
        mImageMetadataSettings = imageMetadataSettings;
    }

    public ImageMetadataSettings getImageMetadataSettings() {
        return mImageMetadataSettings;
    }

    public static class ImageMetadataSettings {

        private boolean mSuccessfulScanFrameEnabled;
        private boolean mCurrentVideoFrameEnabled;

        public void setSuccessfulScanFrameEnabled(boolean successfulScanFrameEnabled) {
            mSuccessfulScanFrameEnabled = successfulScanFrameEnabled;
        }

        public boolean isSuccessfulScanFrameEnabled() {
            return mSuccessfulScanFrameEnabled;
        }

        public void setCurrentVideoFrameEnabled(boolean currentVideoFrameEnabled) {
            mCurrentVideoFrameEnabled = currentVideoFrameEnabled;
        }

        public boolean isCurrentVideoFrameEnabled() {
            return mCurrentVideoFrameEnabled;
        }
    }
}
