// Stand-in for com.microblink.recognition.InvalidLicenceKeyException of the microblink PDF417 SDK (no registry
// serves it): thrown by RecognizerView.setLicenseKey when no licence key is given.
package com.microblink.recognition;

public class InvalidLicenceKeyException extends Exception {

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
