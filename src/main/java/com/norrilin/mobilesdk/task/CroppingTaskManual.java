/*
 * Runs card detection and cropping off the UI thread for one captured frame, then passes the
 * cropped card, an optional full-frame bitmap and quality metrics to the SDK listeners.
 * onPreExecute signals the start and doInBackground runs cardCropAndScale. That method detects the
 * card in an NV21 buffer, crops and scales it, and grades sharpness and glare. onPostExecute
 * applies device-specific rotations and then invokes the finish listeners. The inherited fields
 * croppedCard, originalCapture and imageMetrics carry results from the background step to the UI
 * step, so the steps must run in that order.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.ImageProcessing;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.imagemetrics.ImageMetrics;
import zallenix.zcard.Converter;
import zallenix.zcard.ZCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CroppingTaskManual extends  CroppingTaskBase{
	private static final String TAG = CroppingTaskManual.class.getName();

    /**
     * Card type handed to the finish listener. It starts equal to the requested type; after a
     * successful detection it becomes 2 for a passport or 0 for anything else.
     */
    private int detectedCardType = 0;
	private int pictureFormat = ImageFormat.NV21;
	private boolean isAssureIDWebService = false;
	/**
	 * Dimensions of the raw frame. Only the NV21 path uses them; the other path takes its size
	 * from the decoded bitmap.
	 */
	private int frameWidth;
	private int frameHeight;

	public CroppingTaskManual (Activity activity, byte [] photo, int width,
							   int frameWidth, int frameHeight, int cardType, boolean isBackSide, int pictureFormat)
	{
		norrilinActivity = activity;
		originalPhoto = photo;
		resizeWidth = width;
		this.cardType = cardType;
		detectedCardType = cardType;
		this.isBackSide = isBackSide;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.pictureFormat = pictureFormat;
		// The web-service flag is read once here, so later changes on the controller do not affect
		// a task already built.
		isAssureIDWebService = NorrilinAndroidMobileSDKController.getInstance().isAssureIDWS();
	}

	@Override
	protected void onPreExecute()
	{
			if (Utils.getAvailableMemoryInfo(norrilinActivity).lowMemory)
			{
				Log.d("Memory", "low memory to process the image");
			}

			callCssnCardCroppingListenerOnStart(norrilinActivity);
    }

	@Override
	protected Void doInBackground(String ... params)
	{
		 // Cropping is CPU-heavy, so the worker thread is raised to maximum priority while it
		 // runs.
		 Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

         cardCropAndScale(resizeWidth);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		// When the SDK is not set to return the full frame, that bitmap is freed here so the
		// listener receives null.
		if(!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage()){
			if(originalCapture != null){
				originalCapture.recycle();
				originalCapture = null;
			}
		}
		// On one device model, both bitmaps are turned 180 degrees whenever a full-frame bitmap
		// exists. The cropped card is skipped for type 2, which the crop step assigns to
		// passports.
		if(originalCapture != null
				&& Build.MODEL.equalsIgnoreCase("Nexus 5X"))
		{

			int angle = 180;

			Matrix m = new Matrix();
			m.postRotate(angle);

			if(croppedCard != null && cardType != 2) {
				croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(),
						croppedCard.getHeight(), m, true);
			}

			if(originalCapture != null){
				originalCapture = Bitmap.createBitmap(originalCapture, 0, 0, originalCapture.getWidth(),
						originalCapture.getHeight(), m, true);
			}
		}

		// On the Nexus 5X the cropped card is rotated according to the display rotation.
		if(croppedCard != null
				&& Build.MODEL.equalsIgnoreCase("Nexus 5X")
				&&  cardType != 2){

			// This block runs after the one above, so its angle adds to any rotation already
			// applied. For example, display ROTATION_90 maps to 270 degrees, and the default of 90
			// is kept only if the rotation matches none of the cases.
			int angle = 90;

			int rotation = (((WindowManager) norrilinActivity.getSystemService(norrilinActivity.WINDOW_SERVICE)).getDefaultDisplay()
					.getRotation());
			switch (rotation){
				case Surface.ROTATION_0:
					angle = 180;
					break;
				case Surface.ROTATION_90:
					angle = 270;
					break;
				case Surface.ROTATION_180:
					angle = 0;
					break;
				case Surface.ROTATION_270:
					angle = 90;
					break;
			}

			Matrix m = new Matrix();
			m.postRotate(angle);

			croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(),
					croppedCard.getHeight(), m, true);

		}

		// Applies only to portrait-shaped crops (height greater than width) on models the util
		// flags. ROTATION_90 keeps the default 180 degrees, while ROTATION_0 gives 270.
		if(Utils.isInvertedCameraIssueModel() && croppedCard != null && croppedCard.getHeight() > croppedCard.getWidth()){

			int angle = 180;

			int rotation = (((WindowManager) norrilinActivity.getSystemService(norrilinActivity.WINDOW_SERVICE)).getDefaultDisplay()
					.getRotation());
			switch (rotation){
				case Surface.ROTATION_0:
					angle = 270;
					break;
				case Surface.ROTATION_90:
					break;
				case Surface.ROTATION_180:
					angle = 90;
					break;
				case Surface.ROTATION_270:
					angle = 0;
					break;
			}

			Matrix m = new Matrix();
			m.postRotate(angle);

			croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(),
					croppedCard.getHeight(), m, true);

		}

		callNorrilinOriginalCaptureListenerOnFinish(norrilinActivity, originalCapture);
		callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard, isBackSide, cardType, detectedCardType, imageMetrics);

		// References are dropped rather than recycled, since recycling would invalidate the
		// bitmaps just handed to the listeners.
		if (croppedCard != null)
		{
			croppedCard = null;
		}
		if(originalCapture != null){
			originalCapture = null;
		}
		if(originalPhoto != null){
			originalPhoto = null;
		}
		if(photo != null){
			photo = null;
		}
	}

	/**
	 * Detects the card and, on success (detector result 1), crops it to the requested width,
	 * computes sharpness and glare, and sets the DPI for the card type. The outer try covers
	 * creating the native detector and the inner one the processing. Out-of-memory errors are
	 * reported with code 8, other exceptions are only logged, and a created detector is released
	 * in finally.
	 */
	private void cardCropAndScale(int width) {

		ZCard zcard = null;

		croppedCard = null;
		try {
				zcard = new ZCard();
			zcard.create();

			try {
				int err = 0;
				if(pictureFormat == ImageFormat.NV21){

					if(NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage()){
						originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, frameWidth, frameHeight);
					}

					err = zcard.detectBufferNV21(originalPhoto, frameWidth, frameHeight);
					// The frame bytes are dropped right after detection so the large buffer can be
					// collected before cropping allocates more.
					originalPhoto = null;
				}else{

					// For other formats, the bytes are decoded to a bitmap, read out as ARGB
					// pixels and converted to NV21 so the same detector call applies. The bitmap
					// is kept afterwards only if the full frame is to be returned.
					originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, 0, 0);

					originalPhoto = null;

					int w = originalCapture.getWidth();
					int h = originalCapture.getHeight();

					int [] rgbBuffer = new int[w*h];
					originalCapture.getPixels(rgbBuffer, 0, w, 0, 0, w, h);

					if(!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage() && originalCapture != null){
						originalCapture.recycle();
						originalCapture = null;
					}

					byte[] nv21Buffer = Converter.RGB2NV21(rgbBuffer,w,h);
					err = zcard.detectBufferNV21(nv21Buffer, w,h);
				}

				if (err == 1) {
						if (zcard.getCardType() == ZCard.CardType.passport){
							detectedCardType = 2;
						}else{
							detectedCardType = 0;
						}
					// With the web service enabled or requested type 4, the detected type
					// overrides both the output width and this.cardType: 1478 for passports, 2024
					// otherwise.
					if(isAssureIDWebService
							|| this.cardType == 4) {
						if (zcard.getCardType() == ZCard.CardType.passport){
							width = 1478;
							this.cardType = 2;
						}else{
							width = 2024;
							this.cardType = 0;
						}

					}

					byte[] croppedBuffer = zcard.cropNV21(width);
					int cWidth = zcard.getCropWidth();
					int cHeight = zcard.getCropHeight();

					if (croppedBuffer != null
							&& cWidth != 0
							&& cHeight != 0)
					{
						croppedCard = ImageProcessing.convertNV21BytesToBMP(croppedBuffer, cWidth, cHeight);
					}
					// The height keeps the crop's aspect ratio. A 1000x630 crop scaled to width
					// 2024 gives a ratio of about 1.587 and a height of 1275, truncated by the int
					// cast. A width of 0 leaves the crop at its native size.
					if (width != 0)
					{
						float ratio = (float) cWidth / (float) cHeight;
						int w = width;
						int h = (int) ((float)w / ratio);
						croppedCard = Bitmap.createScaledBitmap(croppedCard, w, h, false);
					}
					if(croppedCard != null){
						//begin calculating IS_SHARP and HAS_GLARE
						ImageMetrics m = new ImageMetrics();
						imageSharpness = m.sharpness(croppedCard);

						imageGlare	   = m.glare(croppedCard);

						// A sharpness grade at or above the threshold counts as sharp, while a
						// glare grade below its threshold marks the card as having glare.
						if(imageSharpness >= sharpness_threshold)
							isSharp = true;
						else
							isSharp = false;

						if(imageGlare < glare_threshold)
							hasGlare = true;
						else
							hasGlare = false;

						imageMetrics.put("SHARPNESS_GRADE", imageSharpness);
						imageMetrics.put("IS_SHARP", isSharp);
						imageMetrics.put("GLARE_GRADE", imageGlare);
						imageMetrics.put("HAS_GLARE", hasGlare);
					}


						// DPI uses this.cardType, which the override above may have changed from
						// the requested type.
						if(croppedCard != null)
							croppedCard = ImageProcessing.setDpi(croppedCard, this.cardType);


				}else {
					// A failed detection clears every image buffer, so the finish listeners
					// receive null bitmaps.
					if(croppedCard != null){
						croppedCard.recycle();
						croppedCard = null;
					}

					if(originalCapture != null){
						originalCapture.recycle();
						originalCapture = null;
					}

					if(originalPhoto != null){
						originalPhoto = null;
					}

					if(photo != null){
						photo = null;
					}
				}
			} catch(OutOfMemoryError e) {
				if (NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener() != null){
					NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener()
							.didFailWithError(8, e.getLocalizedMessage());
		        }
			}
			catch (Exception e) {

				Utils.appendLog(TAG,e.getMessage());
			}
		} catch(OutOfMemoryError e) {
			if (NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener() != null){
				NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener()
						.didFailWithError(8, e.getLocalizedMessage());
	        }
		}
		catch (Exception e) {

			Utils.appendLog(TAG,e.getMessage());
		}
		finally {
			if (zcard != null)
				zcard.release();
		}
	}

	/**
	 * Writes the bitmap as a full-quality PNG to a path built from name, then registers it in the
	 * media store. It returns false for a null bitmap or when either step throws a file exception.
	 */
	private boolean saveBitmap(Bitmap bitmap,String name){

		boolean isSaved = false;
		if(bitmap!=null)
		{
			Calendar cal = Calendar.getInstance();
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-mm-yyyy");
	        sdf.format(cal.getTime());
	        File from = new File("sdcard/"+name+".png");
	        try {

		        FileOutputStream to = new FileOutputStream(from);

		        bitmap.compress(Bitmap.CompressFormat.PNG, 100,to);
		        to.flush();
		        to.close();

		        MediaStore.Images.Media.insertImage(norrilinActivity.getContentResolver(), from.getAbsolutePath(), from.getName(), from.getName());
		        isSaved = true;
	        } catch (FileNotFoundException e) {
	            isSaved = false;
	        }catch (IOException e) {
	            isSaved = false;
	        }
		}
		return isSaved;
	}
}
