// Stand-in for com.microblink.activity.BaseScanActivity of the microblink PDF417 SDK (no registry serves it): the
// scan screen that Pdf417ScanActivity extends. It builds the RecognizerView from the launching intent's extras
// (licence key and licensee, RecognitionSettings), lets the subclass configure it and add its views, drives it
// through the activity's lifecycle, and moves the subclass's quad and point views to each detection.
package com.microblink.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.PointSetView;
import com.microblink.view.viewfinder.quadview.QuadViewManager;

public abstract class BaseScanActivity extends Activity implements ScanResultListener, MetadataListener {

    public static final String EXTRAS_LICENSE_KEY = "EXTRAS_LICENSE_KEY";
    public static final String EXTRAS_LICENSEE = "EXTRAS_LICENSEE";
    /** A RecognitionSettings (Serializable) naming the recognizers to run. */
    public static final String EXTRAS_RECOGNITION_SETTINGS = "EXTRAS_RECOGNITION_SETTINGS";
    public static final String EXTRAS_SHOW_FOCUS_RECTANGLE = "EXTRAS_SHOW_FOCUS_RECTANGLE";
    /** A raw sound resource played on each scan. */
    public static final String EXTRAS_BEEP_RESOURCE = "EXTRAS_BEEP_RESOURCE";

    protected ViewGroup mLayout;
    protected QuadViewManager mQuadViewManager;
    protected PointSetView mPointSetView;
    protected Button mBackButton;
    protected Button mTorchButton;
    protected boolean mShowFocusRectangle;
    protected View mRectView;

    private RecognizerView mRecognizerView;
    private int mBeepResource;

    /** Reads the subclass's own extras and configures the view before its child views are added. */
    protected abstract void onConfigureRecognizerView(RecognizerView recognizerView, Bundle extras);

    /** Adds the subclass's views over the camera preview. */
    protected abstract void addChildViews(RecognizerView recognizerView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mRecognizerView = new RecognizerView(this);
        if (extras != null) {
            try {
                mRecognizerView.setLicenseKey(extras.getString(EXTRAS_LICENSE_KEY), extras.getString(EXTRAS_LICENSEE));
            } catch (InvalidLicenceKeyException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            mRecognizerView.setRecognitionSettings((RecognitionSettings) extras.getSerializable(EXTRAS_RECOGNITION_SETTINGS));
            mShowFocusRectangle = extras.getBoolean(EXTRAS_SHOW_FOCUS_RECTANGLE, false);
            mBeepResource = extras.getInt(EXTRAS_BEEP_RESOURCE, 0);
        }
        onConfigureRecognizerView(mRecognizerView, extras);
        mRecognizerView.setScanResultListener(this);
        MetadataSettings metadataSettings = new MetadataSettings();
        metadataSettings.setDetectionMetadataAllowed(true);
        mRecognizerView.setMetadataListener(this, metadataSettings);
        mRecognizerView.create();
        setContentView(mRecognizerView);
        addChildViews(mRecognizerView);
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
        if (mRecognizerView != null) {
            mRecognizerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecognizerView != null) {
            mRecognizerView.changeConfiguration(newConfig);
        }
    }

    @Override
    public void onMetadataAvailable(Metadata metadata) {
        if (!(metadata instanceof DetectionMetadata)) {
            return;
        }
        DetectorResult result = ((DetectionMetadata) metadata).getDetectionResult();
        if (result instanceof QuadDetectorResult) {
            if (mQuadViewManager != null) {
                mQuadViewManager.animateQuadToDetectionPosition((QuadDetectorResult) result);
            }
            if (mPointSetView != null) {
                mPointSetView.setPoints(((QuadDetectorResult) result).getCorners());
            }
        } else {
            if (mQuadViewManager != null) {
                mQuadViewManager.animateQuadToDefaultPosition();
            }
            if (mPointSetView != null) {
                mPointSetView.setPoints(null);
            }
        }
    }

    protected RecognizerView getRecognizerView() {
        return mRecognizerView;
    }

    /** Shows the recognition mode over the preview when it is not the normal one. */
    protected void initDebugStatus() {
        TextView status = new TextView(this);
        status.setText("Recognition mode " + mRecognizerView.getRecognitionSettings().getRecognitionMode());
        mRecognizerView.addChildView(status, false);
    }

    /** Plays the scan sound that EXTRAS_BEEP_RESOURCE names, if any. */
    protected void soundNotification() {
        if (mBeepResource != 0) {
            MediaPlayer player = MediaPlayer.create(this, mBeepResource);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
    }

    /** Finishes once the quad has reached the detected barcode. */
    protected void finishAndWaitForAnimation() {
        if (mQuadViewManager != null) {
            mQuadViewManager.runAfterAnimation(this::finish);
        } else {
            finish();
        }
    }
}
