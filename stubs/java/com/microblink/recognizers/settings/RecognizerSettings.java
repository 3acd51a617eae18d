// Stand-in for com.microblink.recognizers.settings.RecognizerSettings of the microblink PDF417 SDK (no registry
// serves it): the base of one recognizer's settings.
package com.microblink.recognizers.settings;

import java.io.Serializable;

public abstract class RecognizerSettings implements Serializable {

    /** Whether this recognizer can only work with a camera that focuses automatically. */
    public abstract boolean requiresAutofocus();
}
