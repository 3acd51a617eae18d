// Stand-in for com.microblink.recognizers.BaseRecognitionResult of the microblink PDF417 SDK (no registry serves
// it): one recognizer's result.
package com.microblink.recognizers;

import java.io.Serializable;

public abstract class BaseRecognitionResult implements Serializable {

    /** The name of what was recognized, shown as the result's title. */
    public abstract String getTitle();
}
