// Stand-in for com.microblink.view.recognition.RecognizerView of the microblink PDF417 SDK (no registry serves it):
// the camera view that scans. Each preview frame goes, on a worker thread, to zxing's PDF417Reader as the
// Pdf417RecognizerSettings ask; a read barcode pauses scanning and reaches the ScanResultListener as a
// Pdf417ScanResult, and frames and detections reach the MetadataListener as MetadataSettings allow (UI thread).
// The vendor's licence keys cannot be checked here: no key means no licence, and without one nothing is recognized.
package com.microblink.view.recognition;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.image.Image;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.BaseCameraView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecognizerView extends BaseCameraView {

    /** A barcode closer than this to the frame's edge has no quiet zone. */
    private static final int QUIET_ZONE_PIXELS = 2;

    private static final Map<DecodeHintType, Object> HINTS =
            Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mRecognitionExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RecognizerView");
        thread.setDaemon(true);
        return thread;
    });

    private String mLicenseKey;
    private RecognitionSettings mRecognitionSettings;
    private ScanResultListener mScanResultListener;
    private MetadataListener mMetadataListener;
    private MetadataSettings mMetadataSettings = new MetadataSettings();
    private boolean mScanningPaused;
    private boolean mRecognizing;
    /** Bumped by resumeScanning(true): a frame still being read when the state is reset is not reported. */
    private int mScanGeneration;

    public RecognizerView(Context context) {
        super(context);
    }

    /**
     * Any non-empty key is accepted here and the licensee argument is ignored, unlike the SDK,
     * which checks the key and throws InvalidLicenceKeyException when it is not valid.
     */
    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new InvalidLicenceKeyException("No licence key given");
        }
        mLicenseKey = licenseKey;
    }

    public void setRecognitionSettings(RecognitionSettings recognitionSettings) {
        mRecognitionSettings = recognitionSettings;
    }

    public RecognitionSettings getRecognitionSettings() {
        return mRecognitionSettings;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        mScanResultListener = scanResultListener;
    }

    public void setMetadataListener(MetadataListener metadataListener, MetadataSettings metadataSettings) {
        mMetadataListener = metadataListener;
        mMetadataSettings = metadataSettings;
    }

    public void pauseScanning() {
        mScanningPaused = true;
    }

    public void resumeScanning(boolean resetState) {
        mScanningPaused = false;
        if (resetState) {
            mScanGeneration++;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        mRecognitionExecutor.shutdownNow();
    }

    @Override
    protected void onCameraFrame(final byte[] nv21, final int width, final int height) {
        if (mMetadataListener != null && mMetadataSettings.getImageMetadataSettings().isCurrentVideoFrameEnabled()) {
            mMetadataListener.onMetadataAvailable(new ImageMetadata(new Image(nv21, width, height)));
        }
        final Pdf417RecognizerSettings settings = pdf417Settings();
        if (mLicenseKey == null || settings == null || mScanningPaused || mRecognizing) {
            return;
        }
        mRecognizing = true;
        final int generation = mScanGeneration;
        mRecognitionExecutor.execute(() -> {
            final Result result = read(nv21, width, height, settings);
            mUiHandler.post(() -> {
                mRecognizing = false;
                onFrameRead(result, generation, nv21, width, height);
            });
        });
    }

    private void onFrameRead(Result result, int generation, byte[] nv21, int width, int height) {
        if (mScanningPaused || generation != mScanGeneration || getCameraViewState() != CameraViewState.RESUMED) {
            return;
        }
        if (mMetadataListener != null && mMetadataSettings.isDetectionMetadataAllowed()) {
            mMetadataListener.onMetadataAvailable(new DetectionMetadata(result == null ? null : quadOf(result)));
        }
        if (result == null) {
            return;
        }
        mScanningPaused = true;
        if (mMetadataListener != null && mMetadataSettings.getImageMetadataSettings().isSuccessfulScanFrameEnabled()) {
            mMetadataListener.onMetadataAvailable(new ImageMetadata(new Image(nv21, width, height)));
        }
        if (mScanResultListener != null) {
            mScanResultListener.onScanningDone(new RecognitionResults(
                    new BaseRecognitionResult[] {new Pdf417ScanResult(result.getText())}));
        }
    }

    private Pdf417RecognizerSettings pdf417Settings() {
        if (mRecognitionSettings == null) {
            return null;
        }
        for (RecognizerSettings settings : mRecognitionSettings.getRecognizerSettingsArray()) {
            if (settings instanceof Pdf417RecognizerSettings) {
                return (Pdf417RecognizerSettings) settings;
            }
        }
        return null;
    }

    /** Runs on the worker thread: the frame's PDF417 barcode as the settings accept it, or null. */
    private static Result read(byte[] nv21, int width, int height, Pdf417RecognizerSettings settings) {
        LuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        Result result = decode(source);
        if (result == null && settings.isInverseScanning()) {
            result = decode(source.invert());
        }
        if (result == null) {
            return null;
        }
        Object erasures = result.getResultMetadata() == null
                ? null : result.getResultMetadata().get(ResultMetadataType.ERASURES_CORRECTED);
        if (!settings.isUncertainScanning() && erasures instanceof Integer && (Integer) erasures > 0) {
            return null;
        }
        if (!settings.isNullQuietZoneAllowed()) {
            for (ResultPoint point : result.getResultPoints()) {
                if (point != null && (point.getX() < QUIET_ZONE_PIXELS || point.getY() < QUIET_ZONE_PIXELS
                        || point.getX() > width - 1 - QUIET_ZONE_PIXELS
                        || point.getY() > height - 1 - QUIET_ZONE_PIXELS)) {
                    return null;
                }
            }
        }
        return result;
    }

    private static Result decode(LuminanceSource source) {
        try {
            return new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The barcode's bounding box in this view, corners upper left, upper right, lower right, lower left. */
    private QuadDetectorResult quadOf(Result result) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (ResultPoint point : result.getResultPoints()) {
            if (point != null) {
                PointF p = frameToView(point.getX(), point.getY());
                left = Math.min(left, p.x);
                top = Math.min(top, p.y);
                right = Math.max(right, p.x);
                bottom = Math.max(bottom, p.y);
            }
        }
        return new QuadDetectorResult(new PointF[] {
                new PointF(left, top), new PointF(right, top), new PointF(right, bottom), new PointF(left, bottom)});
    }
}
