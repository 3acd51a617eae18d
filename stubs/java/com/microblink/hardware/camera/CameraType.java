// Stand-in for com.microblink.hardware.camera.CameraType of the microblink PDF417 SDK (no registry serves it):
// which camera a check is about.
package com.microblink.hardware.camera;

public enum CameraType {
    CAMERA_BACKFACE
}
