/*
 * Drives the app's capture screens end to end under Robolectric. Each test draws a scene with
 * Java2D and publishes it as a PNG through the camera.image system property, then starts a capture
 * from RootActivity and follows the activities it launches. open builds the next matching started
 * activity, surfacesReady gives its SurfaceViews a surface, and waitFor alternates real sleeps
 * with main-looper time until a condition holds. The barcode and face tests first capture and
 * confirm a card, then move on to their own camera. Results are read back from the fragment in
 * RootActivity's fragmentPlace and from RootActivity fields.
 */
package com.norrilin.mobilesdk.detect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.pdf417.PDF417Writer
import com.norrilin.mobilesdk.AppContext
import com.norrilin.mobilesdk.DriversLicenseCard
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417
import com.norvirel.idscangoifg.CroppingProcessing
import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.RootActivity
import com.norvirel.idscangoifg.fragments.ConfirmFragment
import com.norvirel.idscangoifg.fragments.CroppingErrorFragment
import com.norvirel.idscangoifg.fragments.FacialErrorFragment
import com.norvirel.idscangoifg.fragments.SendCardDataFragment
import com.norvirel.idscangoifg.utils.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * Card, barcode and face capture, each started by the controller call that RootActivity makes once
 * its licence is valid, with the camera stand-in showing an image the test draws.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest {

    /**
     * Re-read on every access, so each call gets the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var rootController: ActivityController<RootActivity>
    private val root get() = rootController.get()

    @Before
    fun launchApp() {
        // Started before the activity is built, so calls made during its startup find the servers
        // running.
        stubserver.StubServers.start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rootController = Robolectric.buildActivity(RootActivity::class.java).setup()
        // Set after setup; the barcode-reading test turns it off again for itself.
        Config.getInstance().frmEnabled = true
        // Gives the work queued at startup one second of main-looper time before any test begins.
        idle(1000)
    }

    @After
    fun takeCardAway() {
        System.clearProperty("camera.image")
        rootController.pause().stop().destroy() // ends a send screen left open, as the process would
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Between checks of done, sleeps 50 ms of real time and advances the main looper by 50 ms, so
     * background threads and posted main-thread work both move on. The test fails when the count
     * reaches 600, which allows 600 checks and about 30 s of wall time.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        var i = 0
        while (!done()) {
            assertTrue("$what never happened", ++i < 600)
            Thread.sleep(50)
            idle(50)
        }
    }

    /**
     * Null until RootActivity has put a fragment into fragmentPlace.
     */
    private fun shown() = root.fragmentManager.findFragmentById(R.id.fragmentPlace)

    private fun <T : Activity> open(cls: Class<T>): T {
        var intent: Intent?
        do {
            // Each call consumes one started intent, and intents for other classes are dropped. If
            // none names cls, the loop ends on null and the !! below fails the test.
            intent = shadowOf(app).nextStartedActivity
        } while (intent != null && intent.component?.className != cls.name)
        // Built from the intent the app sent, so its extras reach onCreate.
        return Robolectric.buildActivity(cls, intent!!).setup().get()
    }

    /** The window system gives each SurfaceView of the screen its surface. */
    private fun surfacesReady(activity: Activity) {
        fun walk(v: View) {
            if (v is SurfaceView) {
                val holder = shadowOf(v).fakeSurfaceHolder
                // The callback list is copied first, so callbacks added or removed during
                // surfaceCreated do not disturb the loop. A view not yet laid out has size 0, so
                // the surface passed is at least 320 by 470.
                holder.callbacks.toList().forEach {
                    it.surfaceCreated(holder)
                    it.surfaceChanged(holder, PixelFormat.OPAQUE, maxOf(v.width, 320), maxOf(v.height, 470))
                }
            }
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        // Runs what the surface callbacks posted to the main looper.
        idle()
    }

    /** Puts the drawn scene in front of the camera. */
    private fun show(w: Int, h: Int, draw: Graphics2D.(BufferedImage) -> Unit): BufferedImage {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { draw(image); dispose() }
        // A new file per call, so a later show in the same test replaces the scene by pointing the
        // property at a new path.
        val file = File.createTempFile("scene", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("camera.image", file.path)
        return image
    }

    /** A light card (w x h) with a photo and lines of print on a dark table. */
    private fun card(w: Int, h: Int, extra: Graphics2D.(x: Int, y: Int) -> Unit = { _, _ -> }) =
        show(800, 600) {
            color = Color(40, 45, 50); fillRect(0, 0, 800, 600)
            // Centres the card: for 560 by 353, x = 120 and y = 123.
            val x = (800 - w) / 2
            val y = (600 - h) / 2
            color = Color(222, 222, 212); fillRect(x, y, w, h)
            color = Color(90, 70, 60); fillRect(x + 20, y + 40, w / 4, h / 2)
            color = Color(20, 20, 20)
            // Twelve dark bars right of the photo, each 8 px shorter than the one above. For 560
            // by 353 they start at x = 320, are 280 down to 192 px wide, and sit about 24 px
            // apart.
            for (line in 0 until 12) fillRect(x + w / 4 + 40, y + 30 + line * (h - 60) / 12, w / 2 - line * 8, 6)
            // Drawn last, so whatever extra paints lies over the print.
            extra(x, y)
        }

    /** Taps the card camera opened for cardType and waits for the crop to reach the app. */
    private fun capture(cardType: Int = 4) {
        root.config!!.controller.showManualCameraInterface(root, cardType, 0, false)
        val camera = open(CameraCardDetectManual::class.java)
        surfacesReady(camera)
        // Depth-first search that returns the first CameraPreviewManual in the tree, or null.
        fun find(v: View): View? = if (v is CameraPreviewManual) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Clicking the preview takes the picture; !! fails the test if no preview is found.
        find(camera.window.decorView)!!.performClick()
        idle() // focus, picture, cropping starts: the app shows CroppingProcessing
        val processing = open(CroppingProcessing::class.java)
        // The crop runs off the main thread, so the test waits rather than only idling.
        waitFor("crop") { processing.isFinishing }
        idle()
        assertTrue(camera.isFinishing)
    }

    private fun confirmLabel() = root.findViewById<TextView>(R.id.confirmationLabel).text.toString()

    // ---- card camera ----------------------------------------------------------------------------

    @Test
    fun frontCaptureShowsTheCropToConfirm() {
        card(560, 353)
        capture()
        assertTrue(shown() is ConfirmFragment)
        val crop = (root.findViewById<ImageView>(R.id.confirmationImageView).drawable as BitmapDrawable).bitmap
        assertEquals(2024, crop.width)
        // Crops come out 2024 px wide whatever the card's size in the frame. The height must be
        // within 15 px of 2024 / 1.586 ≈ 1276, so 1261 to 1291.
        assertEquals(2024 / 1.586, crop.height.toDouble(), 15.0)
        assertFalse(confirmLabel().contains("BLURRY") || confirmLabel().contains("GLARE"))
    }

    @Test
    fun blurredCardIsBlurry() {
        val sharp = card(560, 353)
        // A 15 by 15 box blur: 225 weights of 1/225 sum to 1, so brightness is kept and only edges
        // spread.
        val kernel = Kernel(15, 15, FloatArray(225) { 1f / 225 })
        // Replaces the sharp scene that card already published.
        show(800, 600) { drawImage(ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(sharp, null), 0, 0, null) }
        capture()
        assertTrue(shown() is ConfirmFragment)
        assertTrue(confirmLabel(), confirmLabel().contains("BLURRY"))
    }

    @Test
    fun glaringCardHasGlare() {
        // A white 220 by 160 oval, 250 px in and 80 px down, lies over the lines of print.
        card(560, 353) { x, y -> color = Color.WHITE; fillOval(x + 250, y + 80, 220, 160) }
        capture()
        assertTrue(shown() is ConfirmFragment)
        assertTrue(confirmLabel(), confirmLabel().contains("GLARE"))
    }

    @Test
    fun frameWithoutCardEndsInCroppingError() {
        // One flat grey, so the frame has no edges for a card to be found in.
        show(800, 600) { color = Color(120, 118, 110); fillRect(0, 0, 800, 600) }
        capture()
        assertTrue(shown() is CroppingErrorFragment)
    }

    // ---- barcode camera -------------------------------------------------------------------------

    /** A licence front confirmed, its region picked, then the back shown to the barcode camera. */
    private fun toBarcodeCamera(barcode: String?): CameraPDF417 {
        card(560, 353)
        capture()
        // The front must be confirmed and a region picked before the back camera is requested.
        root.confirmClicked(root.window.decorView)
        root.regionSelected("UNITED STATES")
        // Published before scanBackSide, so the barcode camera opens on the back scene.
        show(640, 480) {
            color = Color(40, 45, 50); fillRect(0, 0, 640, 480)
            color = Color.WHITE; fillRect(60, 76, 520, 328)
            if (barcode != null) {
                // The loops use the matrix's actual size. Placed at (90, 155), a 460 by 170 symbol
                // stays inside the white card, which spans 60 to 580 by 76 to 404.
                val m = PDF417Writer().encode(barcode, BarcodeFormat.PDF_417, 460, 170)
                color = Color.BLACK
                for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) fillRect(90 + x, 155 + y, 1, 1)
            }
        }
        root.scanBackSide(root.window.decorView)
        return open(CameraPDF417::class.java)
    }

    @Test
    fun licenceBackBarcodeIsReadAndProcessed() {
        // Overrides the true set in launchApp, for this test only.
        Config.getInstance().frmEnabled = false
        val text = "@\nANSI 636014040002DL00410278ZC03190008DLDAQD1234562\nDCSSAMPLE\nDACJANE"
        val camera = toBarcodeCamera(text)
        waitFor("card data") { shown() is SendCardDataFragment }
        assertTrue(camera.isFinishing)
        assertEquals("JANE", ((shown() as SendCardDataFragment).card as DriversLicenseCard).nameFirst)
    }

    @Test
    fun barcodeTimeOutRetryResumesThenYesKeepsTheBackImage() {
        val camera = toBarcodeCamera(null)
        // Remembers the latest dialog and advances 10 s. It then waits for a different dialog to
        // be showing, so the previous time-out dialog is not mistaken for the new one.
        fun timeOutDialog(): android.app.AlertDialog {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            idle(10_000)
            waitFor("time-out dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it.isShowing } }
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // The negative button keeps scanning, so the camera stays open and times out again.
        timeOutDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(camera.isFinishing)
        val yes = timeOutDialog()
        yes.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(camera.isFinishing)
        // The kept back image has the same 2024 px width as card crops.
        assertEquals(2024, root.backImage!!.width)
    }

    // ---- face camera ----------------------------------------------------------------------------

    /** A face on a wall; eyes open (white with a pupil) or shut (a dark line). */
    private fun face(eyesOpen: Boolean) = show(640, 480) {
        color = Color(90, 110, 140); fillRect(0, 0, 640, 480)
        color = Color(224, 172, 140); fillOval(220, 90, 200, 280)
        // The eyes are at x = 255 and 345. Open eyes are white 44 by 22 ovals with a 14 px pupil;
        // shut eyes are a 44 by 4 dark bar.
        for (x in listOf(255, 345)) {
            if (eyesOpen) {
                color = Color.WHITE; fillOval(x, 180, 44, 22)
                color = Color(40, 30, 20); fillOval(x + 15, 184, 14, 14)
            } else {
                color = Color(40, 30, 20); fillRect(x, 190, 44, 4)
            }
        }
    }

    @Test
    fun blinkStartsTheFacialMatch() {
        // Captured and confirmed first, so the live face has a document face to be matched with.
        card(500, 352) // a passport page: the face on it is matched with the live one
        capture()
        root.confirmClicked(root.window.decorView)
        face(eyesOpen = true)
        root.showFacialInterface(root.window.decorView)
        val camera = open(Camera2FacialRecognitionManual::class.java)
        surfacesReady(camera)
        idle(300)
        // 300 ms of open eyes alone must not end the capture.
        assertFalse(camera.isFinishing)
        // The change from open to shut eyes is what ends the capture.
        face(eyesOpen = false)
        idle(300)
        waitFor("blink") { camera.isFinishing }
        assertTrue(AppContext.getInstance().isLiveFaceDetected)
        assertTrue(root.liveImage != null)
        waitFor("facial match") { shown() is SendCardDataFragment }
    }

    @Test
    fun noFaceTimesOutToFacialError() {
        show(640, 480) { color = Color(90, 110, 140); fillRect(0, 0, 640, 480) }
        root.showFacialInterface(root.window.decorView)
        val camera = open(Camera2FacialRecognitionManual::class.java)
        surfacesReady(camera)
        // Hidden, the screen gives up its camera and countdown; shown again, it starts both afresh.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera)
        // While paused, 21 s of looper time must not end the screen.
        idle(21_000)
        assertFalse(camera.isFinishing)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera)
        // After resuming, the screen needs new surfaces, as the window would give them.
        surfacesReady(camera)
        idle(21_000)
        assertTrue(camera.isFinishing)
        assertTrue(shown() is FacialErrorFragment)
        // Without a detected face, no live image is kept.
        assertSame(null, root.liveImage)
    }
}
