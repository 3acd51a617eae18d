/*
 * Drives a native face-liveness engine over NV21 camera frames. The constructor creates the native
 * state and sets a 0.45 threshold; frame size and rotation are forwarded, init is called, and each
 * frame goes through extractFaceInfo, which copies the native per-frame result into a ZFaceInfo.
 * The remaining public natives report liveness, an image and a status string straight from native
 * code.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceLiveCapture {

  static {

    // A missing library is not caught, so class initialization fails with UnsatisfiedLinkError.
    System.loadLibrary("cvlibbase");
    System.loadLibrary("cvlibcore");
    System.loadLibrary("zfaceliveness");
  }

  private int inputWidth, inputHeight;


  public ZFaceLiveCapture() {
    n_create();
    n_setParameter(0.45f);
  }

  public void release() {
    n_release();
  }

  public void setFrameSize(int width, int height) {

    inputWidth = width;
    inputHeight = height;
    n_setFrameSize(width, height);
  }

  public void setRotateMode(int mode) {

    n_setRotateMode(mode);
  }

  public void init() {

    n_init();
  }

  public ZFaceInfo extractFaceInfo(byte[] nv21, int offset) {

    // The native call returns a handle to a result object; 10.0f is passed as its threshold
    // argument.
    long faceInfo = n_extractFaceInfo(nv21, offset, 10.0f);

    ZFaceInfo lFaceInfo = new ZFaceInfo();
    lFaceInfo.faceRegion = new Rect(n_faceInfo_region(faceInfo));
    lFaceInfo.flagDetectedFace = n_faceInfo_detectedFace(faceInfo);
    lFaceInfo.flagLeftEyeOpen = n_faceInfo_leftEyeOpen(faceInfo);
    lFaceInfo.flagRightEyeOpen = n_faceInfo_rightEyeOpen(faceInfo);
    lFaceInfo.leftEyeValue = n_faceInfo_leftEyeValue(faceInfo);
    lFaceInfo.rightEyeValue = n_faceInfo_rightEyeValue(faceInfo);

    // All fields are copied out first because the handle is released here and not kept.
    n_releaseFaceInfo(faceInfo);

    return lFaceInfo;
  }

  private native void n_create();

  private native void n_release();

  private native void n_setParameter(float threshold);

  private native void n_setRotateMode(int rotate);

  private native void n_setFrameSize(int width, int height);

  private native void n_init();

  private native void n_releaseFaceInfo(long faceInfo);

  private native boolean n_process(byte[] nv21, int offset);

  private native long n_extractFaceInfo(byte[] nv21, int offset, float threshold);

  private native int[] n_getFaceRegion();

  private native int[] n_faceInfo_region(long faceInfo);

  private native boolean n_faceInfo_detectedFace(long faceInfo);

  private native boolean n_faceInfo_leftEyeOpen(long faceInfo);

  private native boolean n_faceInfo_rightEyeOpen(long faceInfo);

  private native float n_faceInfo_leftEyeValue(long faceInfo);

  private native float n_faceInfo_rightEyeValue(long faceInfo);

  public native boolean isDetectedLiveness();

  public native int[] getImage();

  public native String getStatus();
}
