package com.norrilin.mobilesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point of the SDK, one per process. getInstance(activity, licenseKey) creates it and has the
 * licence service check the key; the app then registers its listeners, opens the capture screens
 * and sends the captures to the processing service. The screens and tasks read their settings
 * and listeners back through getInstance().
 *
 * The service addresses are settings: the system properties norrilin.license.host (host:port of
 * the licence service) and norrilin.process.url (URL of the processing service).
 */
public class NorrilinAndroidMobileSDKController {
    private static final String TAG = NorrilinAndroidMobileSDKController.class.getName();

    private static final String LICENSE_HOST_PROPERTY = "norrilin.license.host";
    private static final String PROCESS_URL_PROPERTY = "norrilin.process.url";

    /**
     * The app sees this code in onRequestPermissionsResult for the location request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 200;

    /**
     * Crop width per card type; HttpProcessImageRequestTask derives the JPEG density from it
     * (2024 gives 600 dpi on an ID-1 card, 1500 gives 444 dpi on a medical card).
     */
    private static final int ID_CARD_WIDTH = 2024;
    private static final int MEDICAL_CARD_WIDTH = 1500;
    private static final int PASSPORT_WIDTH = 1478;
    /**
     * The height over width used for every card type. It gives heights of 1276 for 2024, 946 for
     * 1500 and 932 for 1478.
     */
    private static final float ID_CARD_ASPECT_RATIO = 0.6306f;

    /**
     * Finds the HTTP status in the message of a failed request ("Unexpected code Response{..., code=504, ...}").
     */
    private static final Pattern HTTP_STATUS = Pattern.compile("code=(\\d{3})");

    /**
     * Created and read without synchronization. cleanup() sets it to null, and the next
     * getInstance(activity, key) then builds a fresh instance with default settings and no
     * listeners.
     */
    private static NorrilinAndroidMobileSDKController instance;

    private String licenseKey;
    private LicenseDetails licenseDetails;

    private CardCroppingListener cardCroppingListener;
    private WebServiceListener webServiceListener;
    private NorrilinErrorListener norrilinErrorListener;
    private FacialRecognitionListener facialListener;
    private NorrilinTagReadingListener norrilinTagReadingListener;
    private PDF417Listener pdf417Listener;

    private InitialDescriptor initialDescriptor;
    private FinalDescriptor finalDescriptor;
    /**
     * Built once in the constructor. getInitialMessage and getFinalMessage return these maps
     * themselves, so a caller's changes last for every later capture.
     */
    private final Map<String, Object> initialMessage = new HashMap<String, Object>();
    private final Map<String, Object> finalMessage = new HashMap<String, Object>();

    private String instructionText;
    private int instructionMarginLeft;
    private int instructionMarginTop;
    private Paint instructionPaint;
    private String subInstructionText;
    private int subInstructionMarginLeft;
    private int subInstructionMarginTop;
    private Paint subInstructionPaint;

    /**
     * Used by the face camera unless the app sets another value.
     */
    private int facialRecognitionTimeoutInSeconds = 20;
    private boolean showFacialTimeoutErrorDialog = true;

    /**
     * Each show*Interface call sets this before its camera opens, so it holds the width for the
     * camera opened last.
     */
    private int width = ID_CARD_WIDTH;
    private boolean captureOriginalCapture = false;
    private Drawable pdf417BarcodeImageDrawable;

    /**
     * The barcode camera that last timed out; the app's time-out dialog acts on it.
     */
    private Activity barcodeCameraActivity;

    /**
     * Used when the app registers no PDF417Listener: keeps the barcode camera that timed out and
     * hands the time-out on to the card-cropping listener.
     */
    private final PDF417Listener barcodeTimeOutListener = new PDF417Listener() {
        @Override
        public void onBarcodeTimeOut(Activity activity, Bitmap croppedBarcodeSide, HashMap<String, Object> imageMetrics, Bitmap rawFrame) {
            // Kept so that finishScanningBarcodeCamera and resumeScanningBarcodeCamera can reach
            // this camera. Only this default listener sets it.
            barcodeCameraActivity = activity;
            if (cardCroppingListener != null) {
                cardCroppingListener.onBarcodeTimeOut(croppedBarcodeSide, imageMetrics, rawFrame);
            }
        }
    };

