package zallenix.base;

/**
 * A region in frame pixels, built from the native {x, y, width, height} array.
 */
public class Rect {

  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * A null array or one shorter than 4 leaves all fields 0. Elements past the fourth are ignored.
   */
  public Rect(int[] xywh) {
    if (xywh != null && xywh.length >= 4) {
      x = xywh[0];
      y = xywh[1];
      width = xywh[2];
      height = xywh[3];
    }
  }
}
