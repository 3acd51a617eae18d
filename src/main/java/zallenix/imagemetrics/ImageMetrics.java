/*
 * Scores a bitmap's sharpness and glare through a native library: the public methods turn a null
 * bitmap into 0, flatten the bitmap to interleaved 8-bit RGB bytes and pass them with its size to
 * the matching native function.
 */
package zallenix.imagemetrics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageMetrics {

    static {
        // A failed load is caught here, so the class still initializes.
        try {
            System.loadLibrary("ImageMetrics");
        } catch (UnsatisfiedLinkError e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public float sharpness(Bitmap bitmap){
        if(bitmap == null)
            return 0.0f;

        return i_sharpness(bitmap);
    }

    public float glare(Bitmap bitmap){
        if(bitmap == null)
            return 0.0f;

        return i_glare(bitmap);
    }

    public float i_sharpness(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Three channels at 24 bits per pixel describe the packed RGB layout built by
        // getImagePixels.
        return native_sharpness(getImagePixels(bitmap), width, height, 3, 24);

    }

    public float i_glare(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        return native_glare(getImagePixels(bitmap), width, height, 3, 24);

    }

    public byte[] getImagePixels(Bitmap bitmap)
    {
        // The RGBA stripping below needs 4 bytes per pixel, so other configs such as RGB_565 are
        // copied to ARGB_8888 first.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        // getByteCount sizes the buffer to hold every pixel row, four bytes per pixel here.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);

        byte[] pixels = byteBuffer.array(); /* Output: RGBA Interleaved pixel format.*/

        // Convert RGBA to RGB, eliminating the Alpha channel.
        byte[] rgbPixels = new byte[(pixels.length/4)*3];
        int j;
        // Each 4-byte pixel keeps its first three bytes; for a 2x2 bitmap, 16 RGBA bytes become 12
        // RGB bytes.
        for (j=0;j<pixels.length/4;j++){
            rgbPixels[j*3+0] = pixels[j*4+0];
            rgbPixels[j*3+1] = pixels[j*4+1];
            rgbPixels[j*3+2] = pixels[j*4+2];
        }
        return rgbPixels;
    }

    private native float native_sharpness(byte[] img, int width, int height, int channels, int image_depth);
    private native float native_glare(byte[] img, int width, int height, int channels, int image_depth);
}
