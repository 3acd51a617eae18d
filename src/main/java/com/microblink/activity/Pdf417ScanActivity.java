/*
 * Runs a barcode scanning screen and, once recognition finishes, either hands the results straight
 * back to the caller or first shows a dialog with Use, Cancel and Copy buttons.
 * onConfigureRecognizerView reads the dialog flag from the launch extras. addChildViews builds the
 * overlay, quad view and point set view on top of the RecognizerView. onScanningDone pauses
 * scanning and routes the results, and every path that returns results goes through
 * setResultAndFinish, which turns an empty result set into RESULT_CANCELED. The back key, the
 * on-screen back button and Cancel all finish with RESULT_CANCELED and no data.
 */
package com.microblink.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.microblink.library.R;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.secured.IIIIlIlIll;
import com.microblink.util.Log;
import com.microblink.view.BaseCameraView;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.PointSetView;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

public class Pdf417ScanActivity extends BaseScanActivity implements ScanResultListener {

	/** Result code used if everything went OK during scanning. It mimics the Activity.RESULT_OK behaviour. */
	public static final int RESULT_OK = Activity.RESULT_OK;
	/** Result code used if the user chose the Copy to Clipboard option. */
	public static final int RESULT_OK_DATA_COPIED = 2;

	/**
	 * Boolean launch extra read in onConfigureRecognizerView; false makes onScanningDone skip the
	 * dialog and return the results at once.
	 */
	public static final String EXTRAS_SHOW_DIALOG_AFTER_SCAN = "EXTRAS_SHOW_DIALOG_AFTER_SCAN";
	
	/**
	 * Starts true, so a launch with no extras, or without this key, shows the result dialog.
	 */
	protected boolean mShowDialog = true;
	
