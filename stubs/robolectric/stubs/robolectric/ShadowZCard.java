// Stand-in for the vendor's native card detector (libcvlibbase + libzcard) under Robolectric: a
// shadow of zallenix.zcard.ZCard implementing its native methods in Java, and replacing its static
// System.loadLibrary block. A card is the largest region that contrasts with the frame's border
// (Otsu threshold on luminance), is filled and card-shaped; its type comes from its proportions
// (ID-1 cards 1.586:1, passport pages 1.42:1) and the crop is scaled to the width asked for.
// JPEG 2000 is converted through an ImageIO JPEG 2000 reader when one is on the classpath.
package stubs.robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.norrilin.mobilesdk.detect.ImageProcessing;

import zallenix.zcard.ZCard;

@Implements(ZCard.class)
public class ShadowZCard {

  private int[] frame; // ARGB of the last frame
  private int frameWidth;
  private int[] card; // x, y, width, height of the card found, or null
  private int cropWidth;
  private int cropHeight;

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected void n_create() {
    frame = null;
    card = null;
  }

  @Implementation
  protected void n_release() {
    frame = null;
    card = null;
  }

  @Implementation
  protected int n_detectBuffer(int[] argb, int width, int height) {
    frame = argb;
    frameWidth = width;
    card = findCard(argb, width, height);
    return card != null ? 1 : 0;
  }

  @Implementation
  protected int n_detectBufferNV21(byte[] data, int width, int height) {
    int[] argb = new int[width * height];
    ImageProcessing.convertNV21BytesToBMP(data, width, height).getPixels(argb, 0, width, 0, 0, width, height);
    return n_detectBuffer(argb, width, height);
  }

  /** 0 for an ID card, 1 for a passport page. */
  @Implementation
  protected int n_getCardType() {
    if (card == null) {
      return 0;
    }
    double ratio = (double) Math.max(card[2], card[3]) / Math.min(card[2], card[3]);
    return ratio < 1.5 ? 1 : 0;
  }

  @Implementation
  protected int[] n_crop(int width) {
    if (card == null) {
      return null;
    }
    cropWidth = width > 0 ? width : card[2];
    cropHeight = Math.max(1, (int) Math.round((double) cropWidth * card[3] / card[2]));
    return scale(cropWidth, cropHeight);
  }

  @Implementation
  protected byte[] n_cropNV21(int width) {
    if (card == null) {
      return null;
    }
    // NV21 needs even sides.
    cropWidth = (width > 0 ? width : card[2]) & ~1;
    cropHeight = Math.max(2, (int) Math.round((double) cropWidth * card[3] / card[2]) & ~1);
    int[] argb = scale(cropWidth, cropHeight);
    BufferedImage image = new BufferedImage(cropWidth, cropHeight, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, cropWidth, cropHeight, argb, 0, cropWidth);
    return ShadowCameraDevice.toNv21(image);
  }

  @Implementation
  protected int n_getCropWidth() {
    return card == null ? 0 : cropWidth;
  }

  @Implementation
  protected int n_getCropHeight() {
    return card == null ? 0 : cropHeight;
  }

