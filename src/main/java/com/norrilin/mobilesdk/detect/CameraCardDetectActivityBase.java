/*
 * Builds a portrait, black-backed camera screen for capturing a card. onCreate reads the launching
 * intent's extras, then stacks the camera preview, an optional bracket overlay, the initial and
 * hold-steady prompts, and optional watermark and flashlight controls into one RelativeLayout.
 * Subclasses call the two-argument onCreate with a Mode and implement the picture callbacks. The
 * prompts come either from built-in text views or from layouts supplied through the SDK
 * controller's descriptors, and setHoldSteadyTextVisibility swaps between them. Lifecycle
 * callbacks drive a background-transition timer and release the camera, and pressing back marks
 * cropping as canceled.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

public abstract class CameraCardDetectActivityBase extends android.app.Activity
		implements CameraCardDetectBase, PictureTakenListener {
	/**
	 * MANUAL also reads the tablet extra and places the watermark at the bottom right and the
	 * flashlight at the top right; AUTOMATIC takes the other branches, with a WatermarkTextView at
	 * the top right and the flashlight at the top left.
	 */
	public enum Mode {
		MANUAL, AUTOMATIC
	}

	private static final String TAG = CameraCardDetectActivityBase.class.getName();

	/**
	 * Created in addCameraManualViews as a CameraPreviewManual whatever the mode; the flashlight
	 * listener and onDestroy reach its camera through this field.
	 */
	private CameraPreviewBase preview = null;
	private Mode mode = null;
	private boolean isTablet = false;
	/**
	 * Stays -1 only when the intent has no extras at all; with extras but no cardType key, getInt
	 * returns 0.
	 */
	protected int cardType = -1;
	protected boolean isBackSide = false;
	private View initialMessageView;
	private View finalMessageView;
	private boolean showWatermark = false;
	private RelativeLayout mLayout;
	private boolean canShowBrackets = false;

	//For Flashlight
	private ImageButton flashlightButton;
	/**
	 * Mirrors the flashlight icon; it starts false and stays false when no flashlight button is
	 * created.
	 */
	private boolean mTorchEnabled;
	private boolean showStatusBar;
	private boolean showActionBar;
	private boolean showFlashlight;
	private Drawable drwblFlashlightOn;
	private Drawable drwblFlashlightOff;


	/**
	 * Not an override of onCreate(Bundle); subclasses call it from their own onCreate, and it
	 * performs the platform super call itself.
	 */
	protected void onCreate(Bundle savedInstanceState, Mode mode) {
		super.onCreate(savedInstanceState);
		this.mode = mode;

		// The bar flags are read before any window setup because requestWindowFeature only takes
		// effect before setContentView.
		if(getIntent().getExtras() != null){
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar",false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar",false);
		}
		// With the status bar shown, only the navigation layout flag is set and the action bar is
		// shown or hidden; otherwise the window drops its title, overlays the action bar and goes
		// fullscreen.
		if(showStatusBar){
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(uiOptions);
			ActionBar actionBar = getActionBar();
			if(showActionBar) {
				actionBar.show();
			}
			else{
				actionBar.hide();
			}
		}else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Crop size defaults to 0 by 0 when there are no extras and is passed unchanged to the
		// preview.
		int widthCrop = 0;
		int heightCrop = 0;
		if(this.getIntent().getExtras() != null){
			widthCrop = this.getIntent().getExtras().getInt("width");
			heightCrop = this.getIntent().getExtras().getInt("height");
			if (Mode.MANUAL.equals(mode)) {
				isTablet = this.getIntent().getExtras().getBoolean("tablet");
			}
			cardType = this.getIntent().getExtras().getInt("cardType");
			// The watermark is on by default, unlike the other boolean extras, which default to
			// false.
			showWatermark = this.getIntent().getExtras().getBoolean("showWatermark",true);
			showFlashlight = this.getIntent().getExtras().getBoolean("FLASHLIGHT",false);
			isBackSide = this.getIntent().getExtras().getBoolean("isBackSide",false);
			// These re-read the same two values already read above, so they cannot change them.
			showStatusBar = this.getIntent().getExtras().getBoolean("showStatusBar",false);
			showActionBar = this.getIntent().getExtras().getBoolean("showActionBar",false);
			canShowBrackets = this.getIntent().getExtras().getBoolean("canShowBrackets",false);
		}
		mLayout = new RelativeLayout(this);
		mLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must run after the extras are read, because it uses isTablet, canShowBrackets and
		// cardType, and it is what creates preview.
		addCameraManualViews(widthCrop, heightCrop);

		setContentView(mLayout);

		RelativeLayout.LayoutParams cameraPreviewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Index 0 places the preview beneath the brackets and prompts that were added before it.
		mLayout.addView(preview, 0, cameraPreviewLp);
		// The watermark and flashlight are added after the preview, so they draw above everything
		// else.
		if (showWatermark){
			setWatermarkText();
		}
		if(showFlashlight){
			setFlashlight();
		}
	}

	/**
	 * The text and all four margins come from the SDK controller singleton.
	 */
	private void setWatermarkText() {
		RelativeLayout.LayoutParams watermarkTextViewLayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (Mode.MANUAL.equals(this.mode)){
			TextView watermarkTextView = new TextView(this);
			watermarkTextView.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			watermarkTextView.setTextColor(Color.WHITE);
			watermarkTextViewLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			watermarkTextViewLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			watermarkTextViewLayoutparams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			watermarkTextView.setLayoutParams(watermarkTextViewLayoutparams);
			mLayout.addView(watermarkTextView);
		}
		else{
			WatermarkTextView watermarkTextView = new WatermarkTextView(this);
			watermarkTextView.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			watermarkTextView.setTextColor(Color.WHITE);
			watermarkTextViewLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			watermarkTextViewLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// This branch takes the controller's bottom, right, top and left margins and passes
			// them in the left, top, right and bottom positions.
			watermarkTextViewLayoutparams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());
			watermarkTextView.setLayoutParams(watermarkTextViewLayoutparams);
			mLayout.addView(watermarkTextView);
		}
	}

	/**
	 * Devices that do not report a camera flash get no button at all, so the torch can never be
	 * toggled there.
	 */
	private void setFlashlight() {
		if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			drwblFlashlightOn = Utils.getDrawableFlashlightOn();
			drwblFlashlightOff = Utils.getDrawableFlashlightOff();
			flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(drwblFlashlightOff);
			RelativeLayout.LayoutParams flashlightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (Mode.MANUAL.equals(this.mode)){
				flashlightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				flashlightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else{
				flashlightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				flashlightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			flashlightParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
			flashlightButton.setLayoutParams(flashlightParams);
			flashlightButton.bringToFront();
			flashlightButton.setBackground(null);
			mLayout.addView(flashlightButton);

			flashlightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag flips before the camera call and flips back if the call fails,
					// so it keeps matching the icon.
					mTorchEnabled = !mTorchEnabled;
					if (mTorchEnabled) {
						// Setting the parameters is followed by startPreview, and the icon changes
						// only after both calls succeed.
						try {Camera.Parameters camParameters = preview.mCamera.getParameters();
							camParameters.setFlashMode(
									Camera.Parameters.FLASH_MODE_TORCH);
							preview.mCamera.setParameters(camParameters);
							preview.mCamera.startPreview();
							flashlightButton.setImageDrawable(drwblFlashlightOn);
						}catch (Exception ex){
							Utils.appendLog(TAG, ex.getLocalizedMessage());
							mTorchEnabled = !mTorchEnabled;
						}
					} else {
						try {Camera.Parameters camParameters = preview.mCamera.getParameters();
							camParameters.setFlashMode(
									Camera.Parameters.FLASH_MODE_OFF);
							preview.mCamera.setParameters(camParameters);
							preview.mCamera.startPreview();
							flashlightButton.setImageDrawable(drwblFlashlightOff);
						}catch (Exception ex){
							Utils.appendLog(TAG, ex.getLocalizedMessage());
							mTorchEnabled = !mTorchEnabled;
						}
					}
				}
			});
		}
	}

	/**
	 * width and height are the crop size from the extras and go straight to the preview.
	 */
	private void addCameraManualViews(int width, int height) {
			RelativeLayout.LayoutParams viewBracketLayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		ViewBracketsView finderView = null;
			// Tablets only show the brackets when explicitly allowed
			if(!( isTablet && !canShowBrackets)) {
				// A cardType of 0 passes a ratio of 0.637; any other value, including the default
				// -1, passes 0.677.
				finderView = new ViewBracketsView(this, null, (float) (cardType == 0 ? 0.637 : 0.677));
				finderView.setLayoutParams(viewBracketLayoutparams);
				mLayout.addView(finderView, viewBracketLayoutparams);
			}
			// Type 0 means the built-in initial prompt is rotated 90 degrees.
			initialMessageView = addInitialTextView(this, mLayout, 0);
			finalMessageView = addFinalTextView(this, mLayout);
		

			// finderView is null when the brackets were skipped, so the preview must accept a
			// missing overlay.
			preview = new CameraPreviewManual(this, 0, finderView, CameraPreviewBase.LayoutMode.FitToParent, this.getIntent(), width, height, this);

	}

	/**
	 * Static; it adds the prompt to the given layout and returns it. A non-null descriptor wins
	 * over the message map, and the map wins over the built-in text.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout mLayout, int type) {
		View initialMessageView = null;
		InitialDescriptor initialDesc = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
		Map initialDescMap = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
		if (initialDesc == null) {
			TextView tvAlignTap = new TextView(activity);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Only the "initialMessage" text and background colour come from the map; size,
			// padding and colour are fixed.
			if ((initialDescMap != null) && (!initialDescMap.isEmpty())) {
				tvAlignTap.setText((String) initialDescMap
						.get("initialMessage"));
				tvAlignTap.setTextSize(33);
				tvAlignTap.setTextColor(Color.WHITE);
				tvAlignTap.setPadding(60, 15, 60, 15);
				tvAlignTap.setGravity(Gravity.CENTER);
				// Type 2 keeps the prompt upright; every other type rotates it 90 degrees.
				if (type != 2) {
					tvAlignTap.setRotation(90.0f);
				}
				tvAlignTap.setLayoutParams(layoutParams);
				mLayout.addView(tvAlignTap, layoutParams);
				// All four colour keys must be present as Integers; a missing key makes the
				// unboxing throw a NullPointerException.
				int red = ((Integer) initialDescMap.get("backgroundColorRed"))
						.intValue();
				int green = ((Integer) initialDescMap.get("backgroundColorGreen"))
						.intValue();
				int blue = ((Integer) initialDescMap.get("backgroundColorBlue"))
						.intValue();
				int colorAlpha = ((Integer) initialDescMap.get("backgroundColorAlpha"))
						.intValue();
				Color color = new Color();
				tvAlignTap.setBackgroundColor(color.argb(colorAlpha, red,
						green, blue));
			} else if (type == 2) {
				tvAlignTap.setText("ALIGN AND TAP");
				tvAlignTap.setTextSize(33);
				tvAlignTap.setTextColor(Color.WHITE);
				tvAlignTap.setPadding(60, 15, 60, 15);
				tvAlignTap.setGravity(Gravity.CENTER);
				tvAlignTap.setLayoutParams(layoutParams);
				mLayout.addView(tvAlignTap, layoutParams);
			} else {
				tvAlignTap.setText("TAP TO FOCUS");
				tvAlignTap.setTextSize(33);
				tvAlignTap.setTextColor(Color.WHITE);
				tvAlignTap.setPadding(60, 15, 60, 15);
				tvAlignTap.setGravity(Gravity.CENTER);
				tvAlignTap.setRotation(90.0f);
				tvAlignTap.setLayoutParams(layoutParams);
				mLayout.addView(tvAlignTap, layoutParams);
			}
			initialMessageView = tvAlignTap;
		} else {
			// A descriptor without a layout id is rejected before anything is added to the layout.
			if (initialDesc.getIdLayout() == null) {
				throw new IllegalArgumentException(
						"'alignAndTapDescriptor.idLayout' can not be null.");
			}
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflated with no parent, so the centring comes only from lParams when the view is
			// added.
			View view = inflater.inflate(initialDesc.getIdLayout()
					.intValue(), null);

			mLayout.addView(view, lParams);
			initialMessageView = view;
		}
		return initialMessageView;
	}

	/**
	 * Uses the same descriptor, map and built-in order as addInitialTextView, but each variant is
	 * added hidden and every text variant is rotated 90 degrees.
	 */
	public View addFinalTextView(android.app.Activity activity,
								 RelativeLayout mLayout) {
		View finalMessageView = null;
		FinalDescriptor finalDesc = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
		Map finalDescMap = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
		if (finalDesc == null) {
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			TextView tvHoldSteady = new TextView(activity);
			lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The map supplies the "finalMessage" text and the same four colour keys, which must
			// all be present as Integers.
			if ((finalDescMap != null) && (!finalDescMap.isEmpty())) {
				tvHoldSteady.setText((String) finalDescMap
						.get("finalMessage"));
				tvHoldSteady.setTextSize(33);
				tvHoldSteady.setTextColor(Color.WHITE);
				tvHoldSteady.setPadding(60, 15, 60, 15);
				tvHoldSteady.setGravity(Gravity.CENTER);
				tvHoldSteady.setRotation(90.0f);
				tvHoldSteady.setLayoutParams(lParams);
				tvHoldSteady.setVisibility(View.GONE);
				mLayout.addView(tvHoldSteady, lParams);

				int red = ((Integer) finalDescMap.get("backgroundColorRed"))
						.intValue();
				int green = ((Integer) finalDescMap.get("backgroundColorGreen"))
						.intValue();
				int blue = ((Integer) finalDescMap.get("backgroundColorBlue"))
						.intValue();
				int colorAlpha = ((Integer) finalDescMap.get("backgroundColorAlpha"))
						.intValue();
				Color color = new Color();
				tvHoldSteady.setBackgroundColor(color.argb(colorAlpha, red,
						green, blue));
			} else {
				tvHoldSteady.setText("HOLD STEADY");
				tvHoldSteady.setTextSize(33);
				tvHoldSteady.setTextColor(Color.WHITE);
				tvHoldSteady.setPadding(60, 15, 60, 15);
				tvHoldSteady.setGravity(Gravity.CENTER);
				tvHoldSteady.setRotation(90.0f);
				tvHoldSteady.setLayoutParams(lParams);
				tvHoldSteady.setVisibility(View.GONE);
				mLayout.addView(tvHoldSteady, lParams);
			}
			finalMessageView = tvHoldSteady;
		} else {
			// A descriptor without a layout id is rejected before anything is added to the layout.
			if (finalDesc.getIdLayout() == null) {
				throw new IllegalArgumentException(
						"'holdSteadyDescriptor.idLayout' can not be null.");
			}
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(finalDesc.getIdLayout()
					.intValue(), null);
			// Hidden until setHoldSteadyTextVisibility shows it.
			view.setVisibility(View.GONE);
			mLayout.addView(view, lParams);
			finalMessageView = view;
		}
		return finalMessageView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stops the timer that onPause starts, so a quick return to this screen cancels the
		// pending transition.
		BackgroundStateListener.getInstance().stopActivityTransitionTimer();

		// In manual mode, coming back while no crop is running hides the hold-steady prompt again.
		if (!AppContext.getInstance().isCropping() && (mode == CameraCardDetectActivityBase.Mode.MANUAL)) {
			setHoldSteadyTextVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BackgroundStateListener.getInstance().startActivityTransitionTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Both onStop and onDetachedFromWindow release the camera through AppContext.
		AppContext.getInstance().releaseCamera();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AppContext.getInstance().releaseCamera();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the preview's camera directly when one was opened.
		if(preview != null){
			if (preview.mCamera != null)
				preview.mCamera.release();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the platform finishes the activity; a cropping listener must be registered,
		// since it is called without a check and with all three arguments null.
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
		NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture(null, null, null);
	}

	/**
	 * Showing the final prompt also hides the initial one; hiding it leaves the initial prompt as
	 * it is. For example, VISIBLE makes the initial view GONE and the final view VISIBLE, while a
	 * later GONE hides only the final view.
	 */
	public void setHoldSteadyTextVisibility(int visibility) {
		if (initialMessageView != null) {
			if (visibility == View.VISIBLE) {
				initialMessageView.setVisibility(View.GONE);
			}
		}
		if (finalMessageView != null) {
			finalMessageView.setVisibility(visibility);
		}
	}
}
