// Stand-in for com.microblink.hardware.SuccessCallback of the microblink PDF417 SDK (no registry serves it):
// tells the caller whether a camera operation (the torch switch) succeeded.
package com.microblink.hardware;

public interface SuccessCallback {
    void onOperationDone(boolean success);
}
