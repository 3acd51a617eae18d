package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.View;

import com.android.zcardcapture.ViewBracketsView;

/**
 * Manual card capture: a tap on the preview focuses, takes a picture and hands the JPEG to the
 * PictureTakenListener, showing the "hold steady" prompt meanwhile.
 */
public class CameraPreviewManual extends CameraPreviewBase {

	private final PictureTakenListener pictureTakenListener;
	/**
	 * True until jpegCallback runs, so taps during focus or capture are ignored.
	 */
	private boolean takingPicture = false;

	public CameraPreviewManual(Activity activity, int cameraId, ViewBracketsView finderView, LayoutMode mode,
			Intent intent, int width, int height, PictureTakenListener listener) {
		super(activity, mode);
		pictureTakenListener = listener;
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void takePicture() {
		if (mCamera == null || takingPicture) {
			return;
		}
		takingPicture = true;
		if (mActivity instanceof CameraCardDetectActivityBase) {
			((CameraCardDetectActivityBase) mActivity).setHoldSteadyTextVisibility(View.VISIBLE);
		}
		try {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The picture is taken whether focusing succeeded or not.
					camera.takePicture(null, null, jpegCallback);
				}
			});
		} catch (RuntimeException e) {
			// No autofocus on this camera: take the picture as it is.
			mCamera.takePicture(null, null, jpegCallback);
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Cleared before the null checks, so a picture that comes back null still allows the
			// next tap.
			takingPicture = false;
			if (data == null || pictureTakenListener == null) {
				return;
			}
			// The size comes from the camera's parameters. surfaceChanged set it to the largest
			// supported picture size.
			Camera.Size size = camera.getParameters().getPictureSize();
			pictureTakenListener.processPictureTaken(data, size.width, size.height, ImageFormat.JPEG);
		}
	};
}
