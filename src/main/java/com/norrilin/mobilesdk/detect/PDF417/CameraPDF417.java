/*
 * Runs a full-screen portrait camera activity that scans a PDF417 barcode through a
 * RecognizerView, with a guide image, an optional watermark, a flashlight button and a
 * tap-to-start message drawn over the preview, and reports results to the SDK controller's
 * listeners. Camera frames arrive in onMetadataAvailable and are kept in pdf417Frame. A countdown
 * of ten one-second ticks, started by startTimer, either crops the last frame or reports a timeout
 * when it reaches zero. A back press, an expired countdown or a finished scan can each compress
 * the stored frame to JPEG and hand it to CroppingTaskPDF417. The finish override stops any
 * countdown and, unless onScanningDone already sent a result, reports the "NA" string.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.hardware.SuccessCallback;
import com.microblink.hardware.camera.CameraType;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettingsUtils;
import com.microblink.util.RecognizerCompatibility;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.quadview.QuadViewManager;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own listener for cropping, metadata, camera events and scan results, so
 * every callback below reads and writes the same fields, which onCreate must set up first.
 */
public class CameraPDF417 extends Activity implements BarcodeCroppingListener, MetadataListener, CameraEventsListener, ScanResultListener{

    public static final String EXTRAS_RECOGNIZER_SETTINGS_ARRAY = "EXTRAS_RECOGNIZER_SETTINGS_ARRAY";

    private RecognizerView mRecognizerView;
    /**
     * Flipped only after setTorchState reports success, so it follows the torch state the camera
     * confirmed rather than the last click.
     */
    private boolean mTorchEnabled;
    private Drawable drwblFlashlightOff;
    private Drawable drwblFlashlightOn;
    private ImageButton flashlightImageButton;
    /**
     * Set at the end of onCreate and passed to the PDF417 listener from inside Runnables, where
     * this would refer to the Runnable instead of the activity.
     */
    private CameraPDF417 instance;
    /**
     * handler and runnable are created together in startTimer and stay null until then, which is
     * why the lifecycle methods and finish check handler before removing callbacks.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * counter holds the ticks left. startTimer and resumeScanning reset it to max_counter, so a
     * full countdown is ten one-second ticks, and onResume restarts ticking only while it is above
     * zero.
     */
    int counter = 0;
    int max_counter = 10;
    public boolean showWatermark;
    /**
     * Set when a frame is taken for cropping or when a scan finishes with cropping on, and cleared
     * again in onResume.
     */
    public boolean wasCapturedBarcodeImage = false;
    private boolean showInitialMessage = false;
    private boolean showFlashlight = true;
    private boolean canCropBarcode = false;
    private boolean canCropBarcodeOnCancel = false;
    /**
     * Set once onScanningDone hands the barcode text to the cropping listener. finish reads it to
     * decide whether to report the NA string instead.
     */
    private boolean sendBarcodeResult = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    /**
     * Starts true and is false only while the initial message waits for a tap. While false,
     * onMetadataAvailable neither animates the quad nor takes a crop frame.
     */
    private boolean canCaptureBarcode = true;

    /**
     * Keys looked up verbatim in the launching intent's extras, so callers must use exactly these
     * strings, including their mixed case.
     */
    private final String WATERMARK = "WATERMARK";
    private final String FLASHLIGHT = "FLASHLIGHT";
    private final String CANCROPBARCODE = "canCropBarcode";
    private final String CANCROPBARCODEONCANCEL = "canCropBarcodeOnCancel";
    private final String SHOWINITIALMESSAGE = "SHOWINITIALMESSAGE";
    private final String SHOWSTATUSBAR = "showStatusBar";
    private final String SHOWACTIONBAR = "showActionBar";

    /**
     * The latest camera frame as a bitmap. It stays null until the first image metadata arrives,
     * and that null decides whether a back press or an expired countdown crops or falls back.
     */
    private Bitmap pdf417Frame = null;
    private Bitmap croppedPdf417Frame = null;
    /**
     * Guards against repeated back presses and tells onCroppingBarcodeSideFinished that a crop
     * came from a cancel. onResume resets it.
     */
    private boolean isBackPressed = false;
    private boolean isScanningSuccessfull = false;
    private View initialMessageView;

