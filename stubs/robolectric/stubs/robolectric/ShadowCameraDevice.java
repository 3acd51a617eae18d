// Stand-in for the device camera under Robolectric: a shadow of android.hardware.Camera that
// replaces Robolectric's own ShadowCamera (registered in src/test/resources/robolectric.properties).
// The scene in front of the camera is the image file named by the System property camera.image,
// read afresh at every frame and picture; preview frames are NV21 at the preview size and pictures
// JPEG at the picture size.
package stubs.robolectric;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowCameraDevice {

  /** Time between two preview frames, in looper (SystemClock) milliseconds. */
  public static final long FRAME_INTERVAL_MS = 100;

  @RealObject private Camera realCamera;

  private int id;
  private Handler handler;
  private Camera.Parameters parameters;
  private Camera.PreviewCallback previewCallback;
  private boolean oneShot;
  private boolean withBuffer;
  private final List<byte[]> callbackBuffers = new ArrayList<>();
  private boolean previewing;
  private boolean released;
  private int frameGeneration;
  private Camera.AutoFocusCallback pendingAutoFocus;

  @Implementation
  protected static Camera open() {
    return open(0);
  }

  @Implementation
  protected static Camera open(int cameraId) {
    if (cameraId < 0 || cameraId >= 2) {
      throw new RuntimeException("Fail to connect to camera service");
    }
    Camera camera = Shadow.newInstanceOf(Camera.class);
    ShadowCameraDevice shadow = Shadow.extract(camera);
    shadow.id = cameraId;
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    shadow.handler = new Handler(looper);
    return camera;
  }

  @Implementation
  protected static int getNumberOfCameras() {
    // Always 2 cameras in this stub, unlike a device, where android.hardware.Camera reports
    // however many it has.
    return 2;
  }

  @Implementation
  protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
    cameraInfo.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    // Fixed at 90 degrees for both cameras here; on a device the orientation is the one that
    // camera reports.
    cameraInfo.orientation = 90;
    cameraInfo.canDisableShutterSound = true;
  }

  /** What the device reports in its parameters. */
  private static final String DEVICE_PARAMETERS =
      "preview-size=640x480;preview-size-values=320x240,640x480,1280x960;"
          + "preview-format=yuv420sp;preview-format-values=yuv420sp;"
          + "preview-frame-rate=10;preview-frame-rate-values=10;"
          + "picture-size=1280x960;picture-size-values=640x480,1280x960;"
          + "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;"
          + "focus-mode=auto;focus-mode-values=auto,continuous-picture,continuous-video;"
          + "flash-mode=off;flash-mode-values=off,torch;auto-exposure-lock-supported=true";

  @Implementation
  protected Camera.Parameters getParameters() {
    // This stub builds the parameters once and then always returns that same object, unlike
    // android.hardware.Camera, which returns a new Parameters object on each call, so here a
    // change made to the returned object shows up in later calls even before setParameters.
    if (parameters == null) {
      parameters =
          ReflectionHelpers.callConstructor(
              Camera.Parameters.class, ClassParameter.from(Camera.class, realCamera));
      parameters.unflatten(DEVICE_PARAMETERS);
    }
    return parameters;
  }

  @Implementation
  protected void setParameters(Camera.Parameters params) {
    // Keeps the object itself and checks nothing, unlike android.hardware.Camera, which throws a
    // RuntimeException when a value is not supported.
    parameters = params;
  }

  /**
   * Does nothing in this stub; on a device this sets the surface that shows the live preview.
   */
  @Implementation
  protected void setPreviewDisplay(SurfaceHolder holder) {}

  @Implementation
  protected void setDisplayOrientation(int degrees) {}

  @Implementation
  protected void lock() {}

  @Implementation
  protected void setPreviewCallback(Camera.PreviewCallback cb) {
    previewCallback = cb;
    oneShot = false;
    withBuffer = false;
  }

  @Implementation
  protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
    previewCallback = cb;
    oneShot = true;
    withBuffer = false;
  }

  @Implementation
  protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
    previewCallback = cb;
    oneShot = false;
    withBuffer = true;
  }

  @Implementation
  protected void addCallbackBuffer(byte[] buffer) {
    if (buffer != null) {
      callbackBuffers.add(buffer);
    }
  }

  @Implementation
  protected void startPreview() {
    // After release this stub just returns, unlike android.hardware.Camera, which throws a
    // RuntimeException when a released camera is used.
    if (released || previewing) {
      return;
    }
    previewing = true;
    final int generation = ++frameGeneration;
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            if (!previewing || released || generation != frameGeneration) {
              return;
            }
            deliverFrame();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
          }
        });
  }

  @Implementation
  protected void stopPreview() {
    previewing = false;
    frameGeneration++;
  }

  @Implementation
  protected void release() {
    stopPreview();
    released = true;
    previewCallback = null;
    pendingAutoFocus = null;
  }

  @Implementation
  protected void autoFocus(final Camera.AutoFocusCallback cb) {
    pendingAutoFocus = cb;
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            if (pendingAutoFocus == cb && cb != null && !released) {
              pendingAutoFocus = null;
              // Always reports a successful focus, unlike a device, which reports whether focusing
              // worked.
              cb.onAutoFocus(true, realCamera);
            }
          }
        });
  }

  @Implementation
  protected void takePicture(
      Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    takePicture(shutter, raw, null, jpeg);
  }

  @Implementation
  protected void takePicture(
      final Camera.ShutterCallback shutter,
      final Camera.PictureCallback raw,
      final Camera.PictureCallback postview,
      final Camera.PictureCallback jpeg) {
    // As on a device, taking a picture ends the preview.
    stopPreview();
    final Camera.Size size = getParameters().getPictureSize();
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            if (released) {
              return;
            }
            if (shutter != null) {
              shutter.onShutter();
            }
            if (raw != null) {
              raw.onPictureTaken(null, realCamera);
            }
            if (postview != null) {
              postview.onPictureTaken(null, realCamera);
            }
            BufferedImage scene = scene(size.width, size.height);
            if (jpeg != null && scene != null) {
              jpeg.onPictureTaken(toJpeg(scene), realCamera);
            }
          }
        });
  }

  private void deliverFrame() {
    Camera.PreviewCallback cb = previewCallback;
    if (cb == null) {
      return;
    }
    Camera.Size size = getParameters().getPreviewSize();
    BufferedImage scene = scene(size.width, size.height);
    if (scene == null) {
      return;
    }
    byte[] nv21 = toNv21(scene);
    if (withBuffer) {
      byte[] buffer = null;
      for (byte[] candidate : callbackBuffers) {
        if (candidate.length >= nv21.length) {
          buffer = candidate;
          break;
        }
      }
      if (buffer == null) {
        return;
      }
      callbackBuffers.remove(buffer);
      System.arraycopy(nv21, 0, buffer, 0, nv21.length);
      nv21 = buffer;
    }
    if (oneShot) {
      previewCallback = null;
    }
    cb.onPreviewFrame(nv21, realCamera);
  }

  // ---- the scene -------------------------------------------------------------------------------

  private static String cachedKey;
  private static BufferedImage cachedImage;

  /** The camera.image file scaled to cover width x height and centre-cropped, or null. */
  static synchronized BufferedImage scene(int width, int height) {
    String path = System.getProperty("camera.image");
    if (path == null || width <= 0 || height <= 0) {
      return null;
    }
    File file = new File(path);
    String key = file.getAbsolutePath() + "@" + file.lastModified() + "/" + file.length() + ":" + width + "x" + height;
    if (key.equals(cachedKey)) {
      return cachedImage;
    }
    BufferedImage source;
    try {
      source = ImageIO.read(file);
    } catch (IOException e) {
      source = null;
    }
    if (source == null) {
      return null;
    }
    double scale = Math.max((double) width / source.getWidth(), (double) height / source.getHeight());
    int scaledW = (int) Math.ceil(source.getWidth() * scale);
    int scaledH = (int) Math.ceil(source.getHeight() * scale);
    BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(source, (width - scaledW) / 2, (height - scaledH) / 2, scaledW, scaledH, null);
    g.dispose();
    cachedKey = key;
    cachedImage = out;
    return out;
  }

  /** BT.601 RGB to NV21: the Y plane, then V and U interleaved for each 2x2 block. */
  static byte[] toNv21(BufferedImage image) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
    byte[] nv21 = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
    int uv = w * h;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int p = rgb[y * w + x];
        int r = (p >> 16) & 0xff;
        int g = (p >> 8) & 0xff;
        int b = p & 0xff;
        nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        if ((y & 1) == 0 && (x & 1) == 0) {
          nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
          nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        }
      }
    }
    return nv21;
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  private static byte[] toJpeg(BufferedImage image) {
    try {
      ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(0.95f);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
      writer.dispose();
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
