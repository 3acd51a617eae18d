// Stand-in for com.microblink.view.CameraEventsListener of the microblink PDF417 SDK (no registry serves it): what
// happens to the camera of a BaseCameraView, reported on the UI thread.
package com.microblink.view;

import android.graphics.Rect;

public interface CameraEventsListener {
    void onCameraPreviewStarted();

    void onCameraPreviewStopped();

    void onError(Throwable throwable);

    void onCameraPermissionDenied();

    void onAutofocusFailed();

    void onAutofocusStarted(Rect[] focusAreas);

    void onAutofocusStopped(Rect[] focusAreas);
}
