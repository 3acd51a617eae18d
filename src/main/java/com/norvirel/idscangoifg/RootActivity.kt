/*
 * Runs the card-scanning flow: it registers itself with the SDK controller as the listener for
 * cropping, web-service, error and facial callbacks. It then captures front and back images
 * through the SDK camera screens, asks the user to confirm each capture, and sends the images for
 * processing. The fields side, cardType, cardRegion, the bitmaps and the captured results hold the
 * state of one scan, and resetState clears them when a new scan starts. With facial matching on,
 * processCard sets isProcessingCard, and a background thread in processFacialMatch waits for it to
 * clear before it sends the live face and the card face for matching. Results come back to
 * processImageServiceCompleted, which opens SendCardDataFragment; failures come back to
 * didFailWithError. The class also handles bottom navigation, a passcode check after returning
 * from background, bitmap compression under memory pressure, and a deep-link token that is only
 * stored after the terms are accepted.
 */
package com.norvirel.idscangoifg

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentCallbacks2
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController
import com.norrilin.mobilesdk.NorrilinErrorListener
import com.norrilin.mobilesdk.Card
import com.norrilin.mobilesdk.CardCroppingListener
import com.norrilin.mobilesdk.DriversLicenseCard
import com.norrilin.mobilesdk.FacialData
import com.norrilin.mobilesdk.FacialRecognitionListener
import com.norrilin.mobilesdk.LicenseDetails
import com.norrilin.mobilesdk.MedicalCard
import com.norrilin.mobilesdk.PassportCard
import com.norrilin.mobilesdk.ProcessImageRequestOptions
import com.norrilin.mobilesdk.WebServiceListener
import com.norvirel.idscangoifg.fragments.AboutFragment
import com.norvirel.idscangoifg.fragments.ConfirmFragment
import com.norvirel.idscangoifg.fragments.ContactFragment
import com.norvirel.idscangoifg.fragments.CroppingErrorFragment
import com.norvirel.idscangoifg.fragments.FacialErrorFragment
import com.norvirel.idscangoifg.fragments.FacialMessageFragment
import com.norvirel.idscangoifg.fragments.InsuranceCardBackScanMessageFragment
import com.norvirel.idscangoifg.fragments.ProcessingFragment
import com.norvirel.idscangoifg.fragments.RegionSelectionFragment
import com.norvirel.idscangoifg.fragments.RootFragment
import com.norvirel.idscangoifg.fragments.SavedCardFragment
import com.norvirel.idscangoifg.fragments.SendCardDataFragment
import com.norvirel.idscangoifg.fragments.SettingsFragment
import com.norvirel.idscangoifg.fragments.ShowBackSideMessageFragment
import com.norvirel.idscangoifg.interfaces.RegionSelectionListener
import com.norvirel.idscangoifg.uihelper.BottomNavigationViewHelper
import com.norvirel.idscangoifg.utils.Config
import com.norvirel.idscangoifg.utils.IDScanGoBackgroundStateListener
import com.norvirel.idscangoifg.utils.IDScanGoConstants
import com.norvirel.idscangoifg.utils.OnTermsAndConditionsAcceptedEvent
import com.norvirel.idscangoifg.utils.OnTermsAndConditionsDeniedEvent
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.branch.referral.Branch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import ro.andreidobrescu.activityresulteventbus.ActivityResultEventBus
import ro.andreidobrescu.activityresulteventbus.ActivityResultTypedEventListener

import java.io.ByteArrayOutputStream

/**
 * Because the activity implements the SDK listener interfaces itself, every SDK callback arrives
 * on this instance once onCreate hands it to the controller.
 */
class RootActivity : AppActivity(), ComponentCallbacks2, NorrilinErrorListener, CardCroppingListener, FacialRecognitionListener, WebServiceListener, RegionSelectionListener {