    private boolean isXamarinSDK = false;

    /**
     * Stays null when isXamarinSDK is set, and onMetadataAvailable then skips the detection
     * animations.
     */
    private QuadViewManager mQvManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mExtras = getIntent().getExtras();

        // Both bar flags default to false, so an intent without them gets the full-screen branch
        // with no title.
        showStatusBar = mExtras.getBoolean(SHOWSTATUSBAR, false);
        showActionBar = mExtras.getBoolean(SHOWACTIONBAR, false);

        // With the status bar shown, the layout still extends under the navigation bar, and the
        // second flag picks whether the action bar is visible.
        if (showStatusBar) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        }
        else {
            // requestWindowFeature has to run before setContentView, so this branch must stay
            // ahead of the point where the RecognizerView becomes the content.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            //full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // create RecognizerView
        mRecognizerView = new RecognizerView(this);

        // set data for scanning - license key and recognition settings array
        if(mExtras != null) {

            try {
                // The key and licensee come from the EXTRAS_LICENSE_KEY and EXTRAS_LICENSEE
                // extras. A rejected key makes the activity call finish.
                mRecognizerView.setLicenseKey(mExtras.getString("EXTRAS_LICENSE_KEY"),mExtras.getString("EXTRAS_LICENSEE"));
            } catch (InvalidLicenceKeyException l) {
                finish();
            }

            RecognitionSettings settings = new RecognitionSettings();

            // Starts from the single PDF417 recognizer. When the back camera has no autofocus,
            // recognizers that need autofocus are filtered out before the array is stored in the
            // settings.
            RecognizerSettings[] settingsArray = setupSettingsArray();
            boolean shouldDoScanning = RecognizerCompatibility.cameraHasAutofocus(CameraType.CAMERA_BACKFACE, this);
            if(!shouldDoScanning) {
                settingsArray = RecognizerSettingsUtils.filterOutRecognizersThatRequireAutofocus(settingsArray);
            }
            settings.setRecognizerSettingsArray(settingsArray);

            //Workaround for device models with focus issues
            if(Utils.isFocusIssueModel()) {
                mRecognizerView.setForceUseLegacyCamera(true);
            }

            mRecognizerView.setRecognitionSettings(settings);
        }

        mRecognizerView.setScanResultListener(this);
        mRecognizerView.setCameraEventsListener(this);

        // Detection metadata drives the quad animation. Image metadata, covering both the current
        // video frame and the successful scan frame, feeds pdf417Frame, so cropping and the
        // timeout only get a frame while both are enabled.
        MetadataSettings metadataSettings = new MetadataSettings();
        metadataSettings.setDetectionMetadataAllowed(true);

        MetadataSettings.ImageMetadataSettings ims = new MetadataSettings.ImageMetadataSettings();
        ims.setSuccessfulScanFrameEnabled(true);
        ims.setCurrentVideoFrameEnabled(true);
        metadataSettings.setImageMetadataSettings(ims);

        mRecognizerView.setMetadataListener(this, metadataSettings);

        mRecognizerView.setAnimateRotation(true);

        // Fills the screen with the preview and crops its edges rather than letterboxing it.
        mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);

        // don't forget to call create method on RecognizerView when appropriate
        mRecognizerView.create();

        // The RecognizerView is the whole content view. Every overlay goes into rlPDF417Camera,
        // which is added as a child view at the end of onCreate.
        setContentView(mRecognizerView);

        if(!isXamarinSDK)
            mQvManager = QuadViewManagerFactory.createQuadViewFromPreset(mRecognizerView, QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);

        RelativeLayout rlPDF417Camera = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlPDF417Camera.setLayoutParams(layoutParams);

        // The guide image is optional. The cast assumes Utils supplies a BitmapDrawable.
        Drawable d = Utils.getDrawablePDF417();
        if (d != null) {
            Bitmap drawableIcon = ((BitmapDrawable)d).getBitmap();

            ImageView pdf417View = new ImageView(this);
            pdf417View.setImageBitmap(drawableIcon);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Aligning to both top and bottom stretches the image between the two margins. At
            // density 2 each margin of 100 dp becomes 200 px.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.topMargin = lp.bottomMargin = dpToPx(100);

            pdf417View.setLayoutParams(lp);
            rlPDF417Camera.addView(pdf417View);
        }

        showWatermark = mExtras.getBoolean(WATERMARK);

        if(showWatermark) {
            TextView watermark = new TextView(mRecognizerView.getContext());
            watermark.setTextColor(Color.WHITE);
            watermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());

            RelativeLayout.LayoutParams watermarklp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            watermarklp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            watermarklp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Watermark margins come from the controller and are applied as pixels.
            watermarklp.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());

            watermark.setLayoutParams(watermarklp);
            rlPDF417Camera.addView(watermark);
        }

        //FLASHLIGHT
        showFlashlight = mExtras.getBoolean(FLASHLIGHT);
        if(showFlashlight) {
            // The button is added only when the device reports a camera flash. Its click handler
            // is attached later, in onCameraPreviewStarted, once torch support is known.
            boolean hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (hasCameraFlash) {

                drwblFlashlightOff = Utils.getDrawableFlashlightOff();
                drwblFlashlightOn = Utils.getDrawableFlashlightOn();
                flashlightImageButton = new ImageButton(mRecognizerView.getContext());

                flashlightImageButton.setImageDrawable(drwblFlashlightOff);

                RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rll.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
                flashlightImageButton.setLayoutParams(rll);
                flashlightImageButton.bringToFront();

                // Removes the default button background so only the flashlight drawable shows.
                flashlightImageButton.setBackground(null);

                rlPDF417Camera.addView(flashlightImageButton);
            }
        }

        //Check if we should crop the captured barcode image
        canCropBarcode = mExtras.getBoolean(CANCROPBARCODE);
        canCropBarcodeOnCancel = mExtras.getBoolean(CANCROPBARCODEONCANCEL);

        //Shows the initial message and waits for a tap before scanning.
        showInitialMessage = mExtras.getBoolean(SHOWINITIALMESSAGE);
        if(showInitialMessage) {
            // The first tap while capture is paused resumes scanning, hides the message and starts
            // the countdown. Later taps find canCaptureBarcode true and are consumed with no
            // effect.
            rlPDF417Camera.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!canCaptureBarcode) {
                        canCaptureBarcode = true;
                        mRecognizerView.resumeScanning(true);
                        initialMessageView.setVisibility(View.GONE);
                        startTimer();
                    }
                    return true;
                }
            });

            // Scanning is paused and capture disabled right after create, so no countdown runs
            // until the first tap.
            mRecognizerView.pauseScanning();
            canCaptureBarcode = false;
            initialMessageView = addInitialTextView(this, rlPDF417Camera);
        }
        else {
            // Without the initial message, the countdown starts as soon as the activity is
            // created.
            startTimer();
        }

        // add views that will be shown above camera view
        mRecognizerView.addChildView(rlPDF417Camera, false);

        instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRecognizerView != null) {
            mRecognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume clears the back-press guard, so a back press after returning to the activity
        // is handled again.
        isBackPressed = false;
        isScanningSuccessfull = false;

        if(wasCapturedBarcodeImage) {
            wasCapturedBarcodeImage = false;
        }

        if (mRecognizerView != null) {
            mRecognizerView.resume();
        }
        // A countdown that onPause stopped goes on.
        if (handler != null && counter > 0) {
            // Removing before posting leaves exactly one pending tick, even after repeated
            // resumes.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the pending tick is removed and counter keeps its value, which lets onResume
        // continue from the ticks left.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (mRecognizerView != null) {
            mRecognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRecognizerView != null) {
            mRecognizerView.stop();
        }
    }

    // Release the RecognizerView together with the activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the camera held by AppContext when the window detaches, separately from the
        // RecognizerView lifecycle calls above.
        AppContext.getInstance().releaseCamera();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecognizerView != null) {
            // The activity handles configuration changes itself here and forwards them to the
            // view.
            mRecognizerView.changeConfiguration(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // A second press while the first one's cropping runs does nothing.
        if (isBackPressed) {
            return;
        }
        // Set before the crop starts, so onCroppingBarcodeSideFinished reports the result as a
        // cancel.
        isBackPressed = true;

        if (canCropBarcodeOnCancel && pdf417Frame != null) {
            // The countdown stops, so it can't start a second crop.
            if(handler != null)
                handler.removeCallbacks(runnable);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // The frame is encoded as JPEG at quality 100, and its bytes are copied out with
                // toByteArray before the stream is closed in finally.
                pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                // From Honeycomb on, AsyncTask runs tasks one after another by default, so
                // THREAD_POOL_EXECUTOR lets the crop run alongside other tasks. Older versions
                // already run execute in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                }
            }
            catch (Exception e) {
                // If encoding or starting the task throws, nothing is cropped and isBackPressed
                // stays true, so further presses return early until onResume.
                Utils.appendLog("Saving ALPHA image: {}", e.toString());
            }
            finally {
                try {
                    byteArrayOutputStream.close();
                }
                catch(IOException ex) {
                    Utils.appendLog("Saving ALPHA image: {}", ex.toString());
                }
            }
        }
        else {
            // Without a frame, or with crop-on-cancel off, the activity cancels at once and the
            // listener gets null images. The finish override then also reports NA, because no scan
            // result was sent.
            setResult(RESULT_CANCELED, null);
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null, null);
            if(handler != null)
                handler.removeCallbacks(runnable);
            finish();
        }
    }


    @Override
    public void onCameraPreviewStarted() {
        if(showFlashlight) {
            if (mRecognizerView.isCameraTorchSupported()) {
                // The click handler asks for the opposite of the confirmed torch state. The icon
                // changes only on success, and that update is posted with runOnUiThread.
                flashlightImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mRecognizerView.setTorchState(!mTorchEnabled, new SuccessCallback() {
                            @Override
                            public void onOperationDone(final boolean success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            mTorchEnabled = !mTorchEnabled;
                                            if (mTorchEnabled) {
                                                flashlightImageButton.setImageDrawable(drwblFlashlightOn);
                                            } else {
                                                flashlightImageButton.setImageDrawable(drwblFlashlightOff);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Preview-stop, error, permission-denial and autofocus events are ignored, so none of them
     * stops the countdown or reports to a listener.
     */
    @Override
    public void onCameraPreviewStopped() {

    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onCameraPermissionDenied() {

    }

    @Override
    public void onAutofocusFailed() {

    }

    @Override
    public void onAutofocusStarted(Rect[] rects) {

    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {

    }

    /**
     * Used for the guide image margins, and rounds to the nearest pixel.
     */
    public int dpToPx(int dp) {
        // The logical density: 100dp at density 2 gives 200 px.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Pauses recognition only. A running countdown keeps ticking.
     */
    public final void pauseScanning() {
        mRecognizerView.pauseScanning();
    }

    /**
     * Restarts the countdown at max_counter ticks along with recognition. It needs startTimer to
     * have run already, because handler is null before that.
     */
    public final void resumeScanning() {
        counter = max_counter;
        handler.postDelayed(runnable, 1000);
        mRecognizerView.resumeScanning(true);
    }


    @Override
    public void finish() {
        super.finish();
        // finish is also reached from the cancel paths and from onScanningDone, so this cleanup
        // runs for every way the activity closes through it.
        setResult(RESULT_CANCELED);

        if(handler != null)
            handler.removeCallbacks(runnable);

        // The quoted NA string is the result reported when the activity closes without a scanned
        // barcode.
        if(!sendBarcodeResult)
        {
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("\"NA\"");
        }
    }

    /**
     * Each call replaces handler and runnable and posts the first tick after one second. The new
     * Handler binds to the calling thread's looper, which here is the UI thread from onCreate or
     * the touch listener.
     */
    private void startTimer() {
        max_counter = 10;
        counter = max_counter;
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick decrements before it checks. Starting from 10, the tenth tick, about
                // ten seconds after the start, reads 0, acts and does not repost, which ends the
                // chain.
                counter--;

                if (counter == 0) {
                    //timer expired
                    if (pdf417Frame != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        try {
                            pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new CroppingTaskPDF417(CameraPDF417.this, CameraPDF417.this, true, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                            }
                        } catch (Exception e) {
                            Utils.appendLog("Saving ALPHA image: {}", e.toString());
                        } finally {
                            try {
                                byteArrayOutputStream.close();
                            } catch (IOException ex) {
                                Utils.appendLog("Saving ALPHA image: {}", ex.toString());
                            }
                        }
                    }
                    else {
                        // Without any frame, the timeout is reported at once with null images.
                        // This path does not finish the activity.
                        NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onBarcodeTimeOut(instance, null, null, null);
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onMetadataAvailable(Metadata metadata) {

        // Any image metadata carrying an image replaces pdf417Frame, whatever canCaptureBarcode
        // says, so the field tracks the latest frame.
        if (metadata != null && metadata instanceof ImageMetadata) {
            ImageMetadata image = (ImageMetadata) metadata;
            if (image.getImage() != null) {
                pdf417Frame = image.getImage().convertToBitmap();
            }
        }

        // The quad follows the detector: it goes back to its default corners when nothing is
        // detected and moves onto a quad detection's corners otherwise.
        if (canCaptureBarcode && mQvManager != null && metadata instanceof DetectionMetadata) {
            DetectionMetadata detectionMetadata = (DetectionMetadata) metadata;
            DetectorResult detectionResult = detectionMetadata.getDetectionResult();
            if (detectionResult == null) {
                if (mQvManager != null) {
                    mQvManager.animateQuadToDefaultPosition();
                }
            } else if (detectionResult instanceof QuadDetectorResult) {
                if (mQvManager != null) {
                    mQvManager.animateQuadToDetectionPosition((QuadDetectorResult) detectionResult);
                }
            }
        }
        else if(canCaptureBarcode && metadata instanceof ImageMetadata)
        {
            // Takes one frame for cropping per resume, guarded by wasCapturedBarcodeImage. The
            // first block has already stored the same image when it is non-null.
            if(!wasCapturedBarcodeImage && canCropBarcode) {
                wasCapturedBarcodeImage = true;
                ImageMetadata image = (ImageMetadata) metadata;

                pdf417Frame = image.getImage().convertToBitmap();
            }
        }
        else if(canCaptureBarcode) {
            // Any other metadata while capturing resets the quad to its default position.
            if (mQvManager != null) {
                mQvManager.animateQuadToDefaultPosition();
            }
        }
    }

    //Called when scanning finishes, with the recognition results
    @Override
    public void onScanningDone(RecognitionResults results) {

        // If several PDF417 results are present, the loop keeps the last one.
        BaseRecognitionResult[] res = results.getRecognitionResults();
        Pdf417ScanResult barcodeResult = null;
        for (BaseRecognitionResult r : res) {
            if (r instanceof Pdf417ScanResult) {
                barcodeResult = (Pdf417ScanResult)r;
                isScanningSuccessfull = true;
            }
        }

        // Stops the countdown so a timeout crop cannot follow a successful scan.
        if(handler!=null)
            handler.removeCallbacks(runnable);

        if(initialMessageView != null)
            initialMessageView.setVisibility(View.GONE);

        if(canCropBarcode) {
            wasCapturedBarcodeImage = true;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // If no frame has arrived yet, compress is called on null and throws. The catch
                // logs it, and no crop starts.
                pdf417Frame.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // This task is built without the listener and flag arguments that the cancel
                    // and timeout crops pass.
                    new CroppingTaskPDF417(CameraPDF417.this, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CroppingTaskPDF417(CameraPDF417.this, byteArrayOutputStream.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                }
            } catch (Exception e) {
                Utils.appendLog("Saving ALPHA image: {}", e.toString());
            } finally {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ex) {
                    Utils.appendLog("Saving ALPHA image: {}", ex.toString());
                }
            }
        }

        // The text is sent only when a cropping listener is registered. Without cropping the
        // activity then finishes; with cropping it stays open and paused while the crop task runs.
        if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(barcodeResult.getStringData());
            // Set before finish can run, so finish does not also report NA after a real result.
            sendBarcodeResult = true;
            if (!canCropBarcode) {
                finish();
            }
            mRecognizerView.pauseScanning();
        }
    }

    /**
     * Returns a one-element array: PDF417 only, no inverted-intensity codes, uncertain results
     * allowed, and a quiet zone required around the code.
     */
    private RecognizerSettings[] setupSettingsArray() {
        Pdf417RecognizerSettings pdf417RecognizerSettings = new Pdf417RecognizerSettings();
        // don't scan PDF417 which has inverted intensity
        pdf417RecognizerSettings.setInverseScanning(false);

        // allow uncertain scanning results
        pdf417RecognizerSettings.setUncertainScanning(true);

        // require a quiet zone around the PDF417
        pdf417RecognizerSettings.setNullQuietZoneAllowed(false);

        return new RecognizerSettings[] {
                pdf417RecognizerSettings
        };
    }

    /**
     * Builds the view shown until the first tap, adds it centred to parentView and returns it so
     * the caller can hide it later.
     */
    public static View addInitialTextView(final Activity activity, RelativeLayout parentView) {
        InitialDescriptor idesc = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        View message = null;

        int red, green, blue, alpha;

        // Without a descriptor, a TextView is shown, using the controller's message map when it
        // has entries and a fixed default text otherwise. With a descriptor, its layout resource
        // is inflated instead.
        if (idesc == null) {
            TextView aligndTapMessage = new TextView(activity);
            RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            if(initialMessage != null && !initialMessage.isEmpty()) {
                aligndTapMessage.setText((String) initialMessage.get("initialMessage"));
                aligndTapMessage.setTextSize(33);
                aligndTapMessage.setTextColor(Color.WHITE);
                aligndTapMessage.setPadding(60, 15, 60, 15);
                aligndTapMessage.setGravity(Gravity.CENTER);

                message = aligndTapMessage;
                message.setLayoutParams(parentParams);

                parentView.addView(message, parentParams);

                // The map must hold Integer values under these four keys, because each cast
                // unboxes one. argb takes alpha, red, green and blue, each from 0 to 255; for
                // example 128, 0, 0, 0 gives half-transparent black.
                red = (int) initialMessage.get("backgroundColorRed");
                green = (int) initialMessage.get("backgroundColorGreen");
                blue = (int) initialMessage.get("backgroundColorBlue");
                alpha = (int) initialMessage.get("backgroundColorAlpha");
                Color color = new Color();
                message.setBackgroundColor(color.argb(alpha, red, green, blue));
            }
            else
            {
                // The default text has no background and is rotated by 90 degrees.
                aligndTapMessage.setText("TAP TO FOCUS");
                aligndTapMessage.setTextSize(33);
                aligndTapMessage.setTextColor(Color.WHITE);
                aligndTapMessage.setPadding(60, 15, 60, 15);
                aligndTapMessage.setGravity(Gravity.CENTER);
                aligndTapMessage.setRotation(90);

                message = aligndTapMessage;
                message.setLayoutParams(parentParams);

                parentView.addView(message, parentParams);
            }
        }
        else {

            // A descriptor without a layout id fails fast here instead of being inflated.
            if (idesc.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating with a null root drops the layout's own root parameters, so the centring
            // parameters given to addView decide the placement.
            message = inflater.inflate(idesc.getIdLayout(), null);

            parentView.addView(message, parentParams);
        }

        return message;
    }

    //Called once the barcode image has been cropped
    @Override
    public void onCroppingBarcodeSideFinished(final Bitmap croppedImage, final HashMap<String, Object> imageMetrics) {
        // Kept in a field so the Runnables below can pass it to the listeners along with the
        // original frame.
        this.croppedPdf417Frame = croppedImage;
        // Both outcomes are posted with runOnUiThread, so they run on the main thread whichever
        // thread delivers the crop.
        if (isBackPressed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED, null);
                    // A cancelled capture delivers the cropped image, its metrics and the full
                    // frame. The finish that follows also reports NA unless a scan result was
                    // already sent.
                    NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(croppedPdf417Frame, imageMetrics, pdf417Frame);
                    if(handler != null)
                        handler.removeCallbacks(runnable);
                    finish();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A timeout delivers the same three values. The activity is left open, and the
                    // listener receives instance.
                    NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onBarcodeTimeOut(instance, croppedPdf417Frame, imageMetrics, pdf417Frame);
                }
            });
        }
    }
}
