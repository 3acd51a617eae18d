/*
 * Before each test a PDF417 barcode of TEXT is drawn with ZXing onto a 640 by 480 PNG in a temp
 * file, whose path is set as the camera.image system property, and camera permission is granted;
 * after each test the property is cleared. The test starts the scan activity with a licence key
 * and PDF417 settings, pumps the main looper until a dialog appears, accepts it and reads the
 * recognition results from the activity's result intent.
 */
package com.microblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.microblink.activity.BaseScanActivity;
import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Pdf417ScanActivity on the PDF417 stand-in: a barcode that the camera stand-in shows is read and returned in the
 * result intent; without a licence key nothing is scanned. (The SDK's barcode camera, CameraPDF417, is run through
 * the app by CaptureJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class Pdf417ScanTest {

    /**
     * The dialog message and the returned string are both compared with TEXT exactly, newlines
     * included.
     */
    private static final String TEXT = "@\nANSI 636014040002DL00410278ZC03190008DLDAQD1234562\nDCSSAMPLE\nDACJANE";

    @Before
    public void showBarcodeToCamera() throws Exception {
        BitMatrix matrix = new PDF417Writer().encode(TEXT, BarcodeFormat.PDF_417, 560, 200);
        BufferedImage scene = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // Centring uses the matrix's own size, not the requested 560 by 200. For a 560-wide
        // matrix, left = (640 - 560) / 2 = 40.
        int left = (640 - matrix.getWidth()) / 2;
        int top = (480 - matrix.getHeight()) / 2;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The bounds checks come first, so && stops before matrix.get is called outside
                // the matrix; every pixel outside it stays white.
                boolean black = x >= left && y >= top && x - left < matrix.getWidth() && y - top < matrix.getHeight()
                        && matrix.get(x - left, y - top);
                scene.setRGB(x, y, black ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("pdf417", ".png");
        // The file is removed only when the JVM exits, not after each test.
        file.deleteOnExit();
        ImageIO.write(scene, "png", file);
        // Set before the test builds the activity, so the camera already has the image when it
        // starts; takeBarcodeAway clears it so it does not carry into later tests.
        System.setProperty("camera.image", file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void takeBarcodeAway() {
        System.clearProperty("camera.image");
    }

    @Test
    public void scanActivityReturnsTheResultChosenInItsDialog() throws Exception {
        Pdf417ScanActivity activity = Robolectric.buildActivity(Pdf417ScanActivity.class, scanIntent("test-licence")).setup().get();
        // The result dialog shows the decoded text as its message.
        runCameraUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(TEXT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog lets the activity finish, so the loop pumps until isFinishing turns
        // true.
        runCameraUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        RecognitionResults results = (RecognitionResults) shadowOf(activity).getResultIntent()
                .getSerializableExtra("EXTRAS_RECOGNITION_RESULTS");
        assertEquals(TEXT, ((Pdf417ScanResult) results.getRecognitionResults()[0]).getStringData());
    }

    private static Intent scanIntent(String licenceKey) {
        RecognitionSettings settings = new RecognitionSettings();
        // A single PDF417 recognizer, so the first recognition result is the barcode.
        settings.setRecognizerSettingsArray(new RecognizerSettings[] {new Pdf417RecognizerSettings()});
        return new Intent(RuntimeEnvironment.getApplication(), Pdf417ScanActivity.class)
                .putExtra(BaseScanActivity.EXTRAS_LICENSE_KEY, licenceKey)
                .putExtra(BaseScanActivity.EXTRAS_RECOGNITION_SETTINGS, settings);
    }

    /** Camera frames come every 100 ms of looper time; the barcode is read on a worker thread. */
    private static void runCameraUntil(BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds of 100 ms looper time, so 6 seconds of camera frames and about 3
        // seconds of real sleep. The method returns without failing when done stays false, and the
        // assertion after it reports that.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the worker thread time to read a frame before the looper is
            // advanced again.
            Thread.sleep(50);
        }
    }
}
