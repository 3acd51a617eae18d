package zallenix.zfacelive;

import zallenix.base.Rect;

/**
 * What ZFaceLiveCapture.extractFaceInfo copies out of one frame's native result.
 */
public class ZFaceInfo {

  public Rect faceRegion;
  public boolean flagDetectedFace;
  public boolean flagLeftEyeOpen;
  public boolean flagRightEyeOpen;
  public float leftEyeValue;
  public float rightEyeValue;

  /**
   * Until filled, faceRegion is null, the flags are false and the eye values are 0.
   */
  public ZFaceInfo() {
  }
}