  @Implementation
  protected byte[] n_convertJ2KToJPG(byte[] j2k, int length) {
    try {
      BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(j2k, 0, length));
      if (decoded == null) {
        return null; // no JPEG 2000 reader available
      }
      BufferedImage rgb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.getGraphics().drawImage(decoded, 0, 0, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(rgb, "jpeg", out);
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /** The card's box of the last frame, bilinearly resampled to w x h. */
  private int[] scale(int w, int h) {
    int[] out = new int[w * h];
    int frameHeight = frame.length / frameWidth;
    for (int y = 0; y < h; y++) {
      double sy = card[1] + (y + 0.5) * card[3] / h - 0.5;
      int y0 = Math.max(0, Math.min(frameHeight - 1, (int) Math.floor(sy)));
      int y1 = Math.min(frameHeight - 1, y0 + 1);
      double fy = Math.max(0, Math.min(1, sy - y0));
      for (int x = 0; x < w; x++) {
        double sx = card[0] + (x + 0.5) * card[2] / w - 0.5;
        int x0 = Math.max(0, Math.min(frameWidth - 1, (int) Math.floor(sx)));
        int x1 = Math.min(frameWidth - 1, x0 + 1);
        double fx = Math.max(0, Math.min(1, sx - x0));
        int pixel = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
          double top = (1 - fx) * channel(y0, x0, shift) + fx * channel(y0, x1, shift);
          double bottom = (1 - fx) * channel(y1, x0, shift) + fx * channel(y1, x1, shift);
          pixel |= ((int) Math.round((1 - fy) * top + fy * bottom)) << shift;
        }
        out[y * w + x] = pixel;
      }
    }
    return out;
  }

  private int channel(int y, int x, int shift) {
    return (frame[y * frameWidth + x] >> shift) & 0xff;
  }

  /** x, y, width, height of the card in the frame, or null when there is none. */
  static int[] findCard(int[] argb, int w, int h) {
    int n = w * h;
    int[] gray = new int[n];
    int[] histogram = new int[256];
    for (int i = 0; i < n; i++) {
      int p = argb[i];
      gray[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
      histogram[gray[i]]++;
    }
    // Otsu: the threshold that best separates the two classes of grey levels.
    long total = 0;
    for (int i = 0; i < 256; i++) {
      total += (long) i * histogram[i];
    }
    long sumBelow = 0;
    int countBelow = 0;
    double bestVariance = -1;
    int threshold = 0;
    double meanGap = 0;
    for (int t = 0; t < 255; t++) {
      countBelow += histogram[t];
      sumBelow += (long) t * histogram[t];
      int countAbove = n - countBelow;
      if (countBelow == 0 || countAbove == 0) {
        continue;
      }
      double meanBelow = (double) sumBelow / countBelow;
      double meanAbove = (double) (total - sumBelow) / countAbove;
      double variance = (double) countBelow * countAbove * (meanAbove - meanBelow) * (meanAbove - meanBelow);
      if (variance > bestVariance) {
        bestVariance = variance;
        threshold = t;
        meanGap = meanAbove - meanBelow;
      }
    }
    if (meanGap < 40) {
      return null; // no contrast in the frame
    }
    // The background is the class most of the frame's border belongs to.
    int borderAbove = 0;
    int borderCount = 0;
    for (int x = 0; x < w; x++) {
      borderAbove += (gray[x] > threshold ? 1 : 0) + (gray[n - w + x] > threshold ? 1 : 0);
      borderCount += 2;
    }
    for (int y = 0; y < h; y++) {
      borderAbove += (gray[y * w] > threshold ? 1 : 0) + (gray[y * w + w - 1] > threshold ? 1 : 0);
      borderCount += 2;
    }
    boolean backgroundAbove = borderAbove * 2 > borderCount;
    boolean[] mask = new boolean[n];
    for (int i = 0; i < n; i++) {
      mask[i] = (gray[i] > threshold) != backgroundAbove;
    }
    List<Blobs.Blob> blobs = Blobs.find(mask, w, 0, 0, w, h);
    if (blobs.isEmpty()) {
      return null;
    }
    Blobs.Blob blob = blobs.get(0);
    int bw = blob.width();
    int bh = blob.height();
    double ratio = (double) Math.max(bw, bh) / Math.min(bw, bh);
    boolean bigEnough = (double) bw * bh >= 0.05 * n;
    boolean inside = bw < w * 0.98 || bh < h * 0.98;
    boolean filled = blob.count >= 0.5 * bw * bh;
    if (!bigEnough || !inside || !filled || ratio < 1.2 || ratio > 2.0) {
      return null;
    }
    return new int[] {blob.minX, blob.minY, bw, bh};
  }
}
