package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.task.NdefReaderTask;

import java.util.Arrays;

import zallenix.zcard.ZCard;

/**
 * Decodes the face (DG2) and signature (DG7) images read from an ePassport chip.
 */
public class NFCUtils {

    /**
     * @param data      image bytes
     * @param length    number of bytes of data that hold the image
     * @param mimeType  the image's MIME type as the chip gives it
     * @return the image, or null when it cannot be decoded (e.g. WSQ)
     */
    public static Bitmap read(byte[] data, int length, String mimeType) {
        if (NdefReaderTask.JPEG_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            // Only the first length bytes of data are decoded; any bytes after them are ignored.
            return BitmapFactory.decodeByteArray(data, 0, length);
        }
        if (NdefReaderTask.JPEG2000_MIME_TYPE.equalsIgnoreCase(mimeType)
                || NdefReaderTask.JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            // The converter gets a copy trimmed (or zero-padded) to exactly length bytes. When it
            // returns null, the method returns null.
            byte[] jpg = new ZCard().convertJ2KToJPG(Arrays.copyOf(data, length));
            return jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        }
        return null;
    }
}
