// Stand-in for com.microblink.metadata.ImageMetadata of the microblink PDF417 SDK (no registry serves it): a camera
// frame (the current video frame, or the frame a barcode was read from).
package com.microblink.metadata;

import com.microblink.image.Image;

public class ImageMetadata extends Metadata {

    private final Image mImage;

    public ImageMetadata(Image image) {
        mImage = image;
    }

    public Image getImage() {
        return mImage;
    }
}