    /**
     * Dismissed by the failure, cropping and license callbacks whenever it is showing.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by validateLicenseKeyCompleted. While it is null or its accountStatus() is false, the
     * scan buttons only show a message and permission results are ignored.
     */
    private var licenseDetails: LicenseDetails? = null
    var config: Config? = null; private set
    private var croppingProgressIntent: Intent? = null
    var liveImage: Bitmap? = null; private set
    var faceImage: Bitmap? = null; private set
    /**
     * Holds the back capture, or the uncropped frame when the user gives up on a barcode in
     * onBarcodeTimeOut; it stays null when the back side is skipped.
     */
    var backImage: Bitmap? = null
    private var frontImage: Bitmap? = null
    private var barcodeString: String? = null
    private var capturedData: Card? = null
    private var capturedFacialData: FacialData? = null
    /**
     * It is 0 after resetState; idPassportClicked sets 4 and healthCardClicked sets 1. The
     * cropping callbacks replace it with the SDK's type unless it is 1, so a health-card scan
     * keeps its type throughout.
     */
    private var cardType: Int = 0
    /**
     * Set by regionSelected, or from the preselected region in scanBackSide; it is passed to the
     * camera screens and to the processing options.
     */
    private var cardRegion: Int = 0
    /**
     * Volatile because the thread started in processFacialMatch polls it while other code clears
     * it.
     */
    @Volatile private var isProcessingCard: Boolean = false
    /**
     * Is 0 while the front is being captured and 1 for the back; it decides which bitmap a
     * cropping result fills and which branch confirmClicked takes.
     */
    private var side: Int = 0
    /**
     * These fragments are single instances reused across transitions. regionSelectionFragment's
     * isForPreselection flag decides whether regionSelected saves a setting or continues a scan.
     */
    private val regionSelectionFragment = RegionSelectionFragment()
    private val showBackSideMessageFragment = ShowBackSideMessageFragment()
    val settingsFragment = SettingsFragment()
    private val insuranceCardBackScanMessageFragment = InsuranceCardBackScanMessageFragment()
    private var savedCardFragment: SavedCardFragment? = SavedCardFragment()

    private val facialMessageFragment = FacialMessageFragment()

    /**
     * Set by optimizeBitmaps and cleared by resetState, so compression happens at most once per
     * scan.
     */
    private var optimizedMemory = false

