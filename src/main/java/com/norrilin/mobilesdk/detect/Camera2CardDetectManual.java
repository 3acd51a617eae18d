/*
 * Runs the camera2 capture screen for manual card capture and hands each captured frame to a
 * cropping task. Intent extras set up the window chrome, portrait lock, the bracket overlay, the
 * watermark and the flashlight toggle. The base class provides shared state: mContentView, which
 * receives every overlay view; the message view fields; and the preview request builder and
 * capture session, which the torch button reuses. Window features are requested before
 * super.onCreate, and overlays are added only after it. When a frame arrives, imageCaptured turns
 * it into JPEG or NV21 bytes and starts a CroppingTaskManual on an AsyncTask.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.task.CroppingTaskManual;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Lollipop is the first level with the android.hardware.camera2 API used by the capture request
 * and session calls below.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CardDetectManual extends Camera2CardDetectActivityBase {

	private static final String TAG = Camera2CardDetectManual.class.getName();

	/**
	 * isTablet is combined with canShowBrackets to decide whether the bracket overlay is drawn.
	 */
	private boolean isTablet = false;
	private boolean showStatusBar = false;
	private boolean showActionBar = false;
	
	/**
	 * Stays -1 only when the intent has no extras; getInt("cardType") returns 0 when extras exist
	 * but the key is missing, and 0 selects the smaller bracket scale.
	 */
	protected int cardType = -1;
	/**
	 * Passed to the cropping task negated, so the task receives true for the front side.
	 */
	protected boolean isBackSide = false;
	private boolean showWatermark = false;
	private boolean canShowBrackets = false;
	private boolean showFlashlight;	
	private ImageButton flashlightButton;
	/**
	 * Tracks the torch state the last successful repeating request asked for; the click handler
	 * flips it and reverts it on failure.
	 */
	private boolean mTorchEnabled;
	private Drawable drwblFlashlightOn;
	private Drawable drwblFlashlightOff;

	public enum Mode {
		MANUAL, AUTOMATIC
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These two flags are read before super.onCreate because the window features below must be
		// requested before content is set.
		if (getIntent().getExtras() != null) {
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
		}

		// With the status bar shown, only the navigation bar is hidden and the action bar is shown
		// or hidden by its own flag; otherwise the window goes full screen with no title and an
		// overlay action bar.
		if (showStatusBar) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			ActionBar actionBar = getActionBar();

			if (showActionBar) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// mContentView is used only after this call, so every overlay view is added after it.
		super.onCreate(savedInstanceState);

		// Both stay 0 when there are no extras; they are passed to addCameraManualViews, which
		// does not read them.
		int screenWidth = 0, screenHeight = 0;
		if (getIntent().getExtras() != null) {
			screenWidth = getIntent().getExtras().getInt("width");
			screenHeight = getIntent().getExtras().getInt("height");
			isTablet = getIntent().getExtras().getBoolean("tablet");
			cardType = getIntent().getExtras().getInt("cardType");
			// showWatermark defaults to true only when extras exist; with no extras the field
			// keeps its false initial value.
			showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
			showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
			isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);	
			canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
		} 

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		addCameraManualViews(screenWidth, screenHeight);

		if (showWatermark) {
			setWatermarkText();
		}

		if (showFlashlight) {
			setFlashlight();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hold-steady text is hidden on resume unless a crop is already running, so a resumed
		// screen shows only the initial prompt.
		if (!AppContext.getInstance().isCropping()) {
			//hide hold steady view
			super.setHoldSteadyTextVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Converts the captured frame and starts the manual cropping task on it.
	 * 
	 * @param image
	 *            The frame that was captured from the camera.
	 */
	@Override
	public void imageCaptured(Image image) {
		// The listener is told about the capture before the frame is converted, so it fires even
		// if conversion later fails.
		if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
			NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();
		}
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] rgbFrame;
		int imageFormat;
		// On color-distortion models, plane 0 is copied whole (buffer.capacity bytes) and treated
		// as JPEG. On all other models, the YUV_420 planes are repacked into NV21. imageFormat
		// tells the cropping task which decoding to use.
		if (Utils.isColorDistrotionModel()) {
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			rgbFrame = new byte[buffer.capacity()];
			buffer.get(rgbFrame);
			imageFormat = ImageFormat.JPEG;
		} else {
			rgbFrame = ImageProcessing.convertYUV420ToNV21(image);
			imageFormat = ImageFormat.NV21;
		}

		// On Honeycomb and later, execute() runs tasks serially, so the thread pool executor is
		// chosen to let a crop run in parallel with other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Arguments are the frame bytes, the controller's width, the frame's own width and
			// height, the card type, the front-side flag and the byte format.
			new CroppingTaskManual(Camera2CardDetectManual.this, rgbFrame,
					NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, imageFormat)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CroppingTaskManual(Camera2CardDetectManual.this, rgbFrame,
					NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, imageFormat)
					.execute();
		}

	}

	@Override
	public void capture() {
		super.capture();
	}

	private void addCameraManualViews(int width, int height) {

		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Equivalent to !isTablet || canShowBrackets: phones always get brackets, tablets only
		// when the extra allows it.
		if ((isTablet && canShowBrackets) || !isTablet) {
			// The bracket scale is 0.677, or 0.637 for cardType 0, which is also the value when
			// the cardType key is absent.
			float scale = 0.677f;
			if(cardType == 0) {
				scale = 0.637f;
			}
			ViewBracketsView brackets = new ViewBracketsView(this, null, scale);		
			brackets.setLayoutParams(layoutParams);
			mContentView.addView(brackets, layoutParams);
		} 

		// Position 0 gives the initial prompt a 90-degree rotation on this portrait-locked screen.
		initialMessageView = addInitialTextView(this, mContentView, 0);
		finalMessageView = addFinalTextView(this, mContentView);
	}

	private void setWatermarkText() {
		// The watermark sits at the bottom-right corner, offset by the four margins the controller
		// supplies.
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		final TextView textView = new TextView(this);
		textView.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
		textView.setTextColor(Color.WHITE);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
				NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
		textView.setLayoutParams(params);

		mContentView.addView(textView);
	}

	private void setFlashlight() {
		// Without a camera flash no button is created, and flashlightButton stays null.
		boolean available = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (available) {

			drwblFlashlightOn = Utils.getDrawableFlashlightOn();
			drwblFlashlightOff = Utils.getDrawableFlashlightOff();
			flashlightButton = new ImageButton(this);
			// The button starts with the off icon, matching mTorchEnabled's false initial value.
			flashlightButton.setImageDrawable(drwblFlashlightOff);

			LayoutParams layoutParamsFlashlight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParamsFlashlight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsFlashlight.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParamsFlashlight.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());

			flashlightButton.setLayoutParams(layoutParamsFlashlight);
			flashlightButton.bringToFront();
			// Removing the background leaves only the icon drawn over the preview.
			flashlightButton.setBackground(null);

			mContentView.addView(flashlightButton);

			flashlightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The state flips before the request is sent and flips back if
					// setRepeatingRequest throws, so mTorchEnabled and the icon agree.
					mTorchEnabled = !mTorchEnabled;
					try {
						if (mTorchEnabled) {
							// The torch is switched by changing FLASH_MODE on the shared preview
							// builder and reissuing the repeating request, so every following
							// preview frame carries the new mode.
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
							flashlightButton.setImageDrawable(drwblFlashlightOn);
						} else {
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
							flashlightButton.setImageDrawable(drwblFlashlightOff);
						}
					} catch (CameraAccessException e) {
						// The icon is changed only after setRepeatingRequest succeeds, so on
						// failure only the flag needs reverting.
						Utils.appendLog(TAG, e.getMessage());
						mTorchEnabled = !mTorchEnabled;
					}
				}
			});
		}
	}

	/**
	 * Utility to add the customizable text view to the camera.
	 * 
	 * @param activity
	 *            The parent activity.
	 * @param rl
	 *            The relative layout for putting message on.
	 * @param position
	 *            The intended position of text.
	 * @return The view that was added.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout rl, int position) {

		// A non-null descriptor wins over the message map. It inflates a custom layout and throws
		// IllegalArgumentException if the layout id is null.
		InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();

		Map<String, Object> initialMessageMap = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
		View initialMessage;

		// Without a descriptor, a TextView is built: the map's text and background when the map
		// has entries, otherwise a fixed prompt chosen by position.
		if (initialDescriptor == null) {
			initialMessage = new TextView(activity);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			if (initialMessageMap != null && !initialMessageMap.isEmpty()) {

				((TextView) initialMessage).setText((String) initialMessageMap.get("initialMessage"));
				((TextView) initialMessage).setTextSize(33);
				((TextView) initialMessage).setTextColor(Color.WHITE);
				((TextView) initialMessage).setPadding(60, 15, 60, 15);
				((TextView) initialMessage).setGravity(Gravity.CENTER);

				// Every position except 2 rotates the text 90 degrees, as does the default prompt
				// further down.
				if (position != 2) {
					((TextView) initialMessage).setRotation(90);
				}
				initialMessage.setLayoutParams(layoutParams);

				rl.addView(initialMessage, layoutParams);

				// Each of the four color entries must be present as an Integer, because a missing
				// one fails when unboxed. For example, alpha 128 with red, green and blue 0 gives
				// 0x80000000, a half-transparent black.
				int redColor = (Integer) initialMessageMap.get("backgroundColorRed");
				int greenColor = (Integer) initialMessageMap.get("backgroundColorGreen");
				int blueColor = (Integer) initialMessageMap.get("backgroundColorBlue");
				int alphaColor = (Integer) initialMessageMap.get("backgroundColorAlpha");

				Color color = new Color();
				int colorValue = color.argb(alphaColor, redColor, greenColor, blueColor);
				initialMessage.setBackgroundColor(colorValue);

			} else {
				// Position 2 shows an unrotated "ALIGN AND TAP"; any other position shows "TAP TO
				// FOCUS" rotated 90 degrees.
				if (position == 2) {

					((TextView) initialMessage).setText("ALIGN AND TAP");
					((TextView) initialMessage).setTextSize(33);
					((TextView) initialMessage).setTextColor(Color.WHITE);
					((TextView) initialMessage).setPadding(60, 15, 60, 15);
					((TextView) initialMessage).setGravity(Gravity.CENTER);

					initialMessage.setLayoutParams(layoutParams);

					rl.addView(initialMessage, layoutParams);
				} else {
					((TextView) initialMessage).setText("TAP TO FOCUS");
					((TextView) initialMessage).setTextSize(33);
					((TextView) initialMessage).setTextColor(Color.WHITE);
					((TextView) initialMessage).setPadding(60, 15, 60, 15);
					((TextView) initialMessage).setGravity(Gravity.CENTER);
					((TextView) initialMessage).setRotation(90);

					initialMessage.setLayoutParams(layoutParams);

					rl.addView(initialMessage, layoutParams);
				}
			}
		} else {
			if (initialDescriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
			}

			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			LayoutInflater inflater = activity.getLayoutInflater();

			// The layout is inflated with no parent; the centring parameters are applied by
			// addView instead.
			initialMessage = inflater.inflate(initialDescriptor.getIdLayout(), null);
			rl.addView(initialMessage, layoutParams);
		}

		return initialMessage;
	}

	/**
	 * Utility to add the customizable text view to the camera.
	 *
	 * @param activity The parent activity.
	 * @param rl       The relative layout for putting message on.
	 * @return The view that was added.
	 */
	public View addFinalTextView(Activity activity, RelativeLayout rl) {

		// This follows the same three-way choice as addInitialTextView: a descriptor layout,
		// map-driven text, or the fixed "HOLD STEADY" text. Unlike the initial prompt, the text
		// versions here are always rotated 90 degrees.
		FinalDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();

		Map<String, Object> finalMessageMap = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();

		View finalMessage;
		if (finalDescriptor == null) {
			finalMessage = new TextView(activity);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			if (finalMessageMap != null && !finalMessageMap.isEmpty()) {
				((TextView) finalMessage).setText((String) finalMessageMap.get("finalMessage"));
				((TextView) finalMessage).setTextSize(33);
				((TextView) finalMessage).setTextColor(Color.WHITE);
				((TextView) finalMessage).setPadding(60, 15, 60, 15);
				((TextView) finalMessage).setGravity(Gravity.CENTER);

				((TextView) finalMessage).setRotation(90);

				finalMessage.setLayoutParams(params);

				// Set invisible when camera is first created
				finalMessage.setVisibility(View.INVISIBLE);
				rl.addView(finalMessage, params);

				// As with the initial message, all four color entries are unboxed from Integer and
				// must be present.
				int redColor = (Integer) finalMessageMap.get("backgroundColorRed");
				int greenColor = (Integer) finalMessageMap.get("backgroundColorGreen");
				int blueColor = (Integer) finalMessageMap.get("backgroundColorBlue");
				int alphaColor = (Integer) finalMessageMap.get("backgroundColorAlpha");

				Color color = new Color();
				int colorValue = color.argb(alphaColor, redColor, greenColor, blueColor);
				finalMessage.setBackgroundColor(colorValue);

			} else {
				((TextView) finalMessage).setText("HOLD STEADY");
				((TextView) finalMessage).setTextSize(33);
				((TextView) finalMessage).setTextColor(Color.WHITE);
				((TextView) finalMessage).setPadding(60, 15, 60, 15);
				((TextView) finalMessage).setGravity(Gravity.CENTER);

				((TextView) finalMessage).setRotation(90);

				finalMessage.setLayoutParams(params);

				// Set invisible when camera is first created
				finalMessage.setVisibility(View.INVISIBLE);

				rl.addView(finalMessage, params);
			}
		} else {
			// The descriptor's layout id is required, so a descriptor without one fails here.
			if (finalDescriptor.getIdLayout() == null) {
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
			}

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			LayoutInflater inflater = activity.getLayoutInflater();
			finalMessage = inflater.inflate(finalDescriptor.getIdLayout(), null);
			// Set invisible when camera is first created
			finalMessage.setVisibility(View.INVISIBLE);
			// The message is added while invisible in all three branches, so it stays hidden until
			// something makes it visible.
			rl.addView(finalMessage, params);
		}

		return finalMessage;
	}
}
