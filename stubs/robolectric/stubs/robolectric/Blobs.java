// Helper of the native stand-ins (ShadowZCard, ShadowZFaceLiveCapture): connected regions of a
// pixel mask, as the vendor's image libraries would find them.
package stubs.robolectric;

import java.util.ArrayList;
import java.util.List;

final class Blobs {

  /** A connected region: its pixel count and bounding box. */
  static final class Blob {
    int count;
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = -1;
    int maxY = -1;
    boolean touchesEdge;

    int width() {
      return maxX - minX + 1;
    }

    int height() {
      return maxY - minY + 1;
    }
  }

  private Blobs() {}

  /**
   * The 4-connected regions of the set pixels of mask (w x h) inside the window (x0, y0, ww, wh),
   * largest first. touchesEdge tells whether a region reaches the window's border.
   */
  static List<Blob> find(boolean[] mask, int w, int x0, int y0, int ww, int wh) {
    List<Blob> blobs = new ArrayList<>();
    boolean[] seen = new boolean[ww * wh];
    int[] stack = new int[ww * wh];
    for (int start = 0; start < ww * wh; start++) {
      if (seen[start] || !mask[(y0 + start / ww) * w + x0 + start % ww]) {
        continue;
      }
      Blob blob = new Blob();
      int top = 0;
      stack[top++] = start;
      seen[start] = true;
      while (top > 0) {
        int p = stack[--top];
        int x = p % ww;
        int y = p / ww;
        blob.count++;
        blob.minX = Math.min(blob.minX, x0 + x);
        blob.maxX = Math.max(blob.maxX, x0 + x);
        blob.minY = Math.min(blob.minY, y0 + y);
        blob.maxY = Math.max(blob.maxY, y0 + y);
        if (x == 0 || y == 0 || x == ww - 1 || y == wh - 1) {
          blob.touchesEdge = true;
        }
        int[] next = {x > 0 ? p - 1 : -1, x < ww - 1 ? p + 1 : -1, y > 0 ? p - ww : -1, y < wh - 1 ? p + ww : -1};
        for (int q : next) {
          if (q >= 0 && !seen[q] && mask[(y0 + q / ww) * w + x0 + q % ww]) {
            seen[q] = true;
            stack[top++] = q;
          }
        }
      }
      blobs.add(blob);
    }
    blobs.sort((a, b) -> b.count - a.count);
    return blobs;
  }
}
