// Stand-in for the vendor's native face-liveness library (libcvlibbase + libcvlibcore +
// libzfaceliveness) under Robolectric: a shadow of zallenix.zfacelive.ZFaceLiveCapture implementing
// the native methods it calls, and replacing its static System.loadLibrary block. From each NV21
// frame: the face is the largest skin-coloured region (YCrCb skin range), given in frame
// coordinates; the eyes are the two largest non-skin holes inside it, and an eye's openness is its
// hole's short side over its long side (an open eye about 0.5, a shut one near 0), so frames with
// the eyes open and then shut show a blink. The face region is then given in the frame as the rotate
// mode turns it (1 by 270 degrees, 2 by 90, 3 by 180). The frame is read from its start: the caller's
// "offset" argument is not applied (Camera2FacialRecognitionManual passes ImageFormat.NV21 there).
package stubs.robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zallenix.zfacelive.ZFaceLiveCapture;

@Implements(ZFaceLiveCapture.class)
public class ShadowZFaceLiveCapture {

  /** One frame's result, held under the handle that n_extractFaceInfo returns. */
  private static final class FaceResult {
    int[] region = new int[4];
    boolean detected;
    float leftEye;
    float rightEye;
  }

  private int frameWidth;
  private int frameHeight;
  private float openThreshold;
  private int rotateMode;
  private long nextHandle = 1;
  private final Map<Long, FaceResult> results = new HashMap<>();

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected void n_create() {}

  @Implementation
  protected void n_release() {
    results.clear();
  }

  @Implementation
  protected void n_setParameter(float threshold) {
    openThreshold = threshold;
  }

  @Implementation
  protected void n_setRotateMode(int rotate) {
    rotateMode = rotate;
  }

  @Implementation
  protected void n_setFrameSize(int width, int height) {
    frameWidth = width;
    frameHeight = height;
  }

  @Implementation
  protected void n_init() {}

  @Implementation
  protected long n_extractFaceInfo(byte[] nv21, int offset, float threshold) {
    FaceResult result = new FaceResult();
    int w = frameWidth;
    int h = frameHeight;
    if (nv21 != null && w > 0 && h > 0 && nv21.length >= w * h * 3 / 2) {
      analyse(nv21, w, h, result);
    }
    if (result.detected) {
      result.region = rotate(result.region, w, h, rotateMode);
    }
    long handle = nextHandle++;
    results.put(handle, result);
    return handle;
  }

  private static void analyse(byte[] nv21, int w, int h, FaceResult result) {
    boolean[] skin = new boolean[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int luma = nv21[y * w + x] & 0xff;
        int uv = w * h + (y >> 1) * w + (x & ~1);
        int cr = nv21[uv] & 0xff;
        int cb = nv21[uv + 1] & 0xff;
        skin[y * w + x] = luma > 50 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
      }
    }
    List<Blobs.Blob> faces = Blobs.find(skin, w, 0, 0, w, h);
    if (faces.isEmpty()) {
      return;
    }
    Blobs.Blob face = faces.get(0);
    double aspect = (double) face.height() / face.width();
    if (face.count < 0.02 * w * h || aspect < 0.5 || aspect > 2.0) {
      return;
    }
    result.detected = true;
    result.region = new int[] {face.minX, face.minY, face.width(), face.height()};

    // Holes: non-skin parts of the face box that do not reach its border.
    boolean[] notSkin = new boolean[w * h];
    for (int i = 0; i < notSkin.length; i++) {
      notSkin[i] = !skin[i];
    }
    List<Blobs.Blob> holes = new ArrayList<>();
    for (Blobs.Blob blob : Blobs.find(notSkin, w, face.minX, face.minY, face.width(), face.height())) {
      if (!blob.touchesEdge && blob.count >= 4) {
        holes.add(blob);
      }
    }
    if (holes.size() > 2) {
      holes = holes.subList(0, 2);
    }
    holes.sort((a, b) -> (a.minX + a.maxX) - (b.minX + b.maxX));
    float[] openness = new float[2];
    for (int i = 0; i < holes.size(); i++) {
      Blobs.Blob eye = holes.get(i);
      openness[i] = (float) Math.min(eye.width(), eye.height()) / Math.max(eye.width(), eye.height());
    }
    result.leftEye = openness[0];
    result.rightEye = holes.size() > 1 ? openness[1] : openness[0];
  }

  /** A region [x, y, width, height] of a w x h frame, in that frame turned by the rotate mode. */
  private static int[] rotate(int[] r, int w, int h, int mode) {
    switch (mode) {
      case 1:
        return new int[] {r[1], w - r[0] - r[2], r[3], r[2]};
      case 2:
        return new int[] {h - r[1] - r[3], r[0], r[3], r[2]};
      case 3:
        return new int[] {w - r[0] - r[2], h - r[1] - r[3], r[2], r[3]};
      default:
        return r;
    }
  }

  @Implementation
  protected void n_releaseFaceInfo(long faceInfo) {
    results.remove(faceInfo);
  }

  @Implementation
  protected int[] n_faceInfo_region(long faceInfo) {
    return results.get(faceInfo).region;
  }

  @Implementation
  protected boolean n_faceInfo_detectedFace(long faceInfo) {
    return results.get(faceInfo).detected;
  }

  @Implementation
  protected boolean n_faceInfo_leftEyeOpen(long faceInfo) {
    return results.get(faceInfo).leftEye >= openThreshold;
  }

  @Implementation
  protected boolean n_faceInfo_rightEyeOpen(long faceInfo) {
    return results.get(faceInfo).rightEye >= openThreshold;
  }

  @Implementation
  protected float n_faceInfo_leftEyeValue(long faceInfo) {
    return results.get(faceInfo).leftEye;
  }

  @Implementation
  protected float n_faceInfo_rightEyeValue(long faceInfo) {
    return results.get(faceInfo).rightEye;
  }
}
