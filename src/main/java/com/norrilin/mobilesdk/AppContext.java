/*
 * Holds process-wide SDK state in one lazily created instance: a cropping flag, a live-face flag,
 * four task states and a shared camera handle. The four task-state accessors are synchronized on
 * that instance, so threads that use them see each other's writes; the cropping flag, the
 * live-face flag and the camera are not synchronized. getCamera opens a back-facing camera on
 * first use and keeps it until releaseCamera closes it and clears the field, after which the next
 * getCamera opens it again.
 */
package com.norrilin.mobilesdk;

import android.hardware.Camera;

import com.norrilin.mobilesdk.util.Utils;

public class AppContext
{
	private static final String TAG = AppContext.class.getName();
	public static final String LOCKING_PIN = "locking_pin";

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static AppContext instance;

	private boolean cropping = false;
	/**
	 * Null until getCamera succeeds, again after releaseCamera, and also while a failed open
	 * leaves it unset.
	 */
	private Camera camera;

	private TaskState validationState = null;
	private TaskState activationState = null;
	private TaskState croppingState = null;
	private TaskState cardProcessingState = null;

    /**
     * FacialData copies this flag into each parsed result, so it must be set before that parsing
     * runs.
     */
    private boolean liveFaceDetected = false;

    public boolean isLiveFaceDetected() {
        return liveFaceDetected;
    }

    public void setLiveFaceDetected(boolean liveFaceDetected) {
        this.liveFaceDetected = liveFaceDetected;
    }

	/**
	 * All four states start as NEVER_STARTED, so a getter never returns null before its first set.
	 */
	private AppContext()
	{
		this.validationState = TaskState.NEVER_STARTED;
		this.activationState = TaskState.NEVER_STARTED;
		this.croppingState = TaskState.NEVER_STARTED;
		this.cardProcessingState = TaskState.NEVER_STARTED;
	}

	public static AppContext getInstance()
	{
		if(instance == null)
		{
			instance = new AppContext();
		}
		return instance;
	}

	public boolean isCropping()
	{
		return this.cropping;
	}

	public void setCropping(boolean value)
	{
		this.cropping = value;
	}

	public synchronized TaskState getValidationState()
    {
        return validationState;
    }

    public synchronized void setValidationState(TaskState validationState)
    {

		this.validationState = validationState;

    }

    public synchronized TaskState getActivationState()
	{
		return activationState;
	}

    public synchronized void setActivationState(TaskState activationState)
	{

		this.activationState = activationState;

    }

    public synchronized TaskState getCroppingState()
    {
        return croppingState;
    }

    public synchronized void setCroppingState(TaskState croppingState)
    {

		this.croppingState = croppingState;

    }
	
	public synchronized TaskState getCardProcessingState()
	{
	    return cardProcessingState;
	}

	public synchronized void setCardProcessingState(TaskState cardProcessingState)
	{

		this.cardProcessingState = cardProcessingState;

	}

	/**
	 * Opens the camera once and reuses it; if open throws, the error is logged and null is
	 * returned, so callers must check for null.
	 */
	public Camera getCamera()
	{
		if (camera == null) {
			try {
				// A failed open leaves camera null, so the next call tries again instead of
				// caching the failure.
				camera = Camera.open(findBackFacingCamera());
			} catch (Exception e) {
				Utils.appendLog(TAG, "Camera did not open: " + e.getMessage());
			}
		}
		return camera;
	}

	/**
	 * Returns the index of the first camera whose facing is back, or 0 when none is or there are
	 * no cameras; with a front camera at index 0 and a back camera at 1 it returns 1.
	 */
	private int findBackFacingCamera()
	{
		int cameraId = 0;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	public void releaseCamera()
	{
		// Each teardown step has its own try, so a failure in stopPreview or in clearing the
		// callback still lets release run. The finally clears the field even if release throws, so
		// the next getCamera opens a new camera.
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
			}
			try {
				camera.setPreviewCallback(null);
			} catch (Exception e) {
			}
			try {
				camera.release();
			} catch (Exception e) {
			} finally {
				camera = null;
			}
		}
	}
}
