/*
 * Holds app-wide state as static fields plus one lazily created instance, and keeps user settings
 * in the "com.idscango.app" shared preferences. The instance must exist and setRootActivty must
 * have run before loadPreferences or saveSettings, since both read rootActivity and the instance
 * fields. initSDKController builds the SDK controller with either the auth or the plain license
 * key. saveSettings then swaps that key through enableAuth or disableAuth, so it needs the
 * controller to be built already. The class also gives static helpers for region lookup, network
 * and tablet checks, and alert dialogs with an Ok button.
 */
package com.norvirel.idscangoifg.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norvirel.idscangoifg.R;
import com.norvirel.idscangoifg.RootActivity;

import java.util.HashMap;
import java.util.Map;

public class Config {
    public static int ACTION_CONTACT = R.id.action_contact;
    public static int FRAG_ABOUT = R.id.action_about;
    public static int FRAG_ROOT = R.layout.root_fragment;

    /**
     * Starts on the root fragment layout id; being static, the value is shared across the whole
     * app process.
     */
    public static int currentFragment = FRAG_ROOT;

    public static Context applicationContext = null;
    public static RootActivity rootActivity = null;
    public static int screenWidth, screenHeight;
    public static int dp_scale;
    public static String pin1 = null, pin2 = null;
    public static int pinScreen = 0;
    /**
     * Display order for the region list; it differs from the codes in regionNameToNumMap, so a
     * position in this array is not the region number.
     */
    public static String[] regionList = new String[]{"UNITED STATES", "CANADA", "EUROPE", "AFRICA", "ASIA", "LATIN AMERICA", "AUSTRALIA"};

    //API token
    public static String apiToken = null;

    //Singleton implementation
    @SuppressLint("StaticFieldLeak")
    private static Config instance = null;
    //region map
    private static Map<String, Integer> regionNameToNumMap = new HashMap<>();

    /**
     * Used when authEnabled is false, and authLicenseKey when it is true, both when the controller
     * is built and when the key is switched later.
     */
    public String licenseKey = "YOUR_NORRILIN_LICENSE_KEY";
    public String authLicenseKey = "YOUR_NORRILIN_LICENSE_KEY";
    public String passcode = null;
    public Boolean passcodeEnabled = false;
    public Boolean passcodeEntered = false;
    public Boolean frmEnabled = true;
    public Boolean authEnabled = true;
    /**
     * Starts empty, but loadPreferences sets it to null when no region has been stored.
     */
    public String preselectedRegion = "";

    public LicenseDetails licenseDetails = null;
    public NorrilinAndroidMobileSDKController controller = null;

    private Config() {

    }

    /**
     * Creates the instance and fills the region map only on the first call; later calls do
     * nothing, so the map is never refilled. Codes are fixed: "ASIA" maps to 5 and "AFRICA" to 7.
     */
    public static void initInstance() {
        if (instance == null) {
            instance = new Config();
            regionNameToNumMap.put("UNITED STATES", 0);
            regionNameToNumMap.put("CANADA", 1);
            regionNameToNumMap.put("LATIN AMERICA", 2);
            regionNameToNumMap.put("EUROPE", 3);
            regionNameToNumMap.put("AUSTRALIA", 4);
            regionNameToNumMap.put("ASIA", 5);
            regionNameToNumMap.put("AFRICA", 7);
        }
    }

    /**
     * Reads straight into the instance, so initInstance or getInstance must have run first, and
     * setRootActivty too for the preferences source. Missing keys fall back to frm and auth on,
     * passcode off, and a null passcode and region.
     */
    public static void loadPreferences() {
        SharedPreferences prefs = rootActivity.getSharedPreferences("com.idscango.app", Context.MODE_PRIVATE);
        instance.frmEnabled = prefs.getBoolean("com.idscango.app.frm", true);
        instance.authEnabled = prefs.getBoolean("com.idscango.app.auth", true);
        instance.passcodeEnabled = prefs.getBoolean("com.idscango.app.passcodeEnabled", false);
        instance.passcode = prefs.getString("com.idscango.app.passcode", null);
        instance.preselectedRegion = prefs.getString("com.idscango.app.region", null);
    }

