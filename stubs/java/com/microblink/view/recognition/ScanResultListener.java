// Stand-in for com.microblink.view.recognition.ScanResultListener of the microblink PDF417 SDK (no registry serves
// it): receives, on the UI thread, the results of a successful scan; scanning is paused until resumeScanning.
package com.microblink.view.recognition;

import com.microblink.recognizers.RecognitionResults;

public interface ScanResultListener {
    void onScanningDone(RecognitionResults results);
}
