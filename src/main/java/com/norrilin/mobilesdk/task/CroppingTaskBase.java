package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TaskState;

import java.util.HashMap;

/**
 * State and listener calls shared by the cropping tasks. The subclass fills croppedCard,
 * originalCapture and imageMetrics in the background; the results go to the controller's
 * CardCroppingListener, and the camera activity that started the task is finished once the crop is
 * delivered.
 */
public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void> {

	// ImageMetrics grades: sharpness is the Laplacian variance of the crop, glare the percentage of
	// pixels that are not blown out, so a crop is sharp at or above the first and has glare below
	// the second.
	protected float sharpness_threshold = 8.0f;
	protected float glare_threshold = 98.0f;

	protected Activity norrilinActivity;
	protected byte[] originalPhoto;
	protected byte[] photo;
	protected int resizeWidth;
	protected int cardType;
	protected boolean isBackSide;

	protected Bitmap croppedCard;
	protected Bitmap originalCapture;

	protected HashMap<String, Object> imageMetrics = new HashMap<String, Object>();
	protected float imageSharpness;
	protected float imageGlare;
	protected boolean isSharp;
	protected boolean hasGlare;

	/**
	 * The cropping flag and state are set before the listener runs, so the listener already sees
	 * cropping as started.
	 */
	protected void callCssnCardCroppingListenerOnStart(Activity activity) {
		AppContext.getInstance().setCropping(true);
		AppContext.getInstance().setCroppingState(TaskState.STARTED);
		CardCroppingListener listener = NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener();
		if (listener != null) {
			listener.onCardCroppingStart(activity);
		}
	}

	protected void callNorrilinOriginalCaptureListenerOnFinish(Activity activity, Bitmap original) {
		CardCroppingListener listener = NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener();
		if (listener != null) {
			listener.onOriginalCapture(original);
		}
	}

	/**
	 * A null crop means no card was found; the listener gets it as such. The listener is given
	 * cardType, which the manual task has already set from the detected type where the type was to
	 * be detected (auto-detect, AssureID). The camera activity is finished after the listener has
	 * the result.
	 */
	protected void callNorrilinCardCroppingListenerOnFinish(Activity activity, Bitmap cropped, boolean isBackSide,
			int cardType, int detectedCardType, HashMap<String, Object> metrics) {
		// Flag and state change before the listener is called, so the listener reads the final
		// state: FAILED when no crop was found.
		AppContext.getInstance().setCropping(false);
		AppContext.getInstance().setCroppingState(cropped != null ? TaskState.FINISHED : TaskState.FAILED);
		CardCroppingListener listener = NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener();
		if (listener != null) {
			listener.onCardCroppingFinish(cropped, isBackSide, cardType, metrics);
		}
		// The activity is finished even when no listener is set. The isFinishing check keeps an
		// activity that is already closing from being finished again.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
