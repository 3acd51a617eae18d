// Stand-in for com.microblink.view.CameraAspectMode of the microblink PDF417 SDK (no registry serves it): how the
// camera preview is fitted into its view.
package com.microblink.view;

public enum CameraAspectMode {
    /** The whole preview is shown, letterboxed. */
    ASPECT_FIT,
    /** The preview covers the whole view, cropped at its edges. */
    ASPECT_FILL
}