    private NorrilinAndroidMobileSDKController() {
        initialMessage.put("initialMessage", "ALIGN AND TAP");
        putBackgroundColor(initialMessage);
        finalMessage.put("finalMessage", "HOLD STEADY");
        putBackgroundColor(finalMessage);
    }

    /**
     * Half-transparent black behind the built-in messages.
     */
    private static void putBackgroundColor(Map<String, Object> message) {
        message.put("backgroundColorRed", 0);
        message.put("backgroundColorGreen", 0);
        message.put("backgroundColorBlue", 0);
        message.put("backgroundColorAlpha", 128);
    }

    /**
     * Creates the controller if needed, keeps the key and has the licence service check it. The
     * details reach WebServiceListener.validateLicenseKeyCompleted; a failed check reaches
     * NorrilinErrorListener.didFailWithError.
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity activity, String licenseKey) {
        if (instance == null) {
            instance = new NorrilinAndroidMobileSDKController();
        }
        // A repeated call keeps every listener and setting, replaces the key and starts a new
        // check.
        instance.licenseKey = licenseKey;
        // The check runs asynchronously. licenseDetails stays null, and isAssureIDWS stays false,
        // until a check succeeds.
        instance.validateLicenseKey(activity);
        return instance;
    }

    /**
     * The controller made by getInstance(activity, licenseKey), or null before it or after cleanup.
     */
    public static NorrilinAndroidMobileSDKController getInstance() {
        return instance;
    }

    public static void cleanup() {
        instance = null;
    }

    private void validateLicenseKey(Activity activity) {
        final HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(activity);
        // System.getProperty returns null when the property is unset, and that null is passed to
        // the task as it is.
        task.setCloudAddress(System.getProperty(LICENSE_HOST_PROPERTY));
        task.setLicenseKey(licenseKey);
        task.setListener(new NetworkListener() {
            @Override
            public void networkRequestCompleted(String response, int errorCode) {
                // Any status other than 200 counts as a failure, including the other 2xx codes.
                if (errorCode != HttpURLConnection.HTTP_OK) {
                    reportError(errorCode, response);
                    return;
                }
                try {
                    // The details are stored even when no WebServiceListener is set yet, so
                    // isAssureIDWS reflects them.
                    licenseDetails = new Gson().fromJson(response, LicenseDetails.class);
                } catch (RuntimeException e) {
                    // An unparsable answer is reported as code 4, the same code a refused request
                    // uses.
                    reportError(4, e.getMessage());
                    return;
                }
                if (webServiceListener != null) {
                    webServiceListener.validateLicenseKeyCompleted(licenseDetails);
                }
            }
        });
        // execute() queues the task on AsyncTask's serial executor. Process requests use the
        // thread pool, so they do not wait behind this check.
        task.execute();
    }