	@Override
	protected void onConfigureRecognizerView(RecognizerView mRecognizerView, Bundle extras) {
		if (extras != null) {
			// The default of true keeps the dialog on when the bundle lacks the key.
			mShowDialog = extras.getBoolean(EXTRAS_SHOW_DIALOG_AFTER_SCAN, true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Passing null means the caller receives RESULT_CANCELED with no data Intent.
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void addChildViews(RecognizerView mRecognizerView) {
		// inflate layout and modify views for your purpose
		mLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.default_barcode_camera_overlay, null);

		// The quad view must exist before recognitionMode sets its animation duration below.
		mQuadViewManager = QuadViewManagerFactory.createQuadViewFromPreset(
                mRecognizerView, QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);
		mPointSetView = new PointSetView(this, null,
				mRecognizerView.getHostScreenOrientation());

		mBackButton = (Button) mLayout
				.findViewById(R.id.defaultBackButton);
		// The back button is relabelled and routed to onBackPressed, so it cancels exactly like
		// the hardware back key.
		mBackButton.setText(R.string.mbHome);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mTorchButton = (Button) mLayout
				.findViewById(R.id.defaultTorchButton);
		// The torch button is hidden, so this screen offers no torch control.
		mTorchButton.setVisibility(View.GONE);

		// Recognition mode 2 sets the quad view animation to 0 ms and every other mode sets 150
		// ms; any mode other than 0 also calls initDebugStatus.
		int recognitionMode = mRecognizerView.getRecognitionSettings().getRecognitionMode();
		if(recognitionMode == 2) {
			mQuadViewManager.setAnimationDuration(0);
		} else {
            mQuadViewManager.setAnimationDuration(150);
        }
		
		if(recognitionMode != 0) {
			initDebugStatus();
		}
		mRecognizerView.addChildView(mLayout, true);
		mRecognizerView.addChildView(mPointSetView, false);
		if (mShowFocusRectangle) {
			Log.i(this, "Enabling focus rectangle view");
			// Only when mShowFocusRectangle is set is an IIIIlIlIll created and added as an extra
			// child view.
			mRectView = new IIIIlIlIll(this);
			mRecognizerView.addChildView(mRectView, false);
		}
	}
	
	@Override
	public void onScanningDone(final RecognitionResults results) {
		// pause scanning to avoid repetitive scans and spamming the dialog
		soundNotification();
		// The null check guards only the pause; the dialog branch below calls getRecognizerView()
		// again.
		RecognizerView view = getRecognizerView();
		if (view != null) {
			view.pauseScanning();
		}
		if (mShowDialog) {
			// If the activity is finishing or the camera view is not RESUMED, no dialog is built
			// and no result is set, so scanning stays paused.
			if (!isFinishing()
					&& getRecognizerView().getCameraViewState() == BaseCameraView.CameraViewState.RESUMED) {
				BaseRecognitionResult[] array = results.getRecognitionResults();
				Log.d(this, "Number of elements in data array: {}", array.length);
				AlertDialog showMessageDialog;
				// With exactly one result, its title is the dialog title and its toString is the
				// message, and Copy puts that same text on the clipboard labelled with the title.
				if (array.length == 1) {
					final BaseRecognitionResult result = array[0];
					showMessageDialog = new AlertDialog.Builder(this)
							.setCancelable(true).setTitle(result.getTitle())
							.setMessage(result.toString())
							.setPositiveButton(R.string.PPUse,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResultAndFinish(results, RESULT_OK);
										}
									})
							.setNegativeButton(R.string.PPCancel,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResult(RESULT_CANCELED, null);
											finish();
										}
									})
							.setNeutralButton(R.string.Copy,
									new OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											ClipboardManager clipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
											if (clipMan != null) {
												ClipData clipData = ClipData
														.newPlainText(
																result.getTitle()
																		.toString(),
																result.toString());
												clipMan.setPrimaryClip(clipData);
												// The result is set only when a clipboard manager
												// was obtained; if getSystemService returns null,
												// the click leaves the activity open.
												setResultAndFinish(results, RESULT_OK_DATA_COPIED);
											}
										}
									}).create();

				} else {
					// Zero or several results are joined as "title: text" plus a blank line each,
					// e.g. two results give "A: x\n\nB: y\n\n"; this string is both the message
					// and the copied text.
					StringBuilder sb = new StringBuilder();
					for (BaseRecognitionResult data : array) {
						sb.append(data.getTitle());
						sb.append(": ");
						sb.append(data.toString());
						sb.append("\n\n");
					}
					final String clipData = sb.toString();
					showMessageDialog = new AlertDialog.Builder(this)
							.setCancelable(true).setTitle(R.string.ResultList)
							.setMessage(clipData)
							.setPositiveButton(R.string.PPUse,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResultAndFinish(results, RESULT_OK);
										}
									})
							.setNegativeButton(R.string.PPCancel,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											setResult(RESULT_CANCELED, null);
											finish();
										}
									})
							.setNeutralButton(R.string.Copy,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ClipboardManager clipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
											if (clipMan != null) {
												ClipData data = ClipData
														.newPlainText(
																getString(R.string.ResultList),
																clipData);
												clipMan.setPrimaryClip(data);
												setResultAndFinish(results, RESULT_OK_DATA_COPIED);
											}
										}
									}).create();

				}
				// This overrides the builder's setCancelable(true), so back and outside touches no
				// longer dismiss the dialog and the user must pick a button.
				showMessageDialog.setCancelable(false);
				showMessageDialog.show();
			}
		} else {
			setResultAndFinish(results, RESULT_OK);
		}
	}

	/**
	 * Attaches the results under "EXTRAS_RECOGNITION_RESULTS" and finishes through
	 * finishAndWaitForAnimation only when at least one result exists; a null or empty array yields
	 * RESULT_CANCELED and a plain finish, even if resultCode was RESULT_OK_DATA_COPIED.
	 */
	protected void setResultAndFinish(RecognitionResults results, int resultCode) {
		Intent dataIntent = new Intent();
		BaseRecognitionResult[] array = results.getRecognitionResults();
		if(array != null && array.length > 0) {
			dataIntent.putExtra("EXTRAS_RECOGNITION_RESULTS", results);
			setResult(resultCode, dataIntent);
			finishAndWaitForAnimation();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
