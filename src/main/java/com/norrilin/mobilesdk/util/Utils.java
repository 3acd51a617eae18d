package com.norrilin.mobilesdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers of the SDK: logging, network and memory state, device-model workarounds and the
 * drawables of the camera screens.
 */
public class Utils {

    /**
     * Device models whose camera is mounted upside down.
     */
    private static final List<String> INVERTED_CAMERA_MODELS = Arrays.asList("Nexus 5X");
    /**
     * Device models whose camera2 YUV frames come out with distorted colours, and models whose
     * autofocus fails with the barcode scanner's camera. None is known yet; models are added here
     * as they are found.
     */
    private static final List<String> COLOR_DISTORTION_MODELS = Arrays.asList();
    private static final List<String> FOCUS_ISSUE_MODELS = Arrays.asList();

    /**
     * In pixels, as GradientDrawable.setSize takes them, so the icon is not scaled by screen
     * density.
     */
    private static final int FLASHLIGHT_ICON_SIZE = 96;

    /**
     * Writes msg to the Android log under tag; a null msg is logged as "null".
     */
    public static void appendLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * True when there is an active network that is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static ActivityManager.MemoryInfo getAvailableMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object passed in; it returns nothing.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static boolean isInvertedCameraIssueModel() {
        // Build.MODEL must match exactly, case included. isNexus6 below ignores case.
        return INVERTED_CAMERA_MODELS.contains(Build.MODEL);
    }

    /**
     * While the list is empty this is always false.
     */
    public static boolean isColorDistrotionModel() {
        return COLOR_DISTORTION_MODELS.contains(Build.MODEL);
    }

    /**
     * While the list is empty this is always false.
     */
    public static boolean isFocusIssueModel() {
        return FOCUS_ISSUE_MODELS.contains(Build.MODEL);
    }

    public static boolean isNexus6() {
        return "Nexus 6".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * True when a front camera is driven by camera2 above the LEGACY hardware level.
     */
    public static boolean supportFrontCamera2(Context context) {
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Any camera service failure is caught below and reads as no camera2 front camera.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Both keys may be absent on some devices, hence the null checks. LEGACY camera2
                // is only a wrapper over the old camera API, so it does not count.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                        && level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return true;
                }
            }
        } catch (Exception e) {
            // getMessage may be null; appendLog then logs "null".
            appendLog(Utils.class.getName(), e.getMessage());
        }
        return false;
    }

    /**
     * Flashlight button icons: a filled yellow circle when the torch is on, a grey ring when off.
     */
    public static Drawable getDrawableFlashlightOn() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.YELLOW);
        drawable.setSize(FLASHLIGHT_ICON_SIZE, FLASHLIGHT_ICON_SIZE);
        return drawable;
    }

    public static Drawable getDrawableFlashlightOff() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.TRANSPARENT);
        // A 6 px light grey ring around a transparent centre.
        drawable.setStroke(6, Color.LTGRAY);
        drawable.setSize(FLASHLIGHT_ICON_SIZE, FLASHLIGHT_ICON_SIZE);
        return drawable;
    }

    /**
     * The barcode guide the app set with setPdf417BarcodeImageDrawable, or null.
     */
    public static Drawable getDrawablePDF417() {
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance();
        // A null controller and an unset drawable both give null.
        return controller == null ? null : controller.getPdf417BarcodeImageDrawable();
    }
}