    /**
     * Sends the captures to the processing service with the options as its query string. The
     * answer is parsed by options.norrilinCardType (1 medical card, 2 passport, 3 facial match,
     * otherwise driver's licence) and handed to WebServiceListener.processImageServiceCompleted;
     * a failure reaches NorrilinErrorListener.didFailWithError.
     */
    public void callProcessImageServices(Bitmap frontImage, Bitmap backImage, String barcode, Context context, ProcessImageRequestOptions options) {
        final int cardType = options.norrilinCardType;
        final int region = options.iRegion;
        // norrilin.process.url must be set before this call; string concatenation turns an unset
        // property into the text "null". Option values are appended as their string form, without
        // URL encoding.
        String url = System.getProperty(PROCESS_URL_PROPERTY)
                + "?autoDetectState=" + options.autoDetectState
                + "&stateID=" + options.stateID
                + "&reformatImage=" + options.reformatImage
                + "&reformatImageColor=" + options.reformatImageColor
                + "&DPI=" + options.DPI
                + "&cropImage=" + options.cropImage
                + "&faceDetec=" + options.faceDetec
                + "&signDetec=" + options.signDetec
                + "&iRegion=" + region
                + "&norrilinCardType=" + cardType;

        // The request carries the licence key held at the time of the call.
        HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(context, frontImage, backImage, false, cardType, region, licenseKey, barcode);
        task.setListener(new NetworkListener() {
            @Override
            public void networkRequestCompleted(String response, int errorCode) {
                if (errorCode != HttpURLConnection.HTTP_OK) {
                    reportError(errorCode, response);
                    return;
                }
                Card card;
                // Every parser runs inside this try, so malformed JSON or a null body reaches the
                // error listener instead of escaping the callback.
                try {
                    if (cardType == 1) {
                        card = MedicalCard.medicalCardWithJson(response);
                    } else if (cardType == 2) {
                        card = PassportCard.passportCardWithJson(response);
                    } else if (cardType == 3) {
                        card = FacialData.NorrilinFacialDataWithJson(response);
                    } else {
                        // Any other value, including 0 or a negative one, is read as a driver's
                        // licence, with the region passed on.
                        card = DriversLicenseCard.licenseCardWithJson(response, region);
                    }
                } catch (RuntimeException e) {
                    reportError(4, e.getMessage());
                    return;
                }
                // When no WebServiceListener is set, the parsed card is dropped.
                if (webServiceListener != null) {
                    webServiceListener.processImageServiceCompleted(card);
                }
            }
        });
        // The thread pool lets several process requests run at once. The URL is the task's only
        // parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * A task reports a refused request as code 4 with okhttp's response text; the HTTP status in
     * that text (e.g. 504) is passed on instead.
     */
    private void reportError(int errorCode, String response) {
        // Logged before the status is swapped in, so the log shows the task's own code.
        Utils.appendLog(TAG, "error " + errorCode + ": " + response);
        if (response != null) {
            Matcher matcher = HTTP_STATUS.matcher(response);
            // Only code 4 is rewritten, using the first match. For example, 4 with "Response{...,
            // code=504, ...}" becomes 504. A code 5 stays 5 even when its text holds code=.
            if (errorCode == 4 && matcher.find()) {
                errorCode = Integer.parseInt(matcher.group(1));
            }
        }
        if (norrilinErrorListener != null) {
            // The listener always gets a non-null message.
            norrilinErrorListener.didFailWithError(errorCode, response != null ? response : "NorrilinErrorUnknown");
        }
    }

    /**
     * Opens the card camera (Camera1) for one side of a card.
     */
    public void showManualCameraInterface(Activity activity, int cardType, int region, boolean isBackSide) {
        // 1 is a medical card, 2 a passport, and anything else the ID card width.
        width = cardType == 1 ? MEDICAL_CARD_WIDTH : cardType == 2 ? PASSPORT_WIDTH : ID_CARD_WIDTH;
        Intent intent = new Intent(activity, CameraCardDetectManual.class);
        intent.putExtra("width", width);
        // For example, a medical card gets 1500 x 946.
        intent.putExtra("height", Math.round(width * ID_CARD_ASPECT_RATIO));
        intent.putExtra("tablet", isTablet(activity));
        intent.putExtra("cardType", cardType);
        intent.putExtra("isBackSide", isBackSide);
        // getWatermarkText always returns null, so this extra is always false.
        intent.putExtra("showWatermark", getWatermarkText() != null);
        intent.putExtra("FLASHLIGHT", false);
        intent.putExtra("showStatusBar", false);
        intent.putExtra("showActionBar", false);
        activity.startActivity(intent);
    }

    /**
     * Opens the barcode camera for the back of a driver's licence. The barcode reader gets the
     * licence key this controller holds.
     */
    public void showCameraInterfacePDF417(Activity activity, int cardType, int region) {
        // Every barcode capture uses the ID card width, whatever cardType is.
        width = ID_CARD_WIDTH;
        Intent intent = new Intent(activity, CameraPDF417.class);
        intent.putExtra("EXTRAS_LICENSE_KEY", licenseKey);
        intent.putExtra("WATERMARK", getWatermarkText() != null);
        intent.putExtra("FLASHLIGHT", false);
        intent.putExtra("canCropBarcode", false);
        intent.putExtra("canCropBarcodeOnCancel", false);
        intent.putExtra("SHOWINITIALMESSAGE", false);
        intent.putExtra("showStatusBar", false);
        intent.putExtra("showActionBar", false);
        activity.startActivity(intent);
    }

    /**
     * Opens the front camera for the live-face capture; its settings come from this controller.
     */
    public void showManualFacialCameraInterface(Activity activity) {
        activity.startActivity(new Intent(activity, Camera2FacialRecognitionManual.class));
    }

    public Context getBarcodeCameraContext() {
        return barcodeCameraActivity;
    }

    /**
     * Valid only after a barcode time-out has gone to the default listener. The field must hold a
     * CameraPDF417, and it is cleared once that camera is finished.
     */
    public void finishScanningBarcodeCamera() {
        ((CameraPDF417) barcodeCameraActivity).finish();
        barcodeCameraActivity = null;
    }

    /**
     * Same precondition as finishScanningBarcodeCamera. The field is kept so the camera can time
     * out again and then be finished or resumed.
     */
    public void resumeScanningBarcodeCamera() {
        ((CameraPDF417) barcodeCameraActivity).resumeScanning();
    }

    /**
     * Asks for the location permission (request code 200); the app calls this again once it is
     * granted.
     */
    public void enableLocationAuthentication(Activity activity) {
        // Does nothing when the permission is already granted. Activity.checkSelfPermission and
        // requestPermissions need API 23.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    private static boolean isTablet(Context context) {
        // The screen size values are ordered, so >= LARGE counts both large and extra-large
        // layouts as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Affects later process requests and barcode cameras only. It does not check the licence
     * again.
     */
    public void setLicensekey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * True when the licence allows the AssureID service, which makes the cropper pick the crop
     * width from the detected document.
     */
    public boolean isAssureIDWS() {
        return licenseDetails != null && licenseDetails.isAssureIDAllowed();
    }

    public int getWidth() {
        return width;
    }

    public void setCaptureOriginalCapture(boolean captureOriginalCapture) {
        this.captureOriginalCapture = captureOriginalCapture;
    }

    public boolean canCaptureOriginalImage() {
        return captureOriginalCapture;
    }

    public CardCroppingListener getCardCroppingListener() {
        return cardCroppingListener;
    }

    public void setCardCroppingListener(CardCroppingListener cardCroppingListener) {
        this.cardCroppingListener = cardCroppingListener;
    }

    public void setWebServiceListener(WebServiceListener webServiceListener) {
        this.webServiceListener = webServiceListener;
    }

    public NorrilinErrorListener getNorrilinErrorListener() {
        return norrilinErrorListener;
    }

    public void setNorrilinErrorListener(NorrilinErrorListener norrilinErrorListener) {
        this.norrilinErrorListener = norrilinErrorListener;
    }

    public FacialRecognitionListener getFacialListener() {
        return facialListener;
    }

    public void setFacialListener(FacialRecognitionListener facialListener) {
        this.facialListener = facialListener;
    }

    public NorrilinTagReadingListener getNorrilinTagReadingListener() {
        return norrilinTagReadingListener;
    }

    public void setNorrilinTagReadingListener(NorrilinTagReadingListener norrilinTagReadingListener) {
        this.norrilinTagReadingListener = norrilinTagReadingListener;
    }

    /**
     * The app's PDF417Listener, or the controller's own one when the app set none.
     */
    public PDF417Listener getPDF417Listener() {
        return pdf417Listener != null ? pdf417Listener : barcodeTimeOutListener;
    }

    public void setPDF417Listener(PDF417Listener pdf417Listener) {
        this.pdf417Listener = pdf417Listener;
    }

    public void setInitialMessageDescriptor(int idLayout) {
        // Once set, a descriptor stays until cleanup(); nothing here resets it to null.
        initialDescriptor = new InitialDescriptor(idLayout);
    }

    public void setFinalMessageDescriptor(int idLayout) {
        finalDescriptor = new FinalDescriptor(idLayout);
    }

    /**
     * The layout shown before a capture, or null for the built-in message.
     */
    public InitialDescriptor getInitialDescriptor() {
        return initialDescriptor;
    }

    public FinalDescriptor getFinalDescriptor() {
        return finalDescriptor;
    }

    /**
     * The built-in messages with their background colour, used when no descriptor is set.
     */
    public Map<String, Object> getInitialMessage() {
        return initialMessage;
    }

    public Map<String, Object> getFinalMessage() {
        return finalMessage;
    }

    public void setInstructionText(String text, int marginLeft, int marginTop, Paint paint) {
        // The Paint is stored as passed, not copied.
        instructionText = text;
        instructionMarginLeft = marginLeft;
        instructionMarginTop = marginTop;
        instructionPaint = paint;
    }

    public String getInstructionText() {
        return instructionText;
    }

    public int getInstructionMarginLeft() {
        return instructionMarginLeft;
    }

    public int getInstructionMarginTop() {
        return instructionMarginTop;
    }

    public Paint getInstructionPaint() {
        return instructionPaint;
    }

    public void setSubInstructionText(String text, int marginLeft, int marginTop, Paint paint) {
        subInstructionText = text;
        subInstructionMarginLeft = marginLeft;
        subInstructionMarginTop = marginTop;
        subInstructionPaint = paint;
    }

    public String getSubInstructionText() {
        return subInstructionText;
    }

    public int getSubInstructionMarginLeft() {
        return subInstructionMarginLeft;
    }

    public int getSubInstructionMarginTop() {
        return subInstructionMarginTop;
    }

    public Paint getSubInstructionPaint() {
        return subInstructionPaint;
    }

    public void setFacialRecognitionTimeoutInSeconds(int facialRecognitionTimeoutInSeconds) {
        // No range check is made; zero or negative values are stored as given.
        this.facialRecognitionTimeoutInSeconds = facialRecognitionTimeoutInSeconds;
    }

    public int getFacialRecognitionTimeoutInSeconds() {
        return facialRecognitionTimeoutInSeconds;
    }

    public void setShowFacialTimeoutErrorDialog(boolean showFacialTimeoutErrorDialog) {
        this.showFacialTimeoutErrorDialog = showFacialTimeoutErrorDialog;
    }

    public boolean getShowFacialTimeoutErrorDialog() {
        return showFacialTimeoutErrorDialog;
    }

    /**
     * Nothing sets a watermark: the cameras show none. The watermark and the flashlight button
     * sit at the edges of the camera screens, with no margin.
     */
    public String getWatermarkText() {
        return null;
    }

    public int getWatermarkMarginLeft() {
        return 0;
    }

    public int getWatermarkMarginTop() {
        return 0;
    }

    public int getWatermarkMarginRight() {
        return 0;
    }

    public int getWatermarkMarginBottom() {
        return 0;
    }

    public int getFlashlightMarginLeft() {
        return 0;
    }

    public int getFlashlightMarginTop() {
        return 0;
    }

    public int getFlashlightMarginRight() {
        return 0;
    }

    public int getFlashlightMarginBottom() {
        return 0;
    }

    public void setPdf417BarcodeImageDrawable(Drawable pdf417BarcodeImageDrawable) {
        this.pdf417BarcodeImageDrawable = pdf417BarcodeImageDrawable;
    }

    public Drawable getPdf417BarcodeImageDrawable() {
        return pdf417BarcodeImageDrawable;
    }
}