    // Bitmaps are compressed at most once per scan, and only on critical or complete trim levels
    override fun onTrimMemory(level: Int) {
        // Returning early keeps already-recompressed JPEG images from being degraded again by
        // later trim callbacks.
        if (optimizedMemory) {
            return
        }
        when (level) {
            // The other trim levels are matched only so they do nothing.
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> run {}

            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                optimizeBitmaps()
            }

            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                optimizeBitmaps()
            }
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> run {}
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> run {}
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> run {}
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> run {}
        }
    }

    /**
     * The flag is set first, the user is warned, and each card bitmap is re-encoded as 50-quality
     * JPEG and decoded back into its field. The previous bitmaps are left to the garbage
     * collector.
     */
    private fun optimizeBitmaps() {
        optimizedMemory = true
        Config.showDialog(this, getString(R.string.low_memory_message))
        // Only frontImage is tested because compress returns null for a null back or face image.
        if (frontImage != null) {
            frontImage = compress(frontImage!!, 50)
            backImage = compress(backImage, 50)
            faceImage = compress(faceImage, 50)
        }
        System.gc()
    }

    /**
     * Config receives this activity and loads preferences before initSDKController runs, and the
     * four listeners are attached to the new controller before the root fragment and navigation
     * appear.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root)
        config = Config.getInstance()
        config!!.setRootActivty(this)
        Config.loadPreferences()
        config!!.initSDKController()
        config!!.controller!!.setCardCroppingListener(this)
        config!!.controller.setWebServiceListener(this)
        config!!.controller!!.setNorrilinErrorListener(this)
        config!!.controller!!.setFacialListener(this)
        loadRootFragment()
        // Started by onCardCroppingStart each time the SDK begins cropping.
        croppingProgressIntent = Intent(this, CroppingProcessing::class.java)

        val navigation = findViewById<View>(R.id.bottom_navigation) as BottomNavigationView
        BottomNavigationViewHelper.disableShiftMode(navigation)
        navigation.setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener { item ->
            if (Config.currentFragment == item.itemId) {
                return@OnNavigationItemSelectedListener false
            }
            Config.currentFragment = item.itemId

            when (item.itemId) {

                R.id.action_root -> {
                    loadRootFragment()
                }

                R.id.action_contact -> {
                    transitToFragment(ContactFragment())
                }

                R.id.action_about -> {
                    transitToFragment(AboutFragment())
                }

                R.id.action_settings -> {
                    transitToFragment(settingsFragment)
                }
            }

            true
        })
        navigation.selectedItemId = R.id.action_root
    }

    override fun onResume() {
        super.onResume()
        // The passcode screen opens only when the app returns from background, a passcode is
        // enabled and set, and it has not been entered yet. The timer is stopped afterwards in
        // every case.
        if (IDScanGoBackgroundStateListener.getInstance().wasInBackground) {
            if (config!!.passcodeEnabled) {
                if (config!!.passcode != null) {
                    if (!config!!.passcodeEntered) {
                        startActivity(Intent(this, Passcode::class.java))
                    }
                }
            }
        }
        IDScanGoBackgroundStateListener.getInstance().stopActivityTransitionTimer()
    }

    override fun onPostResume() {
        super.onPostResume()
        ActivityResultEventBus.onActivityPostResumed(this)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with stopActivityTransitionTimer in onResume.
        IDScanGoBackgroundStateListener.getInstance().startActivityTransitionTimer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NorrilinAndroidMobileSDKController.cleanup()
    }

    override fun onDestroy() {
        super.onDestroy()
        NorrilinAndroidMobileSDKController.cleanup()
        ActivityResultEventBus.onActivityDestroyed(this)
    }

    /**
     * Nothing happens without a valid license. Request code 100 opens the manual camera for the
     * current cardType and cardRegion, and 200 enables location authentication, each only if the
     * first permission was granted; an empty result array does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (licenseDetails != null) {
            if (licenseDetails!!.accountStatus()) {
                if (requestCode == 100) {
                    if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        config!!.controller!!.showManualCameraInterface(this,cardType, cardRegion, false)
                    }
                } else if (requestCode == 200) {
                    if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        config!!.controller!!.enableLocationAuthentication(this)
                    }
                }
            }
        }
    }

    /**
     * Needs a front capture: the !! throws if frontImage is null.
     */
    public fun showProcessingView() {
        val processingFragment = ProcessingFragment()
        processingFragment.setImage(frontImage!!)
        transitToFragmentWithSateLoss(processingFragment)
    }

    /**
     * The flag is set before the request so that processFacialMatch waits for this card result,
     * and so that processImageServiceCompleted treats the reply as card data.
     */
    fun processCard() {
        isProcessingCard = true
        val processorOptions = ProcessImageRequestOptions.getInstance()
        processorOptions.autoDetectState = true
        processorOptions.stateID = -1
        processorOptions.reformatImage = true
        processorOptions.reformatImageColor = 0
        processorOptions.DPI = 150
        processorOptions.cropImage = false
        processorOptions.faceDetec = true
        processorOptions.signDetec = true
        processorOptions.iRegion = cardRegion
        processorOptions.norrilinCardType = cardType
        Log.d("Card Type", "" + cardType)
        // Front, back and barcode go in one request; backImage is null when the back was skipped,
        // and barcodeString is null unless the PDF417 camera returned one.
        config!!.controller!!.callProcessImageServices(this.frontImage, this.backImage, this.barcodeString, this, processorOptions)
    }

    /**
     * Polling every 100 ms on its own thread keeps the wait off the UI thread.
     */
    fun processFacialMatch() {
        val thread = Thread {
            // Wait until the card processing request has completed before matching faces
            while (isProcessingCard) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            // A failed card request leaves no card face to match against.
            if (capturedData == null) return@Thread
            // The live face goes in the front slot and the card's face in the back slot, with no
            // barcode. The reply reaches processImageServiceCompleted after isProcessingCard is
            // false, so it takes the FacialData branch.
            val processorOptions = ProcessImageRequestOptions.getInstance()
            processorOptions.norrilinCardType = 3
            config!!.controller!!.callProcessImageServices(liveImage, faceImage, null, this, processorOptions)
        }
        thread.start()
    }

    /**
     * Every new scan begins with resetState, which recycles the previous bitmaps. Then the network
     * and the license are checked; without a valid license only a message is shown.
     */
    fun idPassportClicked(v: View) {
        resetState()
        side = 0
        cardType = 4
        if (!Config.isNetworkAvailable(applicationContext)) {
            Config.showDialog(this, getString(R.string.no_internet_connection))
            return
        }
        if (licenseDetails != null) {
            if (licenseDetails!!.accountStatus()) {
                config!!.controller!!.showManualCameraInterface(this, cardType, cardRegion, false)
                return
            }
        }
        Config.showDialog(this, "Validating license.")
    }

    /**
     * Works like idPassportClicked, but with cardType 1, which the cropping callbacks never
     * overwrite.
     */
    fun healthCardClicked(v: View) {
        resetState()
        side = 0
        cardType = 1
        if (!Config.isNetworkAvailable(applicationContext)) {
            Config.showDialog(this, getString(R.string.no_internet_connection))
            return
        }
        if (licenseDetails != null) {
            if (licenseDetails!!.accountStatus()) {
                config!!.controller!!.showManualCameraInterface(this, cardType, cardRegion, false)
                return
            }
        }
        Config.showDialog(this, "Validating license.")
    }

    fun cropErrorRetryClicked(v: View) {
        retryClicked(v)
    }

    fun retryClicked(v: View) {
        // On the front side of any card other than a health card it reopens the camera with type
        // 4, as idPassportClicked does. For example, side 1 with cardType 1 reopens type 1 with
        // the back-side flag set to true.
        config!!.controller!!.showManualCameraInterface(this, if (side == 0 && cardType != 1) 4 else cardType, cardRegion, side == 1)
    }

    /**
     * Chooses the next step after a capture is accepted, from side and cardType. For a health card
     * (1), confirming the front sets side to 1 and shows the back-side message, and confirming the
     * back starts processing. For type 0, confirming the front leads to region selection or the
     * back-side message. Any other case, such as type 4 after a passport, resets side and
     * processes at once.
     */
    fun confirmClicked(v: View) {

        if (side == 0 && (cardType == 1 || cardType == 0)) {
            side = 1
            if (cardType == 0) {
                if (config!!.preselectedRegion == null) {
                    regionSelectionFragment.isForPreselection = false
                    this.transitToFragmentWithSateLoss(regionSelectionFragment)
                } else {
                    this.transitToFragmentWithSateLoss(showBackSideMessageFragment)
                }

            } else {
                this.transitToFragmentWithSateLoss(insuranceCardBackScanMessageFragment)
            }
        } else if (side == 1 && cardType == 1) {
            showProcessingView()
            processCard()
        } else {
            side = 0

            // With facial matching on, the facial message is shown while the card request runs;
            // the live face is matched later through showFacialInterface.
            if (config!!.frmEnabled) {
                transitToFragmentWithSateLoss(facialMessageFragment)
                processCard()
            } else {
                showProcessingView()
                processCard()
            }
        }
    }

    fun saveCard(v: View) {

    }

    fun deleteCard(v: View) {

    }

    /**
     * A preselected region overrides cardRegion. Regions 0 and 1 use the PDF417 barcode camera,
     * whose result arrives in onPDF417Finish; other regions capture a plain back image with the
     * manual camera.
     */
    fun scanBackSide(v: View) {
        if (cardType == 0) {
            if (config!!.preselectedRegion != null) {
                cardRegion = Config.getRegionNumFromName(config!!.preselectedRegion)
            }
            if (cardRegion == 0 || cardRegion == 1) {
                if (Config.isTablet(this)) {
                    // On tablets the barcode guide drawable is set before the barcode camera
                    // opens.
                    config!!.controller!!.setPdf417BarcodeImageDrawable(resources.getDrawable(R.drawable.barcode))
                }
                config!!.controller!!.showCameraInterfacePDF417(this, cardType, cardRegion)
            } else {
                config!!.controller!!.showManualCameraInterface(this, cardType, cardRegion, true)
            }
        } else {
            config!!.controller!!.showManualCameraInterface(this, cardType, cardRegion, true)
        }
    }

    /**
     * Processes with the front only; backImage is still null from resetState.
     */
    fun skipInsuranceBackSide(v: View) {
        showProcessingView()
        processCard()
    }

    fun facialErrorRetry(v: View) {
        showFacialInterface(v)
    }

    fun scanInsuranceBackSide(v: View) {
        config!!.controller!!.showManualCameraInterface(this, cardType, cardRegion, true)
    }

    fun setPasscode(v: View) {
        settingsFragment.setPasscode()
    }

    /**
     * Preselection mode makes regionSelected save the region instead of continuing a scan.
     */
    fun setRegion(v: View) {
        regionSelectionFragment.isForPreselection = true
        this.transitToFragmentWithSateLoss(regionSelectionFragment)
    }

    /**
     * Calls the inherited back behaviour, because this class's onBackPressed only moves the task
     * to the background.
     */
    fun onBackButtonpressed(v: View) {
        super.onBackPressed()
    }

    /**
     * Sets up the SDK's facial camera before opening it. It uses a 20-second timeout without the
     * SDK's own dialog, so a timeout reaches onFacialRecognitionTimedOut, and it sizes and places
     * the overlay text for the screen.
     */
    fun showFacialInterface(v: View) {
        config!!.controller!!.setFacialRecognitionTimeoutInSeconds(20)
        config!!.controller!!.setShowFacialTimeoutErrorDialog(false)
        val displayMetrics = DisplayMetrics()
        val windowmanager = this.windowManager
        windowmanager.defaultDisplay.getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels
        val screenWidth = displayMetrics.widthPixels
        val screenAvg = Math.min(screenWidth, screenHeight)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        val bold = Typeface.create(paint.typeface, Typeface.BOLD)
        paint.color = Color.WHITE
        if (Config.isTablet(this)) {
            val display = windowmanager.getDefaultDisplay()
            // Tablets whose display is at least 1000 px on both sides get the larger text sizes.
            if (display.getWidth() >= 1000 && display.getHeight() >= 1000) {
                paint.textSize = 50f
            } else {
                paint.textSize = 30f
            }
        } else {
            paint.textSize = 25f
        }
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = bold

        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        paint2.color = Color.RED
        if (Config.isTablet(this)) {
            val display = windowmanager.getDefaultDisplay()
            if (display.getWidth() >= 1000 && display.getHeight() >= 1000) {
                paint2.textSize = 40f
            } else {
                paint2.textSize = 20f
            }
        } else {
            paint2.textSize = 22f
        }
        paint2.textAlign = Paint.Align.LEFT
        paint2.typeface = Typeface.create(paint2.typeface, Typeface.BOLD)


        val bounds = Rect()
        paint.getTextBounds("Get closer until Red Rectangle appears and Blink", 0, "Get closer until Red Rectangle appears and Blink".length, bounds)

        // The instruction line sits 5% down the screen, moved 20 px up on tablets; for example, a
        // 1920 px screen gives 96, or 76 on a tablet.
        var statusCoordsHeight = (screenHeight * 0.05).toInt()
        if (Config.isTablet(this)) {
            statusCoordsHeight -= 20
        }

        // Centres the text horizontally; for example, a 1080 px wide screen with 600 px of text
        // gives x = 240.
        val instructionsCoordsXpos = (screenWidth - bounds.width()) / 2
        paint.getTextBounds("Analyzing...", 0, "Analyzing...".length, bounds)
        paint.textAlign = Paint.Align.LEFT
        val subInstructionsCoordsXpos = (screenWidth - bounds.width()) / 2

        config!!.controller!!.setInstructionText("Get closer until Red Rectangle appears and Blink", instructionsCoordsXpos, statusCoordsHeight, paint)
        // The sub-instruction is drawn below the instruction: 60 px lower on large tablets, 15 px
        // on other tablets and 30 px on phones.
        if (Config.isTablet(this)) {
            val display = windowmanager.getDefaultDisplay()
            if (display.getWidth() >= 1000 && display.getHeight() >= 1000) {
                statusCoordsHeight += 60
                config!!.controller!!.setSubInstructionText("Analyzing...", subInstructionsCoordsXpos, statusCoordsHeight, paint2)
            } else {
                statusCoordsHeight += 15
                config!!.controller!!.setSubInstructionText("Analyzing...", subInstructionsCoordsXpos, statusCoordsHeight, paint2)
            }
        } else {
            statusCoordsHeight += 30
            config!!.controller!!.setSubInstructionText("Analyzing...", subInstructionsCoordsXpos, statusCoordsHeight, paint2)
        }

        config!!.controller!!.showManualFacialCameraInterface(this)
    }

    /**
     * The gateway error code replaces the server text with a local message; any other response is
     * shown as received. The user is then returned to the root fragment.
     */
    override fun didFailWithError(errCode: Int, response: String) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing()) {
                Config.dismissDialog(progressDialog)
            }
        }

        var responseMessage = response
        if (errCode == IDScanGoConstants.GATEWAY_ERROR_CODE) {
            responseMessage = getString(R.string.gateway_timeout_error_message)
        }
        Config.showDialog(this, responseMessage)
        // Ends a facial match that waits on this card.
        isProcessingCard = false
        this.transitToFragment(RootFragment())
    }

    /**
     * Shows the CroppingProcessing activity while the SDK crops the image.
     */
    override fun onCardCroppingStart(activity: Activity) {
        startActivity(croppingProgressIntent)
    }

    override fun onCardImageCaptured() {

    }

    override fun onCancelCapture(image: Bitmap?, data: HashMap<String, Any>?, originalImage: Bitmap?) {

    }

    override fun onOriginalCapture(image: Bitmap?) {

    }

    /**
     * Stores the image according to side and opens ConfirmFragment with it and its metrics; a null
     * image opens CroppingErrorFragment instead.
     */
    override fun onCardCroppingFinish(image: Bitmap?, cardType: Int, cardData: HashMap<String, Any>?) {
        if (this.cardType != 1) {
            this.cardType = cardType
        }
        if (image != null) {
            if (side == 0) {
                this.frontImage = image
            } else if (side == 1) {
                this.backImage = image
            }

            val confirmFragment = ConfirmFragment()
            confirmFragment.setImage(image)
            confirmFragment.setImageMetrics(cardData)
            this.transitToFragmentWithSateLoss(confirmFragment)
        } else {
            this.transitToFragmentWithSateLoss(CroppingErrorFragment())
        }
    }

    /**
     * Follows the same routing as the other overload, but first dismisses and drops
     * progressDialog.
     */
    override fun onCardCroppingFinish(image: Bitmap?, isFace: Boolean, cardType: Int, cardData: HashMap<String, Any>?) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing()) {
                Config.dismissDialog(progressDialog)
                progressDialog = null
            }
        }

        if (this.cardType != 1) {
            this.cardType = cardType
        }
        if (image != null) {
            if (side == 0) {
                frontImage = image
            } else if (side == 1) {
                backImage = image
            }

            val confirmFragment = ConfirmFragment()
            confirmFragment.setImageMetrics(cardData)
            confirmFragment.setImage(image)
            this.transitToFragmentWithSateLoss(confirmFragment)
        } else {
            this.transitToFragmentWithSateLoss(CroppingErrorFragment())
        }


    }

    /**
     * For these regions the barcode text takes the place of a back image. Processing starts as in
     * the last branch of confirmClicked.
     */
    override fun onPDF417Finish(result: String?) {
        barcodeString = result

        if (config!!.frmEnabled) {
            transitToFragmentWithSateLoss(facialMessageFragment)
            processCard()
        } else {
            showProcessingView()
            processCard()
        }
    }

    /**
     * The dialog is built on the barcode camera's context so that it appears over that camera. YES
     * keeps the uncropped frame as backImage and finishes the barcode camera; RETRY resumes
     * scanning.
     */
    override fun onBarcodeTimeOut(originalImage: Bitmap?, imageDetails: HashMap<String, Any>?, barcodeImage: Bitmap?) {
        doAsync {
            uiThread {
                val context = config!!.controller.getBarcodeCameraContext()
                val alertDialog = AlertDialog.Builder(context).create()
                alertDialog.setTitle("idScan GO")
                alertDialog.setMessage("Unable to scan the barcode?")
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", { dialog: DialogInterface, which: Int ->
                    backImage = originalImage
                    config!!.controller.finishScanningBarcodeCamera()

                })
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "RETRY", { dialog: DialogInterface, which: Int ->
                    config!!.controller.resumeScanningBarcodeCamera()

                })
                alertDialog.show()
            }
        }
    }

    /**
     * Stores the live face, shows the processing view, and starts the match, which waits for the
     * card request to finish.
     */
    override fun onFacialRecognitionCompleted(face: Bitmap?) {
        liveImage = face
        showProcessingView()
        processFacialMatch()
    }

    /**
     * Both cancel and timeout show FacialErrorFragment, whose retry reopens the facial camera
     * through facialErrorRetry.
     */
    override fun onFacialRecognitionCanceled() {
        transitToFragmentWithSateLoss(FacialErrorFragment())
    }

    override fun onFacialRecognitionTimedOut(face: Bitmap?) {
        transitToFragmentWithSateLoss(FacialErrorFragment())
    }

    /**
     * Every bitmap is recycled, so anything still holding a previous scan's bitmap must not draw
     * it afterwards. Clearing isProcessingCard also lets a waiting processFacialMatch thread exit,
     * since capturedData is then null.
     */
    private fun resetState() {
        optimizedMemory = false

        if (frontImage != null) {
            frontImage!!.recycle()
            frontImage = null
        }

        if (backImage != null) {
            backImage!!.recycle()
            backImage = null
        }

        if (faceImage != null) {
            faceImage!!.recycle()
            faceImage = null
        }

        if (liveImage != null) {
            liveImage!!.recycle()
            liveImage = null
        }

        this.capturedData = null
        this.capturedFacialData = null
        this.barcodeString = null
        this.cardType = 0
        this.cardRegion = 0
        this.side = 0
        this.isProcessingCard = false
        System.gc()
    }

    /**
     * The flag separates the two kinds of reply: while it is set, data is the card; afterwards it
     * is the FacialData from processFacialMatch. Driver's licenses and passports supply the face
     * image used for the match; medical cards supply none.
     */
    override fun processImageServiceCompleted(data: Card) {
        Log.d("processImageServiceCompleted", "processImageServiceCompleted")
        if (isProcessingCard) {
            if (data is DriversLicenseCard) {
                this.capturedData = data
                faceImage = data.getFaceImage()
            } else if (data is PassportCard) {
                this.capturedData = data
                faceImage = data.getFaceImage()
            } else if (data is MedicalCard) {
                this.capturedData = data
            }
            // Cleared once the card and its face are in place: this releases the polling thread in
            // processFacialMatch, which then sends the live and card face images for matching.
            isProcessingCard = false

            // Without facial matching, or for a health card, the card goes straight to
            // SendCardDataFragment; otherwise it waits for the FacialData reply. The isRunning
            // check keeps a second fragment from opening.
            if (config!!.frmEnabled == false || cardType == 1) {
                if (!SendCardDataFragment.isRunning()) {
                    val sendCardDataFragment = SendCardDataFragment()
                    sendCardDataFragment.card = capturedData!!
                    this.transitToFragment(sendCardDataFragment)
                }
            }

        } else if (data is FacialData) {
            capturedFacialData = data

            // The stored card is handed to the fragment; capturedFacialData is only kept on this
            // activity.
            if (!SendCardDataFragment.isRunning()) {
                val sendCardDataFragment = SendCardDataFragment()
                sendCardDataFragment.card = capturedData!!
                this.transitToFragment(sendCardDataFragment)
            }
        }
    }

    /**
     * The license is stored both here, for the scan buttons, and on Config, and location
     * authentication is then enabled. onRequestPermissionsResult makes the same call for request
     * code 200.
     */
    override fun validateLicenseKeyCompleted(details: LicenseDetails) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing()) {
                Config.dismissDialog(progressDialog)
            }
        }

        licenseDetails = details
        config!!.licenseDetails = details
        config!!.controller.enableLocationAuthentication(this)
    }

    /**
     * In preselection mode, picking the region that is already saved clears it, compared without
     * regard to case; picking any other region saves it, and both return to settings. During a
     * scan it continues to the back-side message with cardRegion already set.
     */
    override fun regionSelected(regionName: String) {
        cardRegion = Config.getRegionNumFromName(regionName)

        // The reused fragment is removed first so that it can be added again later.
        fragmentManager.beginTransaction().remove(regionSelectionFragment).commitAllowingStateLoss()
        if (regionSelectionFragment.isForPreselection) {
            if (config!!.preselectedRegion != null) {
                if (regionName.equals(config!!.preselectedRegion, ignoreCase = true)) {
                    config!!.preselectedRegion = null
                    Config.saveSettings()
                    this.transitToFragmentWithSateLoss(settingsFragment)
                    return
                }
            }

            config!!.preselectedRegion = regionName
            Config.saveSettings()
            this.transitToFragmentWithSateLoss(settingsFragment)
        } else {
            transitToFragmentWithSateLoss(showBackSideMessageFragment)
        }
    }

    /**
     * Round-trips the bitmap through JPEG at the given quality (0 to 100), so any transparency is
     * lost; a null input returns null.
     */
    private fun compress(bitmap: Bitmap?, quality: Int): Bitmap? {
        if (bitmap != null) {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            val byteArray = stream.toByteArray()
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } else {
            return null
        }
    }

    override fun onStart() {
        super.onStart()

        val branch = Branch.getInstance()

        // A deep link carrying a token asks the user to accept the terms before the token is used
        branch.initSession(Branch.BranchReferralInitListener { branchUniversalObject, error ->
            if (error == null && branchUniversalObject!!.has("token")) {
                val token = branchUniversalObject["token"].toString()
                if (!TextUtils.isEmpty(token)) {
                    TermsAndConditionsActivity.start(this@RootActivity, true)

                    // The accept and deny listeners are registered on this activity after the
                    // terms screen starts, and ActivityResultEventBus delivers whichever result
                    // comes back.
                    ActivityResultEventBus.registerActivityEventListener(this@RootActivity,
                            ActivityResultTypedEventListener(OnTermsAndConditionsAcceptedEvent::class.java) {
                                Config.apiToken = token
                                transitToFragment(RootFragment())
                            })

                    ActivityResultEventBus.registerActivityEventListener(this@RootActivity,
                            ActivityResultTypedEventListener(OnTermsAndConditionsDeniedEvent::class.java) {
                                Config.apiToken = null
                                transitToFragment(RootFragment())
                                startActivity(Intent(this@RootActivity, DeniedTermsAndConditionsActivity::class.java))
                            })
                }
            }
        }, this.intent.data, this)
    }


    /**
     * Replaces the stored intent so that the next onStart passes the new link data to Branch.
     */
    override fun onNewIntent(intent: Intent?) {
        this.intent = intent
    }

    /**
     * Back sends the task to the background instead of finishing, which keeps the current scan
     * state. onPause then starts the transition timer used by the passcode check.
     */
    public override fun onBackPressed() {
        moveTaskToBack(false)
    }
}
