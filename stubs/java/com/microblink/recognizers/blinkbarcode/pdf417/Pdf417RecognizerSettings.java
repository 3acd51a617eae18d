// Stand-in for com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings of the microblink PDF417
// SDK (no registry serves it): asks RecognizerView to decode PDF417 barcodes (with zxing's PDF417Reader).
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.settings.RecognizerSettings;

public class Pdf417RecognizerSettings extends RecognizerSettings {

    private boolean mInverseScanning;
    private boolean mUncertainScanning;
    private boolean mNullQuietZoneAllowed;

    /** Also read barcodes printed light on dark. */
    public void setInverseScanning(boolean inverseScanning) {
        mInverseScanning = inverseScanning;
    }

    public boolean isInverseScanning() {
        return mInverseScanning;
    }

    /** Results whose error correction left doubt are reported, flagged as uncertain. */
    public void setUncertainScanning(boolean uncertainScanning) {
        mUncertainScanning = uncertainScanning;
    }

    public boolean isUncertainScanning() {
        return mUncertainScanning;
    }

    /** Barcodes touching the frame's edge (no quiet zone) are accepted. */
    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {
        mNullQuietZoneAllowed = nullQuietZoneAllowed;
    }

    public boolean isNullQuietZoneAllowed() {
        return mNullQuietZoneAllowed;
    }

    /** PDF417 modules are large enough to read with a fixed-focus camera. */
    @Override
    public boolean requiresAutofocus() {
        return false;
    }
}
