// Stand-in for com.microblink.image.Image of the microblink PDF417 SDK (no registry serves it): a camera frame
// (NV21, as android.hardware.Camera delivers preview frames), turned into a Bitmap on request.
package com.microblink.image;

import android.graphics.Bitmap;

public class Image {

    private final byte[] mNv21;
    private final int mWidth;
    private final int mHeight;

    public Image(byte[] nv21, int width, int height) {
        mNv21 = nv21;
        mWidth = width;
        mHeight = height;
    }

    /** BT.601 video-range YUV to ARGB, the inverse of what the camera writes. */
    public Bitmap convertToBitmap() {
        int frameSize = mWidth * mHeight;
        int[] argb = new int[frameSize];
        for (int j = 0; j < mHeight; j++) {
            int uvRow = frameSize + (j >> 1) * mWidth;
            for (int i = 0; i < mWidth; i++) {
                int y = Math.max(0, (mNv21[j * mWidth + i] & 0xff) - 16);
                int uv = uvRow + (i & ~1);
                int v = (mNv21[uv] & 0xff) - 128;
                int u = (mNv21[uv + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * mWidth + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
