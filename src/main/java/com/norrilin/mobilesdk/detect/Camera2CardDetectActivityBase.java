/*
 * Runs a back-camera Camera2 preview and takes single stills. onResume starts a background thread
 * and opens the camera, directly or once the TextureView's surface exists. When the camera opens,
 * a session is created with both the preview surface and the ImageReader surface, and a repeating
 * preview request is started on it. A tap sends one still request to the ImageReader. Its listener
 * moves the image to the UI thread, and the capturing flag blocks further stills until that image
 * is closed. onPause closes the session, device and reader and stops the thread, so every resume
 * rebuilds the whole chain.
 */
package com.norrilin.mobilesdk.detect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.util.Utils;

import java.util.Arrays;

/**
 * Camera2 base of the card camera: a full-screen preview in mContentView, and capture() takes one
 * still (JPEG on colour-distortion models, YUV_420_888 otherwise) and hands it to imageCaptured on
 * the UI thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2CardDetectActivityBase extends Activity {

	private static final String TAG = Camera2CardDetectActivityBase.class.getName();

	/**
	 * Subclasses add their overlays to this layout on top of the preview.
	 */
	protected RelativeLayout mContentView;
	/**
	 * Both message views are left to subclasses and may stay null; setHoldSteadyTextVisibility
	 * checks each before use.
	 */
	protected View initialMessageView;
	protected View finalMessageView;
	/**
	 * The repeating preview request is built from this builder when the session is configured. A
	 * later change to the builder takes effect only once a subclass issues the request again.
	 */
	protected CaptureRequest.Builder mPreviewRequestBuilder;
	protected CameraCaptureSession mCaptureSession;

	private TextureView mTextureView;
	private CameraDevice mCameraDevice;
	private ImageReader mImageReader;
	private Size mPreviewSize;
	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;
	/**
	 * Set by capture() and cleared on the UI thread after imageCaptured returns, or right away if
	 * the request cannot be sent.
	 */
	private boolean capturing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView = new RelativeLayout(this);
		mContentView.setBackgroundColor(Color.BLACK);
		mTextureView = new TextureView(this);
		mContentView.addView(mTextureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// A tap anywhere on the screen asks for a still.
		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});
		setContentView(mContentView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume gets a fresh thread because onPause quits the previous one.
		mBackgroundThread = new HandlerThread("Camera2CardDetect");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		// If the surface already exists, onSurfaceTextureAvailable will not fire again, so the
		// camera is opened right away.
		if (mTextureView.isAvailable()) {
			openCamera();
		} else {
			mTextureView.setSurfaceTextureListener(surfaceTextureListener);
		}
	}

	@Override
	public void onPause() {
		// Setting each field to null after closing it makes capture() ignore taps while paused and
		// lets openCamera start cleanly on the next resume.
		if (mCaptureSession != null) {
			mCaptureSession.close();
			mCaptureSession = null;
		}
		if (mCameraDevice != null) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
		// The thread is stopped last because the camera and reader callbacks post to its handler.
		// quitSafely lets messages already queued finish first.
		if (mBackgroundThread != null) {
			mBackgroundThread.quitSafely();
			mBackgroundThread = null;
			mBackgroundHandler = null;
		}
		super.onPause();
	}

	/**
	 * Showing the final prompt also hides the initial one.
	 */
	public void setHoldSteadyTextVisibility(int visibility) {
		// Hiding the final prompt leaves the initial one as it is.
		if (initialMessageView != null && visibility == View.VISIBLE) {
			initialMessageView.setVisibility(View.GONE);
		}
		if (finalMessageView != null) {
			finalMessageView.setVisibility(visibility);
		}
	}

	public void capture() {
		// The tap is ignored until the camera is open and the session is configured, and while an
		// earlier still is still being handled.
		if (mCameraDevice == null || mCaptureSession == null || mImageReader == null || capturing) {
			return;
		}
		capturing = true;
		setHoldSteadyTextVisibility(View.VISIBLE);
		try {
			CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mImageReader.getSurface());
			builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			// No capture callback is given; the result arrives only through
			// imageAvailableListener.
			mCaptureSession.capture(builder.build(), null, mBackgroundHandler);
		} catch (CameraAccessException e) {
			// Clearing the flag here keeps later taps working after a failed request.
			capturing = false;
			Utils.appendLog(TAG, e.getMessage());
		}
	}

	/**
	 * Called on the UI thread with the still; the image is closed when this returns.
	 */
	public abstract void imageCaptured(Image image);

	private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			openCamera();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
			// Returning true lets the TextureView release its SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		}
	};

	private void openCamera() {
		// Without camera permission nothing is opened or logged, and capture() keeps returning
		// early.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			// The first back-facing camera that has a stream configuration map is used. If there
			// is none, no camera is opened.
			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
					continue;
				}
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (map == null) {
					continue;
				}
				// The still format depends on Utils.isColorDistrotionModel(); the preview always
				// uses the SurfaceTexture sizes.
				int format = Utils.isColorDistrotionModel() ? ImageFormat.JPEG : ImageFormat.YUV_420_888;
				Size largest = largest(map.getOutputSizes(format));
				// Example: with a largest capture of 4032x3024 (4:3), the preview candidates
				// 1920x1080, 1440x1080 and 1280x960 give 1440x1080. 1920x1080 is a different
				// ratio, and 1440 is wider than 1280.
				mPreviewSize = previewSize(map.getOutputSizes(SurfaceTexture.class), largest);
				// Two buffers let acquireLatestImage drop an older image in favour of the newest
				// one.
				mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), format, 2);
				mImageReader.setOnImageAvailableListener(imageAvailableListener, mBackgroundHandler);
				manager.openCamera(cameraId, stateCallback, mBackgroundHandler);
				return;
			}
		} catch (CameraAccessException e) {
			Utils.appendLog(TAG, e.getMessage());
		} catch (SecurityException e) {
			Utils.appendLog(TAG, e.getMessage());
		}
	}

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			// This runs on the background thread. createPreviewSession passes a null handler, so
			// the session callbacks also run on that thread.
			mCameraDevice = camera;
			createPreviewSession();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// After a disconnect or error the preview is not rebuilt until the activity goes
			// through onPause and onResume again.
			camera.close();
			mCameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			camera.close();
			mCameraDevice = null;
		}
	};

	private void createPreviewSession() {
		try {
			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			// mPreviewSize was chosen in openCamera before the camera was opened, so it is set by
			// the time this runs.
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
			Surface surface = new Surface(texture);
			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewRequestBuilder.addTarget(surface);
			// The ImageReader surface has to be part of the session, or the still request in
			// capture() could not target it.
			mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							// If onPause or an error closed the camera before configuration
							// finished, the session is not kept.
							if (mCameraDevice == null) {
								return;
							}
							mCaptureSession = session;
							try {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
										CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
								mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
							} catch (CameraAccessException e) {
								Utils.appendLog(TAG, e.getMessage());
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							Utils.appendLog(TAG, "Camera preview session could not be configured");
						}
					}, null);
		} catch (CameraAccessException e) {
			Utils.appendLog(TAG, e.getMessage());
		}
	}

	private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// The result can be null when no image is waiting, and the listener then does nothing.
			final Image image = reader.acquireLatestImage();
			if (image == null) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						imageCaptured(image);
					} finally {
						image.close();
						capturing = false;
					}
				}
			});
		}
	};

	/**
	 * Picks the largest size by area, with long products so large sensors cannot overflow int. It
	 * expects at least one size.
	 */
	private static Size largest(Size[] sizes) {
		Size best = sizes[0];
		for (Size size : sizes) {
			if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
				best = size;
			}
		}
		return best;
	}

	/** The largest preview size up to 1920x1080 with the capture's aspect ratio. */
	private static Size previewSize(Size[] sizes, Size capture) {
		Size best = null;
		for (Size size : sizes) {
			// Cross-multiplication compares the ratios exactly. For example, 1920x1080 against
			// 4032x3024 gives 1920*3024 = 5806080 and 1080*4032 = 4354560, so it is rejected.
			boolean sameRatio = size.getWidth() * capture.getHeight() == size.getHeight() * capture.getWidth();
			if (sameRatio && size.getWidth() <= 1920 && size.getHeight() <= 1080
					&& (best == null || size.getWidth() > best.getWidth())) {
				best = size;
			}
		}
		// When no size matches the ratio within the bounds, the first listed size is used.
		return best != null ? best : sizes[0];
	}
}
