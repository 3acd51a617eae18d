// Stand-in for com.microblink.recognizers.settings.RecognitionSettings of the microblink PDF417 SDK (no registry
// serves it): the recognizers a RecognizerView runs on its frames, and its recognition mode.
package com.microblink.recognizers.settings;

import java.io.Serializable;

public class RecognitionSettings implements Serializable {

    /** 0: normal recognition; other modes are the vendor's test modes, which this stand-in does not offer. */
    private final int mRecognitionMode = 0;
    private RecognizerSettings[] mRecognizerSettingsArray = new RecognizerSettings[0];

    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettingsArray) {
        mRecognizerSettingsArray = recognizerSettingsArray;
    }

    public RecognizerSettings[] getRecognizerSettingsArray() {
        return mRecognizerSettingsArray;
    }

    public int getRecognitionMode() {
        return mRecognitionMode;
    }
}
