// Stand-in for com.microblink.view.BaseCameraView of the microblink PDF417 SDK (no registry serves it): a view that
// shows the back camera's preview (android.hardware.Camera) under its child views, follows the host's lifecycle
// (create, start, resume, pause, stop, destroy) and hands every preview frame to its subclass.
package com.microblink.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.microblink.hardware.SuccessCallback;
import com.microblink.hardware.orientation.Orientation;

import java.io.IOException;
import java.util.List;

public abstract class BaseCameraView extends FrameLayout {

    public enum CameraViewState {
        DESTROYED,
        CREATED,
        STARTED,
        RESUMED
    }

    private CameraViewState mCameraViewState = CameraViewState.DESTROYED;
    private final SurfaceView mPreviewSurface;
    private boolean mSurfaceReady;
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mDisplayOrientation;
    private Orientation mHostScreenOrientation;
    private CameraAspectMode mAspectMode = CameraAspectMode.ASPECT_FIT;
    private CameraEventsListener mCameraEventsListener;

    public BaseCameraView(Context context) {
        super(context);
        mHostScreenOrientation = readHostScreenOrientation();
        mPreviewSurface = new SurfaceView(context);
        mPreviewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceReady = true;
                attachPreviewDisplay();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceReady = false;
            }
        });
        addView(mPreviewSurface);
    }

    /** Called on the UI thread with each NV21 preview frame while the view is resumed. */
    protected abstract void onCameraFrame(byte[] nv21, int width, int height);

    /**
     * This stub never focuses the camera, so onAutofocusStarted, onAutofocusStopped and
     * onAutofocusFailed are never called; the SDK's view reports its autofocus through them.
     */
    public void setCameraEventsListener(CameraEventsListener listener) {
        mCameraEventsListener = listener;
    }

    /** This view drives the legacy android.hardware.Camera API only, so there is nothing to force. */
    public void setForceUseLegacyCamera(boolean forceUseLegacyCamera) {
    }

    /**
     * Rotatable child views turn with the device while the host's orientation is locked, which needs the orientation
     * sensor; this stand-in reads none, so child views keep the host's orientation and nothing is animated.
     */
    public void setAnimateRotation(boolean animateRotation) {
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        mAspectMode = aspectMode;
        requestLayout();
    }

    public Orientation getHostScreenOrientation() {
        return mHostScreenOrientation;
    }

    public CameraViewState getCameraViewState() {
        return mCameraViewState;
    }

    /** Adds a view over the camera preview, filling this view; rotatable views: see setAnimateRotation. */
    public void addChildView(View view, boolean rotatable) {
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void create() {
        mCameraViewState = CameraViewState.CREATED;
    }

    /** Opens the back camera, or reports why it cannot. */
    public void start() {
        mCameraViewState = CameraViewState.STARTED;
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (mCameraEventsListener != null) {
                mCameraEventsListener.onCameraPermissionDenied();
            }
            return;
        }
        try {
            mCamera = Camera.open(backCameraId());
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            updateDisplayOrientation();
            attachPreviewDisplay();
            requestLayout();
        } catch (RuntimeException e) {
            mCamera = null;
            if (mCameraEventsListener != null) {
                mCameraEventsListener.onError(e);
            }
        }
    }

    public void resume() {
        mCameraViewState = CameraViewState.RESUMED;
        if (mCamera == null) {
            return;
        }
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mCameraViewState == CameraViewState.RESUMED) {
                    onCameraFrame(data, width, height);
                }
            }
        });
        mCamera.startPreview();
        if (mCameraEventsListener != null) {
            mCameraEventsListener.onCameraPreviewStarted();
        }
    }

    public void pause() {
        mCameraViewState = CameraViewState.STARTED;
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        if (mCameraEventsListener != null) {
            mCameraEventsListener.onCameraPreviewStopped();
        }
    }

    public void stop() {
        mCameraViewState = CameraViewState.CREATED;
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void destroy() {
        mCameraViewState = CameraViewState.DESTROYED;
    }

    public void changeConfiguration(Configuration newConfig) {
        mHostScreenOrientation = readHostScreenOrientation();
        if (mCamera != null) {
            updateDisplayOrientation();
        }
        requestLayout();
    }

    public boolean isCameraTorchSupported() {
        if (mCamera == null) {
            return false;
        }
        List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void setTorchState(boolean on, SuccessCallback callback) {
        boolean success = false;
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                success = true;
            } catch (RuntimeException e) {
                // the camera refused the flash mode: success stays false
            }
        }
        if (callback != null) {
            callback.onOperationDone(success);
        }
    }

    /** Maps a point of a camera frame to this view's coordinates, through the preview's rotation and placement. */
    protected PointF frameToView(float x, float y) {
        float fx = x / mPreviewWidth;
        float fy = y / mPreviewHeight;
        float vx;
        float vy;
        switch (mDisplayOrientation) {
            case 90:
                vx = 1 - fy;
                vy = fx;
                break;
            case 180:
                vx = 1 - fx;
                vy = 1 - fy;
                break;
            case 270:
                vx = fy;
                vy = 1 - fx;
                break;
            default:
                vx = fx;
                vy = fy;
        }
        return new PointF(mPreviewSurface.getLeft() + vx * mPreviewSurface.getWidth(),
                mPreviewSurface.getTop() + vy * mPreviewSurface.getHeight());
    }

    /** Sizes the preview to the camera's aspect ratio: all of it shown (fit) or all of this view covered (fill). */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        boolean turned = mDisplayOrientation % 180 != 0;
        float previewWidth = turned ? mPreviewHeight : mPreviewWidth;
        float previewHeight = turned ? mPreviewWidth : mPreviewHeight;
        float scale = mAspectMode == CameraAspectMode.ASPECT_FILL
                ? Math.max(width / previewWidth, height / previewHeight)
                : Math.min(width / previewWidth, height / previewHeight);
        int shownWidth = Math.round(previewWidth * scale);
        int shownHeight = Math.round(previewHeight * scale);
        mPreviewSurface.layout((width - shownWidth) / 2, (height - shownHeight) / 2,
                (width + shownWidth) / 2, (height + shownHeight) / 2);
    }

    private void attachPreviewDisplay() {
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mPreviewSurface.getHolder());
            } catch (IOException e) {
                if (mCameraEventsListener != null) {
                    mCameraEventsListener.onError(e);
                }
            }
        }
    }

    /** The rotation that shows the back camera's image upright on the current screen (Camera's documented rule). */
    private void updateDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(backCameraId(), info);
        mDisplayOrientation = (info.orientation - mHostScreenOrientation.getDegrees() + 360) % 360;
        mCamera.setDisplayOrientation(mDisplayOrientation);
    }

    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return 0;
    }

    private Orientation readHostScreenOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return Orientation.fromDisplayRotation(windowManager.getDefaultDisplay().getRotation());
    }
}
