/*
 * Drives a Camera1 preview from the SurfaceHolder callbacks. surfaceCreated takes the camera and
 * attaches this surface. Each surfaceChanged stops the preview, picks the preview size whose ratio
 * is closest to the surface and the largest picture size, sets the orientation, restarts the
 * preview and asks for a new layout. onMeasure then shrinks one side of the view to keep the
 * preview's ratio.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Camera1 preview surface for the card cameras. The camera comes from AppContext, which the
 * activity releases when it stops; the preview is started once the surface has a size.
 */
public abstract class CameraPreviewBase extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = CameraPreviewBase.class.getName();

	public enum LayoutMode {
		/** The preview keeps the camera's aspect ratio and fits inside the parent. */
		FitToParent
	}

	protected Activity mActivity;
	protected LayoutMode mLayoutMode;
	/**
	 * Null when AppContext had no camera; every callback then returns early.
	 */
	protected Camera mCamera;
	protected Camera.Size mPreviewSize;

	public CameraPreviewBase(Activity activity, LayoutMode mode) {
		super(activity);
		mActivity = activity;
		mLayoutMode = mode;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = AppContext.getInstance().getCamera();
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Utils.appendLog(TAG, e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// The preview is stopped before the parameters change and started again after them.
		mCamera.stopPreview();
		int degrees = displayOrientation();
		// The sensor is landscape: in portrait the screen's width is the frame's height.
		boolean portrait = degrees == 90 || degrees == 270;
		Camera.Parameters parameters = mCamera.getParameters();
		// Example: for a 1080x1920 surface at 90 degrees the target ratio is 1920/1080 = 1.778. A
		// 1920x1080 size matches it exactly and wins over 1280x960 (1.333).
		mPreviewSize = closestSize(parameters.getSupportedPreviewSizes(),
				portrait ? height : width, portrait ? width : height);
		if (mPreviewSize != null) {
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		}
		Camera.Size pictureSize = largestSize(parameters.getSupportedPictureSizes());
		if (pictureSize != null) {
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
		}
		mCamera.setParameters(parameters);
		mCamera.setDisplayOrientation(degrees);
		mCamera.startPreview();
		// Asks for a new layout so onMeasure can use the new mPreviewSize.
		requestLayout();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mLayoutMode == LayoutMode.FitToParent && mPreviewSize != null && width > 0 && height > 0) {
			boolean portrait = displayOrientation() % 180 != 0;
			float ratio = portrait ? (float) mPreviewSize.height / mPreviewSize.width
					: (float) mPreviewSize.width / mPreviewSize.height;
			// Example: a 1080x1700 parent in portrait with a 1920x1080 preview gives a ratio of
			// 0.5625. Since 1080 is not less than 1700*0.5625 = 956.25, the width becomes 956 and
			// the height stays 1700.
			if (width < height * ratio) {
				height = (int) (width / ratio);
			} else {
				width = (int) (height * ratio);
			}
		}
		setMeasuredDimension(width, height);
	}

	/** The back camera's rotation against the current display rotation. */
	protected int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Reads camera 0's sensor orientation. For example, a sensor at 90 gives 90 with the
		// display at rotation 0, and 0 with the display at rotation 90.
		Camera.getCameraInfo(0, info);
		int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** The size with the aspect ratio nearest to w x h, the larger one on a tie. */
	private static Camera.Size closestSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null || w <= 0 || h <= 0) {
			return null;
		}
		double target = (double) w / h;
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - target);
			// The first size always passes, because bestDiff starts at Double.MAX_VALUE, so best
			// is set before any tie compares widths.
			if (diff < bestDiff - 1e-3 || (Math.abs(diff - bestDiff) <= 1e-3 && size.width > best.width)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	private static Camera.Size largestSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (best == null || size.width * size.height > best.width * best.height) {
					best = size;
				}
			}
		}
		return best;
	}
}
