/*
 * Manual-capture screen: it starts the shared camera screen in MANUAL mode and, when a picture is
 * taken, notifies the cropping listener and hands the image bytes, preview size, card type and
 * side to a background CroppingTaskManual.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZCard;

public class CameraCardDetectManual extends CameraCardDetectActivityBase{

	private static final String TAG = CameraCardDetectManual.class.getName();

	/**
	 * The platform super call happens inside the base class's two-argument onCreate.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Mode.MANUAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void processPictureTaken(byte[] data, int camPreviewWidth, int camPreviewHeight, int pictureFormat) {
		// Here the listener is optional; without one, cropping still starts.
		if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();
		}
		
		// On Honeycomb and later, the thread-pool executor lets cropping tasks run in parallel;
		// older versions use the plain execute call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), camPreviewWidth, camPreviewHeight, cardType,
					!isBackSide, pictureFormat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), camPreviewWidth, camPreviewHeight, cardType,
					!isBackSide, pictureFormat).execute();
		}
	}

	@Override
	public void processDetected(int[] coordinates, byte[] data, ZCard card) {

	}
}
