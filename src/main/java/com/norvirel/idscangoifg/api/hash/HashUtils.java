/*
 * Encodes a byte array as single-line Base64 text with no line breaks, and returns null for null.
 */
package com.norvirel.idscangoifg.api.hash;

import android.util.Base64;

public class HashUtils {

    public static String base64(byte[] input) {
        if(input == null) {
            return null;
        }
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

}
