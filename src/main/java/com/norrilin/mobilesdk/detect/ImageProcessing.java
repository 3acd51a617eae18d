package com.norrilin.mobilesdk.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Image helpers for the capture tasks: camera frames to bitmaps, rotation and the card DPI.
 */
public class ImageProcessing {

	/**
	 * Converts an NV21 frame of width x height to an ARGB bitmap. With width and height both 0 the
	 * bytes are a compressed picture (JPEG) and are decoded as such.
	 */
	public static Bitmap convertNV21BytesToBMP(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		if (width == 0 && height == 0) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		int frameSize = width * height;
		int[] argb = new int[frameSize];
		for (int j = 0; j < height; j++) {
			// Each chroma row serves two luma rows. NV21 stores V then U at every even column.
			int uvRow = frameSize + (j >> 1) * width;
			for (int i = 0; i < width; i++) {
				int y = (0xff & data[j * width + i]) - 16;
				if (y < 0) {
					y = 0;
				}
				int uvIndex = uvRow + (i & ~1);
				int v = (0xff & data[uvIndex]) - 128;
				int u = (0xff & data[uvIndex + 1]) - 128;
				// Fixed point scaled by 1024. For example, Y=235 and U=V=128 give 1192*219 >> 10 =
				// 254 for each channel.
				int y1192 = 1192 * y;
				int r = clamp((y1192 + 1634 * v) >> 10);
				int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
				int b = clamp((y1192 + 2066 * u) >> 10);
				argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * Tags the cropped card with its print density: its width in pixels over the document's
	 * physical width (ID-1 cards 3.370 in, passports 4.921 in).
	 */
	public static Bitmap setDpi(Bitmap bitmap, int cardType) {
		if (bitmap == null) {
			return null;
		}
		double inches = cardType == 2 ? 4.921 : 3.370;
		// For example, an ID-1 crop 1011 px wide gets 1011 / 3.370 = 300. A passport crop 1476 px
		// wide gets 1476 / 4.921 ≈ 300.
		bitmap.setDensity((int) Math.round(bitmap.getWidth() / inches));
		return bitmap;
	}

	/**
	 * Copies the planes of a YUV_420_888 image into one NV21 array (Y, then V and U interleaved).
	 */
	public static byte[] convertYUV420ToNV21(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Y plus quarter-size V and U. For example, 1920x1080 gives 3110400 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Image.Plane[] planes = image.getPlanes();

		ByteBuffer yBuffer = planes[0].getBuffer();
		int yRowStride = planes[0].getRowStride();
		int pos = 0;
		for (int row = 0; row < height; row++) {
			// The row stride may exceed the width, so rows are copied one at a time.
			yBuffer.position(row * yRowStride);
			yBuffer.get(nv21, pos, width);
			pos += width;
		}

		ByteBuffer uBuffer = planes[1].getBuffer();
		ByteBuffer vBuffer = planes[2].getBuffer();
		int uvRowStride = planes[1].getRowStride();
		int uvPixelStride = planes[1].getPixelStride();
		for (int row = 0; row < height / 2; row++) {
			for (int col = 0; col < width / 2; col++) {
				// The U and V planes are read with planes[1]'s row and pixel strides for both.
				int index = row * uvRowStride + col * uvPixelStride;
				nv21[pos++] = vBuffer.get(index);
				nv21[pos++] = uBuffer.get(index);
			}
		}
		return nv21;
	}

	public static Bitmap rotateBitmap(Bitmap source, int degrees) {
		if (source == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