    //Save Settings
    public static void saveSettings() {
        // Uses the same preference file and keys as loadPreferences, so saved values are what the
        // next load reads back.
        SharedPreferences prefs = rootActivity.getSharedPreferences("com.idscango.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.idscango.app.frm", getInstance().frmEnabled);
        editor.putBoolean("com.idscango.app.auth", getInstance().authEnabled);

        //Enable/disable auth mode
        if (getInstance().authEnabled) {
            getInstance().enableAuth();
        } else {
            getInstance().disableAuth();
        }

        editor.putBoolean("com.idscango.app.passcodeEnabled", getInstance().passcodeEnabled);
        // A null passcode is skipped, so an earlier stored value stays in place; a null region
        // removes the stored one.
        if (getInstance().passcode != null)
            editor.putString("com.idscango.app.passcode", getInstance().passcode);
        editor.putString("com.idscango.app.region", getInstance().preselectedRegion);

        // apply queues an asynchronous write, and commit then writes synchronously, so the values
        // are stored by the time the method returns.
        editor.apply();
        editor.commit();
    }

    //Singleton getInstance
    public static Config getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * Upper-cases the name before the lookup, so "canada" gives 1; a null or unknown name gives
     * -1.
     */
    public static int getRegionNumFromName(String region_name) {
        if (region_name != null && regionNameToNumMap.containsKey(region_name.toUpperCase())) {
            return regionNameToNumMap.get(region_name.toUpperCase());
        } else {
            return -1;
        }
    }

    /**
     * True while the active network is connected or still connecting; no active network gives
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so both large and extra-large screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The default listener only closes the dialog when Ok is pressed.
     */
    public static void showDialog(Context context, String message) {
        showDialog(context, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public static void showDialog(Context context, String message, DialogInterface.OnClickListener dialogListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", dialogListener);
        alertDialog.show();
    }

    /**
     * Same as the form above, but also sets whether the back key or an outside tap can close the
     * dialog.
     */
    public static void showDialog(Context context, String message, boolean cancelable, DialogInterface.OnClickListener dialogListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", dialogListener);
        alertDialog.show();
    }

    /**
     * Does nothing for a null or hidden dialog; an IllegalArgumentException from dismiss is logged
     * rather than thrown to the caller.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.setCancelable(true);
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.i(ContentValues.TAG, "Error when attempting to dismiss dialog, it is an android problem.", e);
            }
        }
    }

    /**
     * Stores the activity in the shared static field and records the default display's size in
     * pixels.
     */
    public void setRootActivty(RootActivity activity) {
        rootActivity = activity;
        Display display = rootActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Rounds density to the nearest whole number: 2.625 plus 0.5 is 3.125, which truncates to
        // 3, and 1.5 becomes 2.
        dp_scale = (int) (activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Picks the key by authEnabled, so the stored choice applies only if loadPreferences ran
     * first. It then sets the two capture message layouts and passes false to
     * setCaptureOriginalCapture.
     */
    public void initSDKController() {
        if (Config.getInstance().authEnabled)
            controller = NorrilinAndroidMobileSDKController.getInstance(rootActivity, Config.getInstance().authLicenseKey);
        else
            controller = NorrilinAndroidMobileSDKController.getInstance(rootActivity, Config.getInstance().licenseKey);
        controller.setInitialMessageDescriptor(R.layout.align_and_tap);
        controller.setFinalMessageDescriptor(R.layout.hold_steady);
        controller.setCaptureOriginalCapture(false);
    }

    public void enableAuth() {
        Config.getInstance().controller.setLicensekey(Config.getInstance().authLicenseKey);
    }

    public void disableAuth() {
        Config.getInstance().controller.setLicensekey(Config.getInstance().licenseKey);
    }

    /**
     * Both passcode toggles write every setting at once through saveSettings, not just the flag.
     */
    public void enablePasscode() {
        Config.getInstance().passcodeEnabled = true;
        saveSettings();
    }

    public void disablePasscode() {
        Config.getInstance().passcodeEnabled = false;
        saveSettings();
    }

}
