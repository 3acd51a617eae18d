package zallenix.zcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class Converter {

  /**
   * Round-trips through a quality-100 JPEG because YuvImage cannot yield a Bitmap directly.
   */
  public static Bitmap YUV2Bitmap(byte[] data, int width, int height) {

    YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    yuv.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, out);
    byte[] bytes = out.toByteArray();
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  /**
   * The input is one packed int per pixel, row-major, holding at least width*height entries; alpha
   * is ignored.
   */
  public static byte[] RGB2NV21(int[] argb, int width, int height) {

    int frameSize = width * height;
    // Y takes width*height bytes, then VU pairs take half as many, e.g. 4x2 gives 8 + 4 = 12
    // bytes.
    byte[] nv21 = new byte[frameSize * 3 / 2];
    int yIndex = 0;
    int uvIndex = frameSize;

    int R, G, B, Y, U, V;
    int index = 0;
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {

        R = (argb[index] & 0xff0000) >> 16;
        G = (argb[index] & 0xff00) >> 8;
        B = (argb[index] & 0xff) >> 0;

        // well known RGB to YUV algorithm
        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
        // Integer fixed-point coefficients scaled by 256; black gives Y=16 and U=V=128.
        U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
        V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

        // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
        //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
        //    pixel AND every other scanline.
        nv21[yIndex++] = (byte) ((Y < 0) ? 0 : Y > 255 ? 255 : Y);
        // index runs across the whole frame, so with an odd width even rows can alternate column
        // parity and write the wrong count of VU pairs.
        if (j % 2 == 0 && index % 2 == 0) {
          nv21[uvIndex++] = (byte) ((V < 0) ? 0 : V > 255 ? 255 : V);
          nv21[uvIndex++] = (byte) ((U < 0) ? 0 : U > 255 ? 255 : U);
        }

        index++;
      }
    }

    return nv21;
  }
}
