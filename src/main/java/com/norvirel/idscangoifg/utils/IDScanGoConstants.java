/*
 * Holds shared constants; 504 is the HTTP gateway timeout status code.
 */
package com.norvirel.idscangoifg.utils;

public class IDScanGoConstants {
    public static int GATEWAY_ERROR_CODE = 504;

}
