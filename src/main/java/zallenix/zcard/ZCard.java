/*
 * Wraps native card detection: a frame goes in as ARGB ints or NV21 bytes, then the card type,
 * cropped images and crop size are read back through native getters, and a helper converts JPEG
 * 2000 bytes to JPEG.
 */
package zallenix.zcard;

public class ZCard {

  public static enum CardType {
    id,
    passport,
  }

  static {
    try {
      System.loadLibrary("cvlibbase");
      System.loadLibrary("zcard");
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public void create() {

    n_create();
  }

  public void release() {

    n_release();
  }

  public int detectBuffer(int[] argb, int width, int height) {

    return n_detectBuffer(argb, width, height);
  }

  public int detectBufferNV21(byte[] data, int width, int height) {

    return n_detectBufferNV21(data, width, height);
  }

  public CardType getCardType() {

    int type = n_getCardType();
    // Only a native result of 0 maps to id; every other value maps to passport.
    if (type == 0) {
      return CardType.id;
    }
    return CardType.passport;
  }

  /**
   * The index is forwarded unchanged; its valid range is decided by the native side.
   */
  public int[] crop(int index) {

    return n_crop(index);
  }

  public byte[] cropNV21(int index) {

    return n_cropNV21(index);
  }

  public int getCropWidth() {

    return n_getCropWidth();
  }

  public int getCropHeight() {

    return n_getCropHeight();
  }

  public byte[] convertJ2KToJPG(byte[] j2k) {

    // The array length is read to pass alongside the data, so a null array throws
    // NullPointerException before the native call.
    return n_convertJ2KToJPG(j2k, j2k.length);
  }

  private native void n_create();

  private native void n_release();

  private native int n_detect(String path);

  private native int n_detectBuffer(int[] argb, int width, int height);

  private native int n_detectBufferNV21(byte[] data, int width, int height);

  private native int n_detectJPGBuffer(byte[] jpg, int length);

  private native int n_getCardType();

  private native int[] n_crop(int index);

  private native byte[] n_cropNV21(int index);

  private native int n_getCropWidth();

  private native int n_getCropHeight();

  private native byte[] n_convertJ2KToJPG(byte[] j2k, int length);
}
