// Stand-in for com.microblink.recognizers.RecognitionResults of the microblink PDF417 SDK (no registry serves it):
// the results of one scan, handed to ScanResultListener.onScanningDone and carried in an Intent extra.
package com.microblink.recognizers;

import java.io.Serializable;

public class RecognitionResults implements Serializable {

    private final BaseRecognitionResult[] mRecognitionResults;

    public RecognitionResults(BaseRecognitionResult[] recognitionResults) {
        mRecognitionResults = recognitionResults;
    }

    public BaseRecognitionResult[] getRecognitionResults() {
        return mRecognitionResults;
    }
}
