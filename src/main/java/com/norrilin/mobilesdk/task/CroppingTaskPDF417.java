/*
 * Crops a card from an encoded photo and reports the result either to the SDK-wide listeners or to
 * a private barcode listener. doInBackground first writes the photo to a temp file in app-private
 * storage and decodes a full-frame bitmap from the same bytes. cardCropAndScale then reads that
 * file back, detects and crops the card on an ARGB buffer, scales it, grades sharpness and glare,
 * and deletes the file. onPostExecute rotates the crop on one device model and routes it according
 * to hasInternalListener.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.PDF417.BarcodeCroppingListener;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.imagemetrics.ImageMetrics;
import zallenix.zcard.ZCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CroppingTaskPDF417 extends CroppingTaskBase{

	private static final String TAG = CroppingTaskPDF417.class.getName();

	/**
	 * When true, the start and finish callbacks go only to internalBarcodeListener, and the
	 * SDK-wide listeners are skipped.
	 */
	private boolean hasInternalListener = false;
	private BarcodeCroppingListener internalBarcodeListener = null;

	/**
	 * This constructor sets the task to report to the SDK-wide listeners.
	 */
	public CroppingTaskPDF417 (Activity activity, byte[] photo, int resizeWidth){
		norrilinActivity = activity;
		hasInternalListener = false;
		this.photo = photo;
		this.resizeWidth = resizeWidth;
		this.internalBarcodeListener = null;
	}

	public CroppingTaskPDF417 (BarcodeCroppingListener listener, Activity activity, boolean hasInternalListener, byte [] photo, int resizeWidth)
	{
		this.photo = photo;
		norrilinActivity = activity;
		this.hasInternalListener = hasInternalListener;
		this.resizeWidth = resizeWidth;
		this.internalBarcodeListener = listener;
	}

	@Override
	protected void onPreExecute(){
		if (Utils.getAvailableMemoryInfo(norrilinActivity).lowMemory)
		{
			Log.d("Memory", "low memory to process the image");
		}

		if (!hasInternalListener)
			callCssnCardCroppingListenerOnStart(norrilinActivity);
	}

	@Override
	protected Void doInBackground(String ... params)
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// cardCropAndScale reads the file written here, so saving must come first. If saving fails
		// the task stops without a crop, and onPostExecute passes a null card.
		boolean canProceed = saveBitmap(photo);
        if (photo != null) {
            originalCapture = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }
        photo = null;
        if ( !canProceed )  //if done with error clean up
		{
            if (croppedCard != null)
            {
                croppedCard.recycle();
            }
            croppedCard = null;
			return null;
		}

        cardCropAndScale(resizeWidth);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		if (croppedCard != null
				&& Build.MODEL.equalsIgnoreCase("Nexus 5X")
				&&  cardType != 2){

			// ROTATION_270 matches no case here and keeps the default of 90 degrees, while
			// ROTATION_0 gives 180.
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
			}

			Matrix m = new Matrix();
			m.postRotate(angle);

			croppedCard = Bitmap.createBitmap(croppedCard, 0, 0, croppedCard.getWidth(),
					croppedCard.getHeight(), m, true);

		}

		if (!hasInternalListener)
		{
			// The full frame is freed before the callbacks when the SDK is not set to return it,
			// so that listener gets null. Card types 0 and 0 are always passed on this path.
			if(!NorrilinAndroidMobileSDKController.getInstance().canCaptureOriginalImage() && originalCapture != null) {
				originalCapture.recycle();
				originalCapture = null;
			}

			callNorrilinCardCroppingListenerOnFinish(norrilinActivity, croppedCard, isBackSide, 0, 0, imageMetrics);
        	callNorrilinOriginalCaptureListenerOnFinish(norrilinActivity, originalCapture);
        	originalCapture = null;
		}
		else
		{
			// The internal path passes only the crop and the metrics; originalCapture is left as
			// it is.
			if (internalBarcodeListener != null)
			{
				internalBarcodeListener.onCroppingBarcodeSideFinished(croppedCard, imageMetrics);
			}
		}

		if (croppedCard != null)
		{
			croppedCard = null;
		}

	}

	// writes the buffer to /sdcard/data/barcode.jpg
	private void savetodisk(byte[] data)
	{
		// Writes the raw bytes, replacing any earlier content, after creating missing parent
		// folders. It also makes sure its own folder exists under external storage, and IO
		// failures are only logged.
		String extr = Environment.getExternalStorageDirectory().toString();
		File mFolder = new File(extr + "/NorrilinMobileSDK");
		if(!mFolder.exists())
			mFolder.mkdirs();

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		s.format(new Date());
		File barcoderfile = new File("/sdcard/data/barcode.jpg");
		FileOutputStream outStream = null;
		try
		{
			if (!barcoderfile.getParentFile().exists())
			{
				barcoderfile.getParentFile().mkdirs();
			}
			if (!barcoderfile.exists())
				barcoderfile.createNewFile();
			outStream = new FileOutputStream(barcoderfile);
			outStream.write(data);
			outStream.close();
		}
		catch (IOException e)
		{
			Utils.appendLog("PictureDemo", "Exception in photoCallback");
		}
		finally
		{
			if (outStream != null)
			{
				try
				{
					outStream.close();
					outStream.flush();
				}
				catch (IOException e)
				{}
			}
		}
	}

	/**
	 * Any earlier temp photo is deleted first, so the file holds only this task's bytes. Returns
	 * true only when the write finished without an IOException.
	 */
	protected boolean saveBitmap(byte[] data)
    {

        FileOutputStream outStream = null;
        boolean photoSaved = false;

        System.currentTimeMillis();

        File barcoderTempFolder = norrilinActivity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
		File barcoderPhoto = new File(barcoderTempFolder, "NorrilinTempPhoto.jpg");
		if (barcoderPhoto.exists())
			barcoderPhoto.delete();
		try
		{
			outStream = new FileOutputStream(barcoderPhoto);
			outStream.write(data);
			photoSaved = true;
		}
		catch (IOException e)
		{
			Utils.appendLog(TAG,"Exception while saving the photo ..");
		}
		finally
		{
			if ( outStream != null )
			{
				try
				{
					outStream.close();
					outStream.flush();
				}
				catch (IOException e)
				{}
			}
		}
		return photoSaved;
	}

	// Crops the card from the stored photo and scales it to the given width
	private void cardCropAndScale(int width) {
		// Works from the temp file rather than the in-memory bytes. Garbage collection is
		// requested first because decoding the full photo and its pixel array needs large
		// allocations. Out-of-memory errors are reported as code 8 and other exceptions are
		// logged.
		System.currentTimeMillis();

		System.gc();

		FileInputStream barcoderTempImageStream = null;

		croppedCard = null;
		ZCard zcard = null;
		try {
			zcard = new ZCard();
			zcard.create();

			// Get a file handle to the photo stored earlier
			File barcoderTempFolder = norrilinActivity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
			File barcoderPhoto = new File(barcoderTempFolder, "NorrilinTempPhoto.jpg");
			try
			{
				// open the stored photo
				barcoderTempImageStream = new FileInputStream(barcoderPhoto);
			}
			catch (FileNotFoundException e1) { }

			// A missing file leaves the stream null with the FileNotFoundException ignored; any
			// failure that follows falls into the outer catch.
			Bitmap bitmap = BitmapFactory.decodeStream(barcoderTempImageStream);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			//Convert Bitmap to ARGB
			int[] rgb = new int[w*h];
			// Pixels are copied with stride w into one ARGB int per pixel, which is the form
			// detectBuffer takes.
			bitmap.getPixels(rgb, 0, w, 0, 0, w, h);

			// detect the card
			int err = zcard.detectBuffer(rgb, w, h);

			// 1 means a card was found. Any other value leaves croppedCard null, so no metrics are
			// computed.
			if (err == 1) {
				// crop the card from the photo
				int[] croppedBuffer = zcard.crop(width);
				int cWidth = zcard.getCropWidth();
				int cHeight = zcard.getCropHeight();

				if (croppedBuffer != null
						&& cWidth != 0
						&& cHeight != 0)
				{
					croppedCard = Bitmap.createBitmap(cWidth, cHeight, Bitmap.Config.ARGB_8888);
					// The crop buffer is ARGB with stride cWidth and is written straight into a
					// new ARGB_8888 bitmap.
					croppedCard.setPixels(croppedBuffer, 0, cWidth, 0, 0, cWidth, cHeight);
				}
				if (width != 0)
				{
					// The aspect ratio is kept: a 1200x800 crop with width 600 gives a ratio of
					// 1.5 and a height of 400. A width of 0 keeps the native size.
					float ratio = (float) cWidth / (float) cHeight;
					int newWidth = width;
					int newHeight = (int) ((float)newWidth / ratio);
					croppedCard = Bitmap.createScaledBitmap(croppedCard, newWidth, newHeight, false);
				}
			}

			if(croppedCard != null){
				//begin calculating IS_SHARP and HAS_GLARE
				ImageMetrics m = new ImageMetrics();
				imageSharpness = m.sharpness(croppedCard);
				imageGlare	   = m.glare(croppedCard);

				// A grade at or above sharpness_threshold counts as sharp, and a glare grade below
				// glare_threshold counts as glare.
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
		}
		catch(OutOfMemoryError e)
		{
			if (NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener() != null)
			{
				NorrilinAndroidMobileSDKController.getInstance().getNorrilinErrorListener()
						.didFailWithError(8, e.getLocalizedMessage());
			}
		}catch (Exception e)
		{
			Utils.appendLog(TAG,e.getMessage());
		}
		finally {
			try {
				{
					// The temp file is deleted whether or not cropping succeeded, so each run
					// needs a fresh save first.
					File barcoderTempFolder = norrilinActivity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
					File barcoderPhoto = new File(barcoderTempFolder, "NorrilinTempPhoto.jpg");
					barcoderPhoto.delete();
					if (barcoderTempImageStream != null)
						barcoderTempImageStream.close();
				}
			}
			catch ( IOException e )
			{ }
		}
		// The native detector is released only after the file cleanup.
		if (zcard != null)
			zcard.release();
	}
}
