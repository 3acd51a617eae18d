// Stand-in for the vendor's native image-quality library (libImageMetrics) under Robolectric: a
// shadow of zallenix.imagemetrics.ImageMetrics implementing its two native methods in Java from
// the pixels it is given (interleaved RGB). Sharpness is the variance of the 4-neighbour Laplacian
// of the luminance; glare is the percentage of pixels that are NOT blown out (all channels at 250
// or more), so a lower grade means more glare, as CroppingTaskBase's threshold expects.
package stubs.robolectric;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zallenix.imagemetrics.ImageMetrics;

@Implements(ImageMetrics.class)
public class ShadowImageMetrics {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected float native_sharpness(byte[] img, int width, int height, int channels, int image_depth) {
    if (width < 3 || height < 3) {
      return 0f;
    }
    int[] gray = new int[width * height];
    for (int i = 0; i < gray.length; i++) {
      int p = i * channels;
      gray[i] = (299 * (img[p] & 0xff) + 587 * (img[p + 1] & 0xff) + 114 * (img[p + 2] & 0xff)) / 1000;
    }
    double sum = 0;
    double sumSquares = 0;
    long count = 0;
    for (int y = 1; y < height - 1; y++) {
      for (int x = 1; x < width - 1; x++) {
        int i = y * width + x;
        int laplacian = gray[i - 1] + gray[i + 1] + gray[i - width] + gray[i + width] - 4 * gray[i];
        sum += laplacian;
        sumSquares += (double) laplacian * laplacian;
        count++;
      }
    }
    double mean = sum / count;
    return (float) (sumSquares / count - mean * mean);
  }

  @Implementation
  protected float native_glare(byte[] img, int width, int height, int channels, int image_depth) {
    int pixels = width * height;
    if (pixels == 0) {
      return 100f;
    }
    int blownOut = 0;
    for (int i = 0; i < pixels; i++) {
      int p = i * channels;
      if ((img[p] & 0xff) >= 250 && (img[p + 1] & 0xff) >= 250 && (img[p + 2] & 0xff) >= 250) {
        blownOut++;
      }
    }
    return 100f * (pixels - blownOut) / pixels;
  }
}
