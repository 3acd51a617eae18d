// Stand-in for com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult of the microblink PDF417 SDK (no
// registry serves it): the text of a PDF417 barcode, as zxing's PDF417Reader decoded it.
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.BaseRecognitionResult;

public class Pdf417ScanResult extends BaseRecognitionResult {

    private final String mStringData;

    public Pdf417ScanResult(String stringData) {
        mStringData = stringData;
    }

    public String getStringData() {
        return mStringData;
    }

    @Override
    public String getTitle() {
        return "PDF417";
    }

    @Override
    public String toString() {
        return mStringData;
    }
}
