/*
 * Each test drives RootActivity as the SDK's cameras and the user would, by calling its click
 * handlers and the callbacks onCardCroppingFinish, onPDF417Finish and onFacialRecognitionCompleted
 * directly. It then checks the Card that reaches the send screen or the dialog shown. start runs
 * before every test: it starts StubServers, resets process-wide state, builds the activity,
 * installs a WebServiceListener and waits for the licence answer. The listener records each
 * processed Card in results before passing it on. waitFor is the one wait used throughout,
 * alternating short sleeps with idling the main looper; the last test calls the Http* Connect
 * tasks directly.
 */
package com.norrilin.mobilesdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual
import com.norrilin.mobilesdk.detect.CameraCardDetectManual
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417
import com.norrilin.mobilesdk.util.HttpDeleteInstanceConnectRequest
import com.norrilin.mobilesdk.util.HttpGetImageDataConnectRequest
import com.norrilin.mobilesdk.util.HttpProcessImageConnectRequestTask
import com.norrilin.mobilesdk.util.HttpUploadImageConnectRequestTask
import com.norrilin.mobilesdk.util.HttpValidateConnectSubscriptionRequestTask
import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.RootActivity
import com.norvirel.idscangoifg.api.model.DriversLicenseCardJson
import com.norvirel.idscangoifg.fragments.FacialMessageFragment
import com.norvirel.idscangoifg.fragments.RootFragment
import com.norvirel.idscangoifg.fragments.SendCardDataFragment
import com.norvirel.idscangoifg.utils.Config
import io.branch.referral.Branch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The SDK's jobs, driven as RootActivity drives the controller, against the stand-in servers. The
 * licence stand-in always refuses, so no camera opens from the app's buttons; the jobs behind the
 * cameras start from the calls the SDK's cameras make on the app (CardCroppingListener,
 * FacialRecognitionListener).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkJobsTest {

    /** An AAMVA version 8 text as a licence's PDF417 holds it. */
    private val aamva = "@\n\u001e\rANSI 636014080002DL00410278ZC03190024DLDAQD1234562\nDCSSAMPLE\nDACJOHN\n" +
            "DADQUINCY\nDBD08312013\nDBB08311977\nDBA08312028\nDBC1\nDAYBRO\nDAU064 in\nDAG2570 24TH STREET\n" +
            "DAIANYTOWN\nDAJCA\nDAK958151234\nDCGUSA\nZCZCAGRN\n"

    /**
     * Rebuilt in every start and destroyed in finish; root and view read through it, so they
     * always refer to the current test's activity.
     */
    private lateinit var activityController: ActivityController<RootActivity>
    private val root get() = activityController.get()
    private val results = ArrayList<Card>()
    /**
     * A new View on each read, handed to the click handlers, which take a View argument.
     */
    private val view get() = View(root)

    @Before
    fun start() {
        // Started before the activity is built, since setup leads to the licence request whose
        // answer start waits for below.
        stubserver.StubServers.start()
        // Process-wide state, as a new process would have it.
        Config.getInstance().licenseDetails = null
        // isRunning is a private static field of SendCardDataFragment, so it is cleared by
        // reflection; setBoolean(null, …) works only for a static field. A true left by an earlier
        // test would otherwise carry into this one.
        SendCardDataFragment::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.setBoolean(null, false)
        activityController = Robolectric.buildActivity(RootActivity::class.java).setup()
        val controller = NorrilinAndroidMobileSDKController.getInstance()
        // Records what the processing service's answers become, and hands them on to the app.
        controller.setWebServiceListener(object : WebServiceListener {
            override fun processImageServiceCompleted(card: Card) {
                results.add(card)
                root.processImageServiceCompleted(card)
            }

            override fun validateLicenseKeyCompleted(licenseDetails: LicenseDetails) = root.validateLicenseKeyCompleted(licenseDetails)
        })
        // Fails the test with an IllegalStateException after 30 seconds if Config never receives
        // licence details.
        waitFor("licence answer") { Config.getInstance().licenseDetails != null }
        // Every test starts without the facial step and with the region preselected; the facial
        // tests turn frmEnabled back on themselves.
        Config.getInstance().frmEnabled = false
        Config.getInstance().preselectedRegion = "UNITED STATES"
    }

    @After
    fun finish() {
        // Cleared here as well as inside the test, so a test that fails while the process time-out
        // is 0 does not pass it on.
        System.clearProperty("stubserver.process.timeout.ms")
        Config.apiToken = null
        // The activity is taken down through pause, stop and destroy, the order the platform uses.
        activityController.pause().stop().destroy()
        // shutDown is private and static, hence the reflection and invoke(null); calling it keeps
        // Branch's process-wide state from carrying into the next test.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 30 seconds from the call. The condition is checked before any sleep, so
        // one already true returns at once; past the deadline, check throws IllegalStateException
        // naming what was awaited.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The sleep gives worker threads such as the Http* tasks time to run. idle then runs
            // the callbacks they posted to the main looper, which is where results and dialog
            // changes appear.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The fragment currently held in the fragmentPlace container, read from the platform
     * FragmentManager.
     */
    private fun shown() = root.fragmentManager.findFragmentById(R.id.fragmentPlace)

    private fun sendScreenCard(): Card {
        // Returns the Card the send screen was given, once that screen is the one shown.
        waitFor("send screen") { shown() is SendCardDataFragment }
        return (shown() as SendCardDataFragment).card
    }

    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** The next activity the app started of the given class, skipping others. */
    private fun started(activity: Class<out Activity>): Intent? {
        // nextStartedActivity removes each intent it returns, so intents of other classes skipped
        // here are gone for later calls. null comes back when no intent of the class is left.
        var intent = shadowOf(root).nextStartedActivity
        while (intent != null && intent.component?.className != activity.name) {
            intent = shadowOf(root).nextStartedActivity
        }
        return intent
    }

    /** A card-shaped image: a light card with a dark face on the left and print on the right. */
    private fun card(width: Int, height: Int, tint: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(tint)
        val paint = Paint()
        paint.color = Color.DKGRAY
        // The dark oval covers 6 to 28 percent of the width and 28 to 76 percent of the height, on
        // the tinted background.
        canvas.drawOval(width * 0.06f, height * 0.28f, width * 0.28f, height * 0.76f, paint)
        paint.color = Color.BLACK
        for (line in 0..5) {
            // Bar n runs from 40 to 90 percent of the width, starts at 30 + 10n percent of the
            // height and is 4 percent tall. For a 1012 by 638 card, bar 0 spans y 191.4 to 216.9.
            canvas.drawRect(width * 0.4f, height * (0.3f + line * 0.1f), width * 0.9f, height * (0.34f + line * 0.1f), paint)
        }
        return bitmap
    }

    /**
     * A new map on each read, so no call sees changes another made; it marks the crop as sharp and
     * without glare.
     */
    private val metrics get() = hashMapOf<String, Any>("IS_SHARP" to true, "HAS_GLARE" to false)

    @Test
    fun startChecksTheLicenceAndTheRefusalKeepsTheCamerasClosed() {
        val details = Config.getInstance().licenseDetails
        // The licence answer was already awaited in start, so these are the refused details Config
        // holds.
        assertFalse(details.accountStatus())
        assertFalse(details.isLicenseKeyActivated)
        assertEquals("The licence key is not valid.", details.responseMessageAuthorization)

        // Even with a refused licence held, the click shows the validating dialog first.
        root.idPassportClicked(view)
        assertEquals("Validating license.", latestDialogMessage())
        var started = shadowOf(root).nextStartedActivity
        // Drains every intent the activity started; none may name a class from the SDK's detect
        // package, where the camera activities are.
        while (started != null) {
            assertFalse(started.toString(), started.component?.className.orEmpty().startsWith("com.norrilin.mobilesdk.detect"))
            started = shadowOf(root).nextStartedActivity
        }
    }

    @Test
    fun driversLicenceFrontAndBarcodeBecomeTheLicenceFields() {
        // The send screen posts with this token; finish sets it back to null.
        Config.apiToken = "invitation-token"
        root.idPassportClicked(view)
        // cardType 0 with a 1012 by 638 crop; the Card checked below is a DriversLicenseCard built
        // from this crop and the barcode.
        root.onCardCroppingFinish(card(1012, 638, Color.rgb(200, 220, 240)), true, 0, metrics)
        root.confirmClicked(view)
        root.scanBackSide(view)
        // started skips any other activities started on the way; the barcode camera must carry the
        // licence key Config holds.
        val barcodeCamera = started(CameraPDF417::class.java)!!
        assertEquals(Config.getInstance().authLicenseKey, barcodeCamera.getStringExtra("EXTRAS_LICENSE_KEY"))

        // Delivered as the barcode camera would deliver its decoded text.
        root.onPDF417Finish(aamva)
        val licence = sendScreenCard() as DriversLicenseCard
        assertEquals("D1234562", licence.licenceID)
        assertEquals("JOHN", licence.nameFirst)
        assertEquals("QUINCY", licence.nameMiddle)
        assertEquals("SAMPLE", licence.nameLast)
        assertEquals("2570 24TH STREET", licence.address)
        assertEquals("ANYTOWN", licence.city)
        // The values follow the AAMVA text: DAK958151234 gives the five-digit zip and four-digit
        // extension joined by a dash. The MMDDYYYY dates DBB08311977 and DBA08312028 become
        // 08-31-1977 and 08-31-2028, and DBC1 becomes M.
        assertEquals("95815-1234", licence.zip)
        assertEquals("08-31-1977", licence.dateOfBirth4)
        assertEquals("08-31-2028", licence.expirationDate4)
        assertEquals("M", licence.sex)
        assertEquals(0, licence.region)
        assertNotNull(licence.faceImage)
        assertNotNull(licence.signImage)
        // Reformatted to the ID-1 size at the 150 DPI the app asks for.
        assertEquals(506, licence.reformatImage.width)
        // The send screen encrypts the card with the card API's public key and posts it with the token.
        val status = shown()!!.view.findViewById<TextView>(R.id.statusLabel)
        // Sending runs in the background, so the status text changes only after several looper
        // idles.
        waitFor("card data sent") { status.text == root.getString(R.string.data_was_sent) }

        // Offline, the send screen offers a retry that sends once the connection is back.
        val manager = root.getSystemService(ConnectivityManager::class.java)
        // The active network is saved so it can be restored for the retry below.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network info, the new send screen finds the device offline.
        connectivity.setActiveNetworkInfo(null)
        root.transitToFragmentWithSateLoss(SendCardDataFragment().also { it.card = licence })
        // Idling runs the fragment transaction so the new screen's view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val offline = shown()!!.view.findViewById<TextView>(R.id.statusLabel)
        assertEquals(root.getString(R.string.no_internet_connection), offline.text)
        connectivity.setActiveNetworkInfo(network)
        // Clicked only after the network is restored, so the retry finds a connection.
        shown()!!.view.findViewById<View>(R.id.retryButton).performClick()
        waitFor("card data sent on retry") { offline.text == root.getString(R.string.data_was_sent) }
        // A key that can't be read is refused, not used to send blank fields.
        assertThrows(IllegalArgumentException::class.java) { DriversLicenseCardJson("not a key", licence) }
        // A response without the barcode, verified and OCR flags reads them as false.
        val flagless = DriversLicenseCard.licenseCardWithJson("{}", 0)
        // One assertFalse covers all three flags, so it fails when any of them reads true.
        assertFalse(flagless.isBarcodeRead || flagless.isIDVerified || flagless.isOcrRead)
    }

    @Test
    fun passportPageBecomesAPassportCard() {
        root.idPassportClicked(view)
        // cardType 2 with a 1478 by 1040 crop leads to a PassportCard.
        root.onCardCroppingFinish(card(1478, 1040, Color.rgb(230, 210, 230)), true, 2, metrics)
        root.confirmClicked(view)
        val passport = sendScreenCard() as PassportCard
        assertEquals(738, passport.reformattedImage.width)
        assertNotNull(passport.faceImage)
        // The activity keeps the passport's face; the facial test later scales this same bitmap to
        // make the live face.
        assertEquals(passport.faceImage, root.faceImage)
    }

    @Test
    fun healthCardFrontAndBackBecomeAMedicalCard() {
        root.healthCardClicked(view)
        root.onCardCroppingFinish(card(1500, 946, Color.rgb(220, 240, 220)), true, 1, metrics)
        root.confirmClicked(view)
        root.scanInsuranceBackSide(view)
        // The back camera is started for the back side of type 1 with width 1500, the same width
        // as the front crop here.
        val backCamera = started(CameraCardDetectManual::class.java)!!
        assertTrue(backCamera.getBooleanExtra("isBackSide", false))
        assertEquals(1, backCamera.getIntExtra("cardType", -1))
        assertEquals(1500, backCamera.getIntExtra("width", 0))

        root.onCardCroppingFinish(card(1500, 946, Color.WHITE), false, 1, metrics)
        root.retryClicked(view)
        // A back crop has already been delivered, yet retry starts the back camera again with the
        // same side and type.
        val retried = started(CameraCardDetectManual::class.java)!!
        assertTrue(retried.getBooleanExtra("isBackSide", false))
        assertEquals(1, retried.getIntExtra("cardType", -1))
        // Confirmed with no new crop after the retry: both reformatted images are 506 wide, so the
        // back from before the retry is still held.
        root.confirmClicked(view)
        val medical = sendScreenCard() as MedicalCard
        assertEquals(506, medical.reformattedImage.width)
        assertEquals(506, medical.reformattedImageTwo.width)
    }

    @Test
    fun lowMemoryCompressesTheHeldImagesOnceOnACriticalLevel() {
        root.healthCardClicked(view)
        root.onCardCroppingFinish(card(1500, 946, Color.rgb(220, 240, 220)), true, 1, metrics)
        root.confirmClicked(view)
        root.scanInsuranceBackSide(view)
        val back = card(1500, 946, Color.WHITE)
        root.onCardCroppingFinish(back, false, 1, metrics)

        // A low level is not enough: the back bitmap stays the very same object.
        root.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertSame(back, root.backImage)
        // At the critical level the low-memory dialog shows and the back image is replaced by a
        // new bitmap.
        root.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals(root.getString(R.string.low_memory_message), latestDialogMessage())
        val compressed = root.backImage
        assertNotSame(back, compressed)
        // A later, more severe level leaves the image as it is, so the images are compressed only
        // once.
        root.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertSame(compressed, root.backImage)
    }

    @Test
    fun facialMatchOfTheLiveFaceComesBeforeTheSendScreen() {
        // Turned on so the facial step follows the card result.
        Config.getInstance().frmEnabled = true
        root.idPassportClicked(view)
        root.onCardCroppingFinish(card(1478, 1040, Color.rgb(230, 210, 230)), true, 2, metrics)
        root.confirmClicked(view)
        waitFor("passport answer") { results.isNotEmpty() }
        // The first recorded result is the passport; idle then lets the switch to
        // FacialMessageFragment run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is FacialMessageFragment)

        root.showFacialInterface(view)
        assertNotNull(started(Camera2FacialRecognitionManual::class.java))
        // The controller is left with a 20-second facial time-out.
        assertEquals(20, NorrilinAndroidMobileSDKController.getInstance().facialRecognitionTimeoutInSeconds)

        // The live face: the card's face as the front camera sees it, larger.
        val cardFace = root.faceImage!!
        // The card face is scaled with filtering to twice its size; the match must still succeed
        // with a confidence of at least 90.
        root.onFacialRecognitionCompleted(Bitmap.createScaledBitmap(cardFace, cardFace.width * 2, cardFace.height * 2, true))
        assertTrue(sendScreenCard() is PassportCard)
        // results[0] is the passport and results[1] the facial answer, in arrival order.
        val facialData = results[1] as FacialData
        assertTrue(facialData.getFacialMatch())
        assertTrue(facialData.getFacialMatchConfidenceRating().toInt() >= 90)
    }

    @Test
    fun serverErrorAndGatewayTimeoutReachTheAppsDialogs() {
        // A live capture that gave no image: the service cannot read the live face.
        Config.getInstance().frmEnabled = true
        root.idPassportClicked(view)
        root.onCardCroppingFinish(card(1478, 1040, Color.rgb(230, 210, 230)), true, 2, metrics)
        root.confirmClicked(view)
        waitFor("passport answer") { results.isNotEmpty() }
        // With a null live image, the wait expects a dialog mentioning code=500 and then the root
        // screen again.
        root.onFacialRecognitionCompleted(null)
        waitFor("server error dialog") { latestDialogMessage().contains("code=500") }
        waitFor("root screen") { shown() is RootFragment }

        // The card request fails while a live face waits on it: that face is never sent.
        System.setProperty("stubserver.process.timeout.ms", "0")
        // With the process time-out at 0, the card request ends in a gateway time-out while the
        // live face below is waiting on it.
        root.idPassportClicked(view)
        root.onCardCroppingFinish(card(1478, 1040, Color.rgb(230, 210, 230)), true, 2, metrics)
        root.confirmClicked(view)
        root.onFacialRecognitionCompleted(card(400, 400, Color.WHITE))
        waitFor("gateway dialog") { latestDialogMessage() == root.getString(R.string.gateway_timeout_error_message) }
        System.clearProperty("stubserver.process.timeout.ms")
        // After the failure the flow can start again: the button reaches the validating dialog, so
        // nothing left by the failed request blocks it.
        root.idPassportClicked(view)
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Validating license.", latestDialogMessage())

        // Cleared so the final check sees only this health-card flow, which runs without the
        // facial step.
        results.clear()
        Config.getInstance().frmEnabled = false
        System.setProperty("stubserver.process.timeout.ms", "0")
        root.healthCardClicked(view)
        root.onCardCroppingFinish(card(1500, 946, Color.WHITE), true, 1, metrics)
        root.confirmClicked(view)
        // Skipping the back sends the front alone, and that request times out.
        root.skipInsuranceBackSide(view)
        waitFor("gateway dialog") { latestDialogMessage() == root.getString(R.string.gateway_timeout_error_message) }
        // The time-out reaches no WebServiceListener call, so no Card is recorded.
        assertTrue(results.isEmpty())
    }

    @Test
    fun connectTasksKeepTheDocumentInstance() {
        val cloud = System.getProperty("norrilin.connect.url")
        val front = card(1012, 638, Color.WHITE)
        val back = card(1012, 638, Color.LTGRAY)
        /** The Connect process of these images at this address: its answer and code. */
        fun process(front: Bitmap?, url: String): Pair<String?, Int> {
            var answer: Pair<String?, Int>? = null
            // Each call sends the shared back image, the AAMVA text, type 0, the credentials and
            // subscription sub-1; front may be null. The call then waits for the listener's
            // response and code.
            val task = HttpProcessImageConnectRequestTask(root, front, back, aamva, 0, "user", "secret", "sub-1")
            task.setCloudUrl(url)
            task.setListener { response, code -> answer = Pair(response, code) }
            task.excecute()
            waitFor("process at $url") { answer != null }
            return answer!!
        }
        val document = process(front, cloud).first!!
        assertTrue(document, document.contains("\"SubscriptionId\":\"sub-1\""))
        assertTrue(document, document.contains("\"Side\":1"))
        assertTrue(document, document.contains("\"NameLast\":\"SAMPLE\""))
        // The instance id from the first answer is reused by the uploads, deletes and fetch below.
        val instanceId = Regex("\"InstanceId\":\"([^\"]+)\"").find(document)!!.groupValues[1]

        // A back image alone is uploaded and read; an instance that can't be made is reported.
        assertTrue(process(null, cloud).first!!.contains("\"Side\":1"))
        // An address under which no instance can be made yields code 4, the failure code.
        assertEquals(4, process(front, "$cloud/missing").second)

        // Each upload names its own file: more than forty in one process still succeed.
        repeat(45) {
            var uploaded: Int? = null
            // it % 2 alternates the side argument between 0 and 1 across the 45 uploads to the one
            // instance; each must return 200.
            val upload = HttpUploadImageConnectRequestTask(root, front, it % 2, 0, instanceId, "user", "secret")
            upload.setCloudUrl(cloud)
            upload.setListener { _, code -> uploaded = code }
            upload.execute()
            waitFor("upload $it") { uploaded != null }
            assertEquals(200, uploaded)
        }

        var subscriptions: String? = null
        val subscription = HttpValidateConnectSubscriptionRequestTask(root)
        subscription.setCloudAddress(cloud)
        subscription.setUsername("user")
        subscription.setPassword("secret")
        subscription.setListener { response, _ -> subscriptions = response }
        subscription.execute()
        waitFor("subscriptions") { subscriptions != null }
        assertEquals("[{\"Id\":\"sub-1\"}]", subscriptions)

        // A second delete finds no instance and is reported as failed.
        for (expected in listOf(200, 4)) {
            var deleted: Int? = null
            // The same delete runs twice: it returns 200 the first time and 4 once the instance is
            // gone.
            val delete = HttpDeleteInstanceConnectRequest(root, "user", "secret", instanceId)
            delete.setCloudUrl(cloud)
            delete.setListener { _, code -> deleted = code }
            delete.execute()
            waitFor("delete") { deleted != null }
            assertEquals(expected, deleted)
        }

        var afterDelete: Int? = null
        val get = HttpGetImageDataConnectRequest(root, instanceId, "user", "secret")
        get.setCloudUrl(cloud)
        get.setListener { _, code -> afterDelete = code }
        get.execute()
        waitFor("document after delete") { afterDelete != null }
        // Fetching a deleted instance's data also reports 4.
        assertEquals(4, afterDelete)
    }
}
