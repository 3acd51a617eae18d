/*
 * Encodes a byte array as Base64 text with Android's DEFAULT flags.
 */
package com.norrilin.mobilesdk.util;

import android.util.Base64;

class Encoding {
    public static String EncodeBase64 (byte[] bytes){
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
