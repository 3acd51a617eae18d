// Stand-in for com.microblink.metadata.MetadataListener of the microblink PDF417 SDK (no registry serves it):
// called on the UI thread with each metadata item that MetadataSettings allows.
package com.microblink.metadata;

public interface MetadataListener {
    void onMetadataAvailable(Metadata metadata);
}
