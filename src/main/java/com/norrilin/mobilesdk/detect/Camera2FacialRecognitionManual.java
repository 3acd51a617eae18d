/*
 * Runs a full-screen, portrait-locked camera screen that looks for a face in each preview frame
 * and ends once the eye-openness readings show a blink, then reports the best frame to the SDK's
 * facial listener. onResume opens a camera, preferring the front one, and starts a countdown.
 * Surface callbacks then call setUpSurface, which picks the display orientation, RotateMode and
 * preview size. Each frame goes to ZFaceLiveCapture: its face box is mapped to screen coordinates
 * for the overlay, and its eye values feed two rolling windows. A worker thread per face frame
 * keeps the bitmap with the highest combined openness and checks for a blink. The listener hears
 * of completion, timeout or cancellation by Back, and blinkDetected is shared between the preview
 * callback and workers under the activity's monitor.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.FaceCaptureView;
import com.cssnmobilesdk.R;

import zallenix.zfacelive.ZFaceInfo;
import zallenix.zfacelive.ZFaceLiveCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as both the camera's preview-frame callback and the surface holder callback, so one
 * instance receives frames and surface lifecycle events alike.
 */
public class Camera2FacialRecognitionManual extends Activity implements
        Camera.PreviewCallback, SurfaceHolder.Callback {

    public static final String LOGTAG = "FACIAL";
    /**
     * Held only between onResume and onPause or onDestroy; null while paused, and null if both
     * open attempts in onResume fail.
     */
    private Camera camera;
    private SurfaceView cameraView;
    /**
     * Face analyser fed every preview frame; setUpSurface gives it the frame size and
     * onPreviewFrame gives it the rotate mode before each extraction.
     */
    private ZFaceLiveCapture m_facecapture;
    private FaceCaptureView faceCaptureView;
    private SurfaceHolder holder;
    /**
     * Read from the camera in surfaceCreated, then edited and applied in setUpSurface, so
     * setUpSurface relies on surfaceCreated having run first.
     */
    Camera.Parameters cameraParameters;
    private Context context;
    /**
     * Splits a comma-separated preview size list such as "1280x720,640x480" in
     * findBestPreviewSizeValue.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    /**
     * Preview size chosen in setUpSurface; together with screenResolution it sets the scale
     * convertDisplayRegion uses.
     */
    private Point cameraResolution;
    private Point screenResolution;
    private boolean isCaptured;
    boolean previewRunning = false;
    /**
     * Raw NV21 bytes of the most recent preview frame, used to build a bitmap on timeout when no
     * best frame was kept.
     */
    private byte[] lastCapturedImageBytes;
    /**
     * Bitmap of the frame with the highest combined eye openness so far, rotated per RotateMode;
     * passed to the listener on completion or timeout.
     */
    private Bitmap lastCapturedImage;
    private int lastCapturedFrameWidth;
    private int lastCapturedFrameHeight;
    /**
     * Selects both the face-box mapping in convertDisplayRegion and the bitmap rotation: 1 turns
     * the bitmap 270 degrees, 2 turns it 90, 3 turns it 180 and 0 leaves it unturned.
     */
    private int RotateMode = 0;
    /**
     * Countdown length in seconds; onResume replaces it with the SDK controller's setting before
     * runTimer reads it.
     */
    private int timeoutInSeconds = 20;
    private CountDownTimer timeoutTimer = null;
    private boolean isTimeoutAlertShowing = false;
    /**
     * Highest left plus right eye value seen so far; it starts at 0, so the first face with a
     * positive sum becomes the kept frame.
     */
    private float maxOpenNess;
    /**
     * Capacity of each eye-openness window; initBlinkThresholds sets it again.
     */
    private int numberOfFrames = 100;
    private float openEyeThreshold;
    private float closeEyeThreshold;
    /**
     * Volatile because worker threads set it while the preview callback reads it at the top of
     * every frame, where a true value drops the frame.
     */
    private volatile boolean blinkDetected = false;
    /**
     * Sized in setUpSurface and handed to the camera; onPreviewFrame overwrites the reference with
     * each delivered frame.
     */
    private byte[] previewCallbackBuffer;
    private int cvm;
    private boolean frameProcessing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // force portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.norrilin__face_capture);
        cameraView = (SurfaceView) findViewById(R.id.CameraView);

        faceCaptureView = (FaceCaptureView) findViewById(R.id.faceCapture_view);
        faceCaptureView.setVisibility(View.VISIBLE);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.norrilin__fade_in);
        faceCaptureView.startAnimation(myFadeInAnimation);

        m_facecapture = new ZFaceLiveCapture();
        context = getApplication();
        // Registering the callback lets surfaceCreated and surfaceChanged drive camera setup; push
        // buffers is the surface type older Android versions require for a camera preview and is
        // ignored on newer ones.
        holder = cameraView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Thresholds must be in place before any frame reaches the blink checks.
        initBlinkThresholds();

        addWatermark();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Flags are cleared on every visit, so the shared live-face flag reads false until this
        // run detects a blink.
        isTimeoutAlertShowing = false;
        blinkDetected = false;
        frameProcessing = false;
        AppContext.getInstance().setLiveFaceDetected(false);
        isCaptured = false;
        // CameraInfo and open(int) need API level 9; older devices go straight to the default open
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // try to open the front camera first
            Camera.CameraInfo info = new Camera.CameraInfo();

            // The loop stops at the first front-facing camera whether or not it opened; a failed
            // open leaves camera null for the fallback.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                    try {
                        // The null check keeps an already-open camera from being opened a second
                        // time.
                        if (camera == null) {
                            Log.d(LOGTAG, "Trying to open camera :"
                                    + i);
                            camera = Camera.open(i);
                        }

                    } catch (RuntimeException e) {

                        Log.d(LOGTAG, e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                }
            }
        }
        // Fallback: Camera.open() with no id opens the first back-facing camera; a failure is only
        // logged and leaves camera null.
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException exception) {
                Log.d(LOGTAG, "Second Attempt :"
                        + exception.getMessage());
                exception.printStackTrace();
            }
        }

        // Sets an initial preview orientation before the surface exists; setUpSurface replaces it
        // with one chosen from the display rotation and device.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (camera != null) {
                camera.setDisplayOrientation(90);
            }
        } else {
            if (camera != null) {
                camera.setDisplayOrientation(0);
            }
        }

        // Preview and frame callbacks start as soon as the camera opens; the preview size and
        // analyser frame size are set later in setUpSurface.
        if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }

        // setUpSurface reads this flag to decide whether to stop the preview before changing
        // parameters.
        previewRunning = true;

        // Restarting the countdown here pairs with its cancel in onPause, so time spent in the
        // background doesn't count toward the timeout.
        timeoutInSeconds = NorrilinAndroidMobileSDKController.getInstance().getFacialRecognitionTimeoutInSeconds();
        runTimer();
    }

    @Override
    protected void onDestroy() {
        // A camera that was opened is released before the timer and the face capture are cleaned up.
        if (camera != null) {
            // Stopping and detaching the callback before release means no further frames are
            // delivered once the camera is gone.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        previewRunning = false;
        super.onDestroy();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        previewCallbackBuffer = null;
        // The face analyser is released only after frames have stopped.
        if (m_facecapture != null) {
            m_facecapture.release();
        }


    }

    /**
     * Adds a white text label at the bottom-right of mainView when the SDK controller supplies
     * watermark text; null text adds nothing.
     */
    public void addWatermark(){
        String watermarkText = NorrilinAndroidMobileSDKController.getInstance().getWatermarkText();
        if (watermarkText != null){
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainView);
            TextView tv = new TextView(rl.getContext());
            tv.setTextColor(Color.WHITE);
            tv.setText(watermarkText);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Margins come from four controller settings in the left, top, right, bottom order
            // setMargins expects, in pixels.
            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            tv.setLayoutParams(params);
            rl.addView(tv);
        }
    }

    /**
     * Cancels any earlier countdown before starting a new one, so Try Again and onResume restart
     * the timeout rather than stack a second one. The duration is seconds times 1000, e.g. 20
     * gives 20000 ms, and only onFinish does work.
     */
    private void runTimer(){
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        timeoutTimer = new CountDownTimer(1000 * timeoutInSeconds, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                facialRecognitionTimedOut();
            }
        };
        timeoutTimer.start();
    }


    /**
     * Called from the countdown's onFinish. Depending on the controller's dialog setting, it
     * either asks the user or reports the timeout at once. Preview frames keep being processed
     * while the dialog is up, so a blink in that time can still complete the run.
     */
    protected void facialRecognitionTimedOut(){
        if (NorrilinAndroidMobileSDKController.getInstance().getShowFacialTimeoutErrorDialog()) {
            isTimeoutAlertShowing = true;
            // The dialog is built inside runOnUiThread so it is created on the UI thread.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(Camera2FacialRecognitionManual.this)
                            .setMessage("Could not recognize live face.")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes ends the run: bitmap work and the listener call go to a
                                    // new thread, while the preview is stopped and the activity
                                    // finished at once without waiting for it.
                                    isTimeoutAlertShowing = false;
                                    dialog.dismiss();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                                // When no best frame was kept, the last raw NV21
                                                // frame is converted and rotated per RotateMode; if
                                                // no frame ever arrived, the listener receives a
                                                // null bitmap.
                                                if (lastCapturedImage == null
                                                        && lastCapturedImageBytes != null
                                                        && lastCapturedImageBytes.length > 0) {
                                                    if (lastCapturedImage == null) {
                                                        lastCapturedImage = ImageProcessing
                                                                .convertNV21BytesToBMP(
                                                                        lastCapturedImageBytes,
                                                                        lastCapturedFrameWidth,
                                                                        lastCapturedFrameHeight);

                                                        if (RotateMode == 1) {
                                                            lastCapturedImage = ImageProcessing
                                                                    .rotateBitmap(
                                                                            lastCapturedImage,
                                                                            270);
                                                        } else if (RotateMode == 2) {
                                                            lastCapturedImage = ImageProcessing
                                                                    .rotateBitmap(
                                                                            lastCapturedImage,
                                                                            90);
                                                        } else if (RotateMode == 3) {
                                                            lastCapturedImage = ImageProcessing
                                                                    .rotateBitmap(
                                                                            lastCapturedImage,
                                                                            180);
                                                        }
                                                    }
                                                }
                                            // Reported only when a listener is registered; the
                                            // live-face flag is cleared first so the run reads as
                                            // failed.
                                            if (NorrilinAndroidMobileSDKController
                                                    .getInstance().getFacialListener() != null) {
                                                AppContext.getInstance().setLiveFaceDetected(false);
                                                NorrilinAndroidMobileSDKController
                                                        .getInstance()
                                                        .getFacialListener()
                                                        .onFacialRecognitionTimedOut(lastCapturedImage);
                                            }
                                        }
                                    }).start();

                                    camera.stopPreview();
                                    finish();
                                }
                            })
                            .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Try Again leaves the camera running and starts a fresh
                                    // countdown of the same length.
                                    dialog.dismiss();
                                    isTimeoutAlertShowing = false;
                                    runTimer();
                                }
                            })
                            .show();
                }
            });
        } else {
            // Without the dialog, the conversion runs on the UI thread itself, and the preview
            // stops and the activity finishes only when a listener is registered; with no listener
            // the camera keeps running.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
                        if (lastCapturedImage == null
                                && lastCapturedImageBytes != null
                                && lastCapturedImageBytes.length > 0) {
                            if (lastCapturedImage == null) {
                                lastCapturedImage = ImageProcessing
                                        .convertNV21BytesToBMP(
                                                lastCapturedImageBytes,
                                                lastCapturedFrameWidth,
                                                lastCapturedFrameHeight);

                                if (RotateMode == 1) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(
                                                    lastCapturedImage,
                                                    270);
                                } else if (RotateMode == 2) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(
                                                    lastCapturedImage,
                                                    90);
                                } else if (RotateMode == 3) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(
                                                    lastCapturedImage,
                                                    180);
                                }
                            }
                        }
                        AppContext.getInstance().setLiveFaceDetected(false);
                        NorrilinAndroidMobileSDKController.getInstance().getFacialListener()
                                .onFacialRecognitionTimedOut(lastCapturedImage);
                        camera.stopPreview();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back doesn't call super; the result is set to canceled and the listener told before the
        // activity finishes itself.
        setResult(RESULT_CANCELED, null);
        if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
            AppContext.getInstance().setLiveFaceDetected(false);
            NorrilinAndroidMobileSDKController.getInstance().getFacialListener()
                    .onFacialRecognitionCanceled();
        }
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Called after surfaceCreated and again on any size or format change; each call repeats
        // the full orientation and preview setup.
        setUpSurface();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Precondition: onResume has opened the camera, since camera is used here without a
            // null check.
            camera.setPreviewDisplay(holder);
            // cameraParameters is captured here and reused by every later setUpSurface call.
            cameraParameters = camera.getParameters();
            camera.startPreview();
            previewRunning = true;
            setUpSurface();
        } catch (IOException exception) {

            // Only an IOException from setPreviewDisplay is caught; it is logged and the rest of
            // setup is skipped.
            Utils.appendLog(LOGTAG, exception.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public static boolean isTabletDevice(Context activityContext) {
        // A device counts as a tablet if its screen size class is LARGE or bigger
        return (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Estimates the physical diagonal from pixel counts and densityDpi, so its answer can differ
     * from the size-class test above; setUpSurface uses this version.
     */
    private boolean isTabletDevice() {
        // Compute screen size in inches
        Display display = getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // For example, 1080 px at 420 dpi gives 2.57 and 2400 px gives 5.71, so the diagonal is
        // about 6.3 inches, which is not a tablet.
        double screenWidth = (double) dm.widthPixels / dm.densityDpi;
        double screenHeight = (double) dm.heightPixels / dm.densityDpi;
        double size = Math.sqrt(screenWidth * screenWidth
                + screenHeight * screenHeight);
        // Tablet devices should have a screen size of at least 8 inches
        return size >= 8;
    }

    /**
     * Configures the open camera for the current display. It stops the preview, then picks the
     * display orientation and RotateMode and records screenResolution. It then chooses and applies
     * a preview size and focus mode and restarts the preview with frame callbacks. The RotateMode
     * set here is what onPreviewFrame gives the analyser and uses to rotate saved bitmaps.
     */
    private void setUpSurface() {
        // Parameters such as the preview size should not change while previewing, so the preview
        // stops first.
        if (previewRunning) {
            camera.stopPreview();
        }
        Display display = getWindowManager().getDefaultDisplay();
        // With the activity held in portrait, a phone usually reports ROTATION_0, while a device
        // whose natural orientation is landscape reports 90 or 270.
        int rotation = display.getRotation();
        boolean isTablet = isTabletDevice();
        // Models flagged by Utils.isInvertedCameraIssueModel get their own table; each case pairs
        // a display orientation with the RotateMode the analyser and bitmap rotation need.
        if(Utils.isInvertedCameraIssueModel()){
            switch (rotation) {
                case Surface.ROTATION_0:

                    cvm = 0;
                    camera.setDisplayOrientation(90);
                    RotateMode = 1;
                    // Height goes first so x holds the long side, matching the camera frame's
                    // landscape layout; e.g. a 1080x2400 portrait display becomes (2400, 1080).
                    screenResolution = new Point(display.getHeight(),
                            display.getWidth());
                    break;
                case Surface.ROTATION_90:

                    cvm = 1;
                    camera.setDisplayOrientation(180);
                    RotateMode = 0;
                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());
                    break;
                case Surface.ROTATION_180:
                    cvm = 0;
                    camera.setDisplayOrientation(270);

                    screenResolution = new Point(display.getHeight(),
                            display.getWidth());
                    RotateMode = 2;
                    break;
                case Surface.ROTATION_270:
                    cvm = 0;
                    camera.setDisplayOrientation(0);

                    RotateMode = 2;
                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());

                    break;
                default:
                    camera.setDisplayOrientation(90);
                    RotateMode = 1;
                    break;
            }

        } else {
            // Tablets are chosen by the private isTabletDevice, an 8-inch diagonal test.
            if (isTablet) {
                if (rotation == Surface.ROTATION_0) {
                    cvm = 1;
                    camera.setDisplayOrientation(0);
                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());
                    RotateMode = 3;
                } else if (rotation == Surface.ROTATION_90) {
                    cvm = 0;
                    camera.setDisplayOrientation(270);

                    screenResolution = new Point(display.getHeight(),
                            display.getWidth());
                    RotateMode = 1;

                } else if (rotation == Surface.ROTATION_270) {

                    cvm = 0;
                    camera.setDisplayOrientation(90);
                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());
                    RotateMode = 2;
                } else {
                    RotateMode = 0;
                }
            } else {

                if (rotation == Surface.ROTATION_0) {
                    cvm = 0;
                    // These front-camera model checks flip the portrait orientation from 90 to 270
                    // and RotateMode from 1 to 2.
                    if (Utils.supportFrontCamera2(this) || Utils.isNexus6()) {
                        camera.setDisplayOrientation(270);
                        RotateMode = 2;

                    } else {
                        camera.setDisplayOrientation(90);
                        RotateMode = 1;
                    }
                    screenResolution = new Point(display.getHeight(),
                            display.getWidth());
                } else if (rotation == Surface.ROTATION_90) {

                    cvm = 1;
                    boolean supportFrontCamera = Utils.supportFrontCamera2(this);

                    if (supportFrontCamera) {
                        camera.setDisplayOrientation(180);
                        RotateMode = 0;
                    } else {
                        camera.setDisplayOrientation(0);
                        RotateMode = 3;
                    }
                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());
                } else if (rotation == Surface.ROTATION_270) {
                    cvm = 2;
                    boolean supportFrontCamera = Utils.supportFrontCamera2(this);

                    if (supportFrontCamera) {

                        camera.setDisplayOrientation(0);
                        RotateMode = 3;
                    } else {
                        camera.setDisplayOrientation(180);
                        RotateMode = 0;
                    }

                    screenResolution = new Point(display.getWidth(),
                            display.getHeight());
                } else {
                    boolean supportFrontCamera = Utils.supportFrontCamera2(this);

                    if (supportFrontCamera) {
                        camera.setDisplayOrientation(180);
                        RotateMode = 1;
                    } else {
                        camera.setDisplayOrientation(0);
                        RotateMode = 2;
                    }

                }
            }
        }

        // The analyser receives the same size chosen here, so its face coordinates share the scale
        // convertDisplayRegion divides by.
        cameraResolution = getCameraResolution(cameraParameters,
                screenResolution);
        m_facecapture.setFrameSize(cameraResolution.x, cameraResolution.y);
        try {
            cameraParameters.setPreviewSize(cameraResolution.x,
                    cameraResolution.y);
            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            // Continuous video focus is set only when the camera lists it; otherwise the camera
            // keeps its current focus mode.
            if (focusModes != null
                    && focusModes
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

                cameraParameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Turning the auto-exposure lock off lets exposure keep adjusting to the face and
            // lighting during capture.
            if (cameraParameters != null && cameraParameters.isAutoExposureLockSupported()) {
                cameraParameters.setAutoExposureLock(false);
            }
            camera.setParameters(cameraParameters);
            camera.setPreviewDisplay(holder);
            cameraParameters.getPreviewSize();
            // The buffer is width times height times 3 bytes, e.g. 1280x720 gives 2,764,800, twice
            // the 1,382,400 bytes of a 12-bit-per-pixel NV21 frame.
            previewCallbackBuffer = new byte[ cameraParameters.getPreviewSize().width
                    * cameraParameters.getPreviewSize().height
                    * 3];
            camera.addCallbackBuffer(previewCallbackBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            previewRunning = true;

            camera.setPreviewCallback(this);
            camera.startPreview();

        } catch (Exception e) {
            // Rejected parameters: the preview restarts with the camera's own.
            Log.e(LOGTAG, "Camera parameters rejected: " + e.getMessage());
            try {
                // The camera's current preview size becomes cameraResolution, so the analyser and
                // region mapping agree with the frames actually delivered.
                Camera.Size size = camera.getParameters().getPreviewSize();
                cameraResolution = new Point(size.width, size.height);
                m_facecapture.setFrameSize(size.width, size.height);
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
                previewRunning = true;
            } catch (Exception restartFailed) {
                Log.e(LOGTAG, "Preview did not restart: " + restartFailed.getMessage());
            }
        }

    }

    /**
     * Maps a face box from preview-frame coordinates to overlay coordinates with integer math,
     * multiplying before dividing. Mode 1, and any mode other than 0 and 3, mirrors horizontally
     * and scales both axes by screenResolution.y over cameraResolution.y. Mode 0 scales each axis
     * separately and flips vertically, and mode 3 scales without flipping. E.g. mode 1 with screen
     * (2400, 1080), camera (1280, 720) and box x=100, y=50, 200x200 gives scale 1.5, so left
     * 1080-450=630, right 1080-150=930, top 75, bottom 375.
     */
    public Rect convertDisplayRegion(zallenix.base.Rect zRegion) {
        Rect displayRegion = new Rect();
        try {
            // An all-zero box means no face and yields an empty Rect.
            if (zRegion.x == 0 && zRegion.y == 0 && zRegion.width == 0
                    && zRegion.height == 0)
                return displayRegion;
            if (RotateMode == 1) {
                displayRegion.left = screenResolution.y
                        - (zRegion.x + zRegion.width) * screenResolution.y
                        / cameraResolution.y;
                displayRegion.right = screenResolution.y - zRegion.x
                        * screenResolution.y / cameraResolution.y;
                displayRegion.top = zRegion.y * screenResolution.y
                        / cameraResolution.y;
                displayRegion.bottom = (zRegion.y + zRegion.height)
                        * screenResolution.y / cameraResolution.y;
            } else if (RotateMode == 0) {
                displayRegion.left = zRegion.x * screenResolution.x
                        / cameraResolution.x;
                displayRegion.right = (zRegion.x + zRegion.width)
                        * screenResolution.x / cameraResolution.x;
                displayRegion.bottom = screenResolution.y - zRegion.y
                        * screenResolution.y / cameraResolution.y;
                displayRegion.top = screenResolution.y
                        - (zRegion.y + zRegion.height) * screenResolution.y
                        / cameraResolution.y;
            } else if (RotateMode == 3) {
                displayRegion.left = zRegion.x * screenResolution.x
                        / cameraResolution.x;
                displayRegion.right = (zRegion.x + zRegion.width)
                        * screenResolution.x / cameraResolution.x;
                displayRegion.bottom = (zRegion.y + zRegion.height)
                        * screenResolution.y / cameraResolution.y;
                displayRegion.top = zRegion.y * screenResolution.y
                        / cameraResolution.y;
            } else {
                displayRegion.left = screenResolution.y
                        - (zRegion.x + zRegion.width) * screenResolution.y
                        / cameraResolution.y;
                displayRegion.right = screenResolution.y - zRegion.x
                        * screenResolution.y / cameraResolution.y;
                displayRegion.top = zRegion.y * screenResolution.y
                        / cameraResolution.y;
                displayRegion.bottom = (zRegion.y + zRegion.height)
                        * screenResolution.y / cameraResolution.y;
            }
        } catch (Exception e) {
            // Any exception, such as a zero camera dimension or an unset resolution, is logged and
            // the Rect is returned as filled so far.
            Utils.appendLog(LOGTAG, e.getMessage());
        }

        return displayRegion;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = mWinMgr.getDefaultDisplay().getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_0:
                Toast.makeText(this, "Rotation 0", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_90:
                Toast.makeText(this, "Rotation 90", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_180:
                Toast.makeText(this, "Rotation 180", Toast.LENGTH_SHORT).show();
                break;
            case Surface.ROTATION_270:
                Toast.makeText(this, "Rotation 270", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Gathers the supported sizes as a "WxH,WxH" string, preferring the raw preview-size-values
     * parameter and otherwise building it from getSupportedPreviewSizes. A size list leads to the
     * aspect-ratio search and then the closest-match search; with no list at all, the screen size
     * rounded down to multiples of 8 is used.
     */
    private static Point getCameraResolution(Camera.Parameters parameters,
                                             Point screenResolution) {

        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }

        if (previewSizeValueString == null
                || previewSizeValueString.trim().equalsIgnoreCase("")) {
            List<Camera.Size> supportedPreviewSizes = parameters
                    .getSupportedPreviewSizes();
            if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
                for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                    Camera.Size supportedPreviewSize = supportedPreviewSizes
                            .get(i);
                    String prewSize = supportedPreviewSize.width + "x"
                            + supportedPreviewSize.height;
                    // The first size starts the string and later ones are appended after a comma,
                    // e.g. 1920x1080 then 1280x720 give "1920x1080,1280x720".
                    if (i == 0 || previewSizeValueString == null) {
                        previewSizeValueString = prewSize;
                    } else {
                        previewSizeValueString += "," + prewSize;
                    }
                }
            }
        }

        Point cameraResolution = null;
        if (previewSizeValueString != null) {
            // The aspect-ratio search runs over supported preview sizes. The string-based closest
            // match is only a fallback for when that search returns null.
            cameraResolution = getOptimalPreviewSize(
                    parameters.getSupportedPreviewSizes(), screenResolution.x,
                    screenResolution.y);
            if (cameraResolution == null) {
                cameraResolution = findBestPreviewSizeValue(
                        previewSizeValueString, screenResolution);
            }

        }

        // Reached when no size list exists or both searches return null; e.g. (2400, 1085) becomes
        // (2400, 1080), since shifting right then left by 3 clears the low three bits.
        if (cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8, as the
            // screen may not be.
            cameraResolution = new Point((screenResolution.x >> 3) << 3,
                    (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;

    }

    /**
     * Returns the listed size with the smallest sum of width and height differences from the
     * screen, stopping at an exact match; on a tie the earlier entry stays. E.g. for screen (1920,
     * 1080), 1280x720 scores 640+360=1000 and 1920x1080 scores 0, so 1920x1080 wins. Entries
     * without an x or with non-numeric parts are logged and skipped.
     */
    private static Point findBestPreviewSizeValue(
            CharSequence previewSizeValueString, Point screenResolution) {

        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {

            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) {
                Log.w(LOGTAG, "Bad preview-size: " + previewSize);
                continue;
            }

            int newX;
            int newY;
            try {
                newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
            } catch (NumberFormatException nfe) {
                Log.w(LOGTAG, "Bad preview-size: " + previewSize);
                continue;
            }

            int newDiff = Math.abs(newX - screenResolution.x)
                    + Math.abs(newY - screenResolution.y);
            if (newDiff == 0) {
                bestX = newX;
                bestY = newY;
                break;
            } else if (newDiff < diff) {
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }

        }

        // Zero or negative best values count as no result, and null is returned.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }

    /**
     * Only sizes strictly smaller than the target in both dimensions, and at least 600x400, are
     * considered. A candidate replaces the current pick when its aspect-ratio difference is no
     * worse than the best so far and its area is smaller, so the result depends on list order. If
     * nothing qualifies, the target size itself is returned. E.g. for (2400, 1080) and the list
     * 1920x1080, 1280x720, 640x480: 1920x1080 is taken with difference 0.44, then 1280x720
     * replaces it with the same ratio and less area, and 640x480's difference of 0.89 rejects it.
     */
    private static Point getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // A zero height would divide by zero in the ratio, so it returns null and the caller falls
        // back.
        if (h==0)
            return null;

        float targetRatio = (float) w / h;

        // Far above realistic aspect-ratio differences, so the first qualifying size passes the
        // ratio test.
        float minDiff = 100.0f;

        // Find the smallest size below the target that still matches the aspect ratio
        Point optimalSizePoint = new Point(w, h);

        if (sizes == null) return null;

        for (Camera.Size size : sizes) {
            if (size.width<w&&size.height<h){

                float aspectRatioDifference = Math.abs(targetRatio - (float) size.width / size.height);
                if (aspectRatioDifference <= minDiff
                        && (size.width * size.height ) <  (optimalSizePoint.x * optimalSizePoint.y)
                        &&size.width >= 600
                        && size.height >= 400
                        ) {
                    optimalSizePoint = new Point(size.width, size.height);

                    minDiff = aspectRatioDifference ;
                }

            }
        }

        return optimalSizePoint;
    }


    @Override
    public void onPause() {
        previewRunning = false;
        // Clearing blinkDetected lets frames be analysed again after resume.
        blinkDetected = false;
        // The camera and the countdown are given up while hidden; onResume opens and starts them again.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /**
     * Sets the number of frames for analysis and the eye open/close
     * thresholds.
     */
    private void initBlinkThresholds() {
        numberOfFrames = 100;
        // A reading below 0.17 counts as closed and one above 0.22 as open; readings in between
        // count as neither, so small wobble near one value can't register as a blink.
        closeEyeThreshold = 0.17f;
        openEyeThreshold = 0.22f;
    }

    /**
     * True when either eye alone shows a blink; the two windows are checked independently.
     */
    private boolean blinked() {

        return (left_blinked() || right_blinked());
    }

    /**
     * Rolling window of left-eye readings, created on first use by populateOpenness.
     */
    private ArrayList<Float> left_openness;

    /**
     * A blink here means the window holds at least one closed reading and at least one open
     * reading, in any order. E.g. [0.25, 0.15] is a blink, while [0.20, 0.19] is not, since both
     * sit between the thresholds. A null window, or one with fewer than two readings, returns
     * false.
     */
    private boolean left_blinked() {
        if (left_openness == null) {
            return false;
        }
        if (left_openness.size() <= 1) {
            return false;
        }
        boolean hasOpened = false;
        boolean hasClosed = false;
        for (int i = 0; i < left_openness.size(); i++) {
            if (left_openness.get(i) < closeEyeThreshold) {
                hasClosed = true;
            } else if (left_openness.get(i) > openEyeThreshold) {
                hasOpened = true;
            }
        }
        return hasOpened && hasClosed;
    }

    private ArrayList<Float> right_openness;

    /**
     * Same test as left_blinked, applied to the right eye's window.
     */
    private boolean right_blinked() {
        if (right_openness == null) {
            return false;
        }
        if (right_openness.size() <= 1) {
            return false;
        }
        boolean hasOpened = false;
        boolean hasClosed = false;
        for (int i = 0; i < right_openness.size(); i++) {
            if (right_openness.get(i) < closeEyeThreshold) {
                hasClosed = true;
            } else if (right_openness.get(i) > openEyeThreshold) {
                hasOpened = true;
            }
        }
        return hasOpened && hasClosed;
    }

    /**
     * Adds one reading per eye to windows capped at numberOfFrames. Until a window is full,
     * readings are appended at the end; after that each new reading goes to index 0 and the last
     * entry is dropped, keeping the size at 100. The blink test ignores order, so only which
     * readings are present matters.
     */
    private void populateOpenness(ZFaceInfo info) {
        if (left_openness == null) {
            left_openness = new ArrayList<Float>();
        }
        if (left_openness.size() < numberOfFrames) {
            left_openness.add(info.leftEyeValue);
        } else {
            left_openness.add(0, info.leftEyeValue);
            left_openness.remove(left_openness.size() - 1);
        }
        if (right_openness == null) {
            right_openness = new ArrayList<Float>();
        }
        if (right_openness.size() < numberOfFrames) {
            right_openness.add(info.rightEyeValue);
        } else {
            right_openness.add(0, info.rightEyeValue);
            right_openness.remove(right_openness.size() - 1);
        }
    }

    private int count = 0;

    @Override
    public void onPreviewFrame(final byte[] previewFrame, Camera frameCamera) {
        if (blinkDetected) {
            return;
        }
        frameProcessing = true;
        try {
            previewCallbackBuffer = previewFrame;
            // The preview size is read from the camera on every frame, so the stored dimensions
            // follow any change setUpSurface makes.
            lastCapturedFrameHeight = frameCamera.getParameters().getPreviewSize().height;
            lastCapturedFrameWidth = frameCamera.getParameters().getPreviewSize().width;
            lastCapturedImageBytes = previewFrame;
            m_facecapture.setRotateMode(RotateMode);


            // Frames are passed as NV21, the camera's default preview format, since the parameters
            // never set another.
            final ZFaceInfo faceInfo = m_facecapture.extractFaceInfo(previewFrame, ImageFormat.NV21);

            zallenix.base.Rect faceRegion = faceInfo.faceRegion;

            final Rect rect = convertDisplayRegion(faceRegion);

            if (faceInfo.flagDetectedFace){

                // Windows are filled under the activity's lock, the same lock the worker holds
                // while blinked() reads them.
                synchronized (this) {
                    populateOpenness(faceInfo);
                }

                // keep the frame with the highest eye openness so far


                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Only a frame whose combined eye openness beats the best so far is
                            // converted to a bitmap, so the kept image is the widest-eyed face
                            // seen.
                            if ((faceInfo.leftEyeValue + faceInfo.rightEyeValue) > maxOpenNess) {

                                maxOpenNess = (faceInfo.leftEyeValue + faceInfo.rightEyeValue);

                                lastCapturedImage = ImageProcessing
                                        .convertNV21BytesToBMP(lastCapturedImageBytes, lastCapturedFrameWidth,
                                                lastCapturedFrameHeight);
                                if (RotateMode == 1) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(lastCapturedImage, 270);
                                } else if (RotateMode == 2) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(lastCapturedImage, 90);
                                } else if (RotateMode == 3) {
                                    lastCapturedImage = ImageProcessing
                                            .rotateBitmap(lastCapturedImage, 180);
                                }
                            }
                            // A blink is checked on every detected-face frame, using the whole
                            // openness window gathered so far.
                            // Only the first worker to see the blink reports it.
                            boolean blinked;
                            synchronized (Camera2FacialRecognitionManual.this) {
                                blinked = !blinkDetected && blinked();
                                if (blinked) {
                                    blinkDetected = true;
                                }
                            }
                            if (blinked) {
                                // The analyser is reset, and the listener receives the best bitmap
                                // with the live-face flag set; the finally block stops the preview
                                // and finishes the activity even if the listener throws.
                                m_facecapture.init();
                                try {
                                    if (NorrilinAndroidMobileSDKController
                                            .getInstance().getFacialListener() != null) {
                                        AppContext.getInstance().setLiveFaceDetected(true);
                                        NorrilinAndroidMobileSDKController
                                                .getInstance()
                                                .getFacialListener()
                                                .onFacialRecognitionCompleted(
                                                        lastCapturedImage);

                                    }
                                } catch (Exception ex) {
                                    Utils.appendLog(LOGTAG, ex.getMessage());
                                } finally {
                                    camera.stopPreview();
                                    frameProcessing = false;
                                    finish();
                                }
                            }
                        } catch (Exception ex) {
                            Utils.appendLog(LOGTAG, ex.getMessage());
                        }
                    }
                });
                // Each detected-face frame starts its own max-priority worker, so the callback
                // returns without waiting for bitmap conversion.
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
                // The overlay shows the mapped face box; frames without a face draw an empty box
                // to clear it.
                faceCaptureView.setFrame(rect);
                faceCaptureView.drawTouchLine();
            } else {

                faceCaptureView.setFrame(new Rect(0, 0, 0, 0));
                faceCaptureView.drawTouchLine();
            }
        } catch (Exception ex) {
            // A failure in one frame is logged, and the next frame is processed normally.
            Utils.appendLog(LOGTAG, ex.getMessage());
        }
    }

}
