/*
 * Holds an options store name and the private Context access mode.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;

public class Constants {
    public static final String SHARED_OPTIONS_NAME = "NorrilinMobileSDKOptions";
    public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;
}
