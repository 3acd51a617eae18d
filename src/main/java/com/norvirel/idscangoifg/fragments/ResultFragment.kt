/*
 * Shows the result of one scanned card (medical card, driver's license or passport) as a list of
 * titled values plus face and signature images, and fills a DatabaseCardItem with the same values
 * and bitmaps. The caller sets capturedData, capturedFacialData and cardType before the fragment
 * resumes. onResume runs loadIntoDisplayData first, which creates both dbCardItem and displayData.
 * It then runs showFaceImage and showSignImage, which write into dbCardItem with !! and so depend
 * on that order. Finally it binds displayData to the result list through ResultListViewAdapter.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import com.norrilin.mobilesdk.Card
import com.norrilin.mobilesdk.DriversLicenseCard
import com.norrilin.mobilesdk.FacialData
import com.norrilin.mobilesdk.MedicalCard
import com.norrilin.mobilesdk.PassportCard
import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.database.DatabaseCardItem
import com.norvirel.idscangoifg.utils.Config
import com.norvirel.idscangoifg.utils.DataItem
import com.norvirel.idscangoifg.utils.ResultListViewAdapter

class ResultFragment : Fragment() {
    /**
     * Shared Config instance, read only for authEnabled, which decides whether the location-match
     * row is built.
     */
    private val config = Config.getInstance()
    /**
     * Replaced with a new item on every loadIntoDisplayData call that has data; the two image
     * methods add face, sign, front or back bitmaps to whichever item is current.
     */
    private var dbCardItem: DatabaseCardItem? = null
    /**
     * When set, driver's license and passport results gain liveliness and facial-score rows;
     * medical cards ignore it.
     */
    var capturedFacialData: FacialData? = null
    private var signImage: Bitmap? = null
    private var faceImage: Bitmap? = null
    private var backImage: Bitmap? = null
    private var frontImage: Bitmap? = null
    private var signIV: ImageView? = null
    private var faceIV: ImageView? = null
    /**
     * Cast by the branches to MedicalCard, DriversLicenseCard or PassportCard according to
     * cardType, so the two must agree or the cast throws ClassCastException.
     */
    var capturedData: Card? = null
    private var showSaveButton = true
    /**
     * Branches use 0 for driver's license, 1 for medical card and 2 for passport.
     * loadIntoDisplayData treats any value other than 0 and 2 as medical, while the image methods
     * treat any value other than 0 and 1 as passport.
     */
    var cardType: Int = 0
    /**
     * Null until loadIntoDisplayData runs with data; addItem dereferences it with !!, so rows can
     * only be added after that method creates it.
     */
    private var displayData : MutableList<DataItem>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflates the layout; the images and list are looked up later in onResume, once this
        // view is attached.
        return inflater.inflate(R.layout.result_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        val width = Config.screenHeight
        val height: Int
        if (Config.isTablet(activity)) {
            height = width
        } else {
            height = Config.screenHeight
        }

        // Seralizing data for display
        loadIntoDisplayData()

        // Seralizing the face and signature images for display
        showFaceImage()
        showSignImage()

        // The list is found through Config.rootActivity rather than this fragment's view, so it
        // must be in the layout the root activity currently shows.
        Config.rootActivity.hideBottomNav()
        val listview = Config.rootActivity.findViewById<ListView>(R.id.resultListView)
        // If capturedData is null, displayData was never built here, so the adapter receives null,
        // or the list from an earlier resume if there was one.
        listview.adapter = ResultListViewAdapter(Config.rootActivity, displayData)
        listview.dividerHeight = 1

    }

    /**
     * Displays the face image in the face image container
     */
    private fun showFaceImage() {
        // Without a card nothing is set, and dbCardItem may still be null, so returning here
        // avoids the !! below.
        if (capturedData == null)
            return

        // If the document is DL or Passport face image is obtained differently
        when {
            // On a medical card the face slot shows the first reformatted image, and it is saved
            // as FRONT_IMAGE rather than FACE_IMAGE.
            cardType == 1 -> {
                faceImage = (capturedData as MedicalCard).getReformattedImage()
                frontImage = faceImage
                dbCardItem!!.FRONT_IMAGE = faceImage
            }
            cardType == 0 -> {
                // A license has a separate face crop to show, while a tap opens the full
                // reformatted card image kept in frontImage.
                faceImage = (capturedData as DriversLicenseCard).faceImage
                frontImage = (this.capturedData as DriversLicenseCard).getReformatImage()
                dbCardItem!!.FACE_IMAGE = faceImage

            }
            else -> {
                faceImage = (capturedData as PassportCard).faceImage
                frontImage = (this.capturedData as PassportCard).getReformattedImage()
                dbCardItem!!.FACE_IMAGE = faceImage
            }
        }

        // With no face image, the face view keeps its layout default and gets no tap handler;
        // showSignImage's fallback also depends on faceIV being set here.
        if (faceImage != null) {
            faceIV = activity.findViewById(R.id.resultFaceImage)
            faceIV!!.setImageBitmap(faceImage)
            faceIV!!.isClickable = true;
            // The listener returns true for every event, so it consumes all touches on the image,
            // not just taps.
            faceIV!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // One tap is a press and a release: only the release opens the image.
                    if (event.action != MotionEvent.ACTION_UP) return true
                    val fragment = ShowImageFragment()
                    // frontImage is read when the tap happens, not when the listener is created,
                    // so it must still be non-null then.
                    fragment.setImage(frontImage!!)
                    Config.rootActivity.transitToFragment(fragment)
                    return true
                }
            })

        }

    }

    /**
     * Displays signature image in the signature image container
     */
    private fun showSignImage() {
        // Same guard as showFaceImage: no card means no images and no writes into dbCardItem.
        if (capturedData == null)
            return

        if (cardType == 1) {
            // For a medical card the signature slot shows the second reformatted image (the other
            // side) and saves it as BACK_IMAGE.
            signImage = (capturedData as MedicalCard).getReformattedImageTwo()
            backImage = signImage
            dbCardItem!!.BACK_IMAGE = signImage
        } else if (cardType == 0) {
            signImage = (capturedData as DriversLicenseCard).getSignImage()
            // For licenses and passports, tapping the signature opens the same reformatted image
            // that tapping the face opens.
            backImage = (this.capturedData as DriversLicenseCard).getReformatImage()
            dbCardItem!!.SIGN_IMAGE = signImage
        } else{
            signImage = (capturedData as PassportCard).getSignImage()
            backImage = (this.capturedData as PassportCard).getReformattedImage()
            dbCardItem!!.SIGN_IMAGE = signImage
        }

        if (signImage != null) {
            signIV = activity.findViewById(R.id.resultSignImage)
            signIV!!.setImageBitmap(signImage)
            signIV!!.isClickable = true
            signIV!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // One tap is a press and a release: only the release opens the image.
                    if (event.action != MotionEvent.ACTION_UP) return true
                    val fragment = ShowImageFragment()
                    fragment.setImage(backImage!!)
                    Config.rootActivity.transitToFragment(fragment)
                    return true
                }
            })

        }else if (faceImage != null) {
            signIV = activity.findViewById(R.id.resultSignImage)
            signIV!!.setImageBitmap(faceImage)
            signIV!!.visibility = View.INVISIBLE
            faceIV!!.setScaleType(ImageView.ScaleType.FIT_START)

        }
    }

    /**
     * Seralizes data into an arraylist for display
     */
    private fun loadIntoDisplayData() {
        // Leaves dbCardItem and displayData untouched when there is no card, so onResume then
        // shows whatever they already held.
        if (capturedData == null) {
            return
        }
        // Fresh objects on each call keep a second onResume from appending duplicate rows to the
        // old list.
        dbCardItem = DatabaseCardItem()
        displayData = mutableListOf()
        when {
            cardType != 0 && cardType != 2 -> {
                // Medical card
                val tempData = capturedData as MedicalCard? ?: return
                // Stored as the literal "1" regardless of the actual cardType value that routed
                // here.
                dbCardItem!!.CARD_TYPE = 1.toString()
                // The name joins first, middle and last with single spaces. A null part would
                // appear as the text "null", because string templates render null that way.
                addItem("NAME", "${tempData.getFirstName()} ${tempData.getMiddlename()} ${tempData.getLastName()}")
                dbCardItem!!.NAME = "${tempData.getFirstName()} ${tempData.getMiddlename()} ${tempData.getLastName()}"
                // addItem drops null or blank values from the display, but every dbCardItem field
                // below is assigned whatever the getter returned.
                addItem("MEMBER ID", tempData.getMemberId())
                dbCardItem!!.MEMBER_ID = tempData.getMemberId()
                addItem("GROUP NUMBER", tempData.getGroupNumber())
                dbCardItem!!.GROUP_NUMBER = tempData.getGroupNumber()
                addItem("PLAN PROVIDER", tempData.getPlanProvider())
                dbCardItem!!.PLAN_PROVIDER = tempData.getPlanProvider()
                addItem("PLAN TYPE", tempData.getPlanType())
                dbCardItem!!.PLAN_TYPE = tempData.getPlanType()
                addItem("COPAY OV", tempData.getCopayOv())
                dbCardItem!!.COPAY_OV = tempData.getCopayOv()
                addItem("COPAY SP", tempData.getCopaySp())
                dbCardItem!!.COPAY_SP = tempData.getCopaySp()
                addItem("FULL ADDRESS", tempData.getFullAddress())
                dbCardItem!!.FULL_ADDRESS = tempData.getFullAddress()
                addItem("WEB ADDRESS", tempData.getWebAddress())
                dbCardItem!!.WEB_ADDRESS = tempData.getWebAddress()
                addItem("PHONE NUMBER", tempData.getPhoneNumber())
                dbCardItem!!.PHONE_NUMBER = tempData.getPhoneNumber()
                addItem("EMPLOYER", tempData.getEmployer())
                dbCardItem!!.EMPLOYER = tempData.getEmployer()
                addItem("ISSUER NUMBER", tempData.getIssuerNumber())
                dbCardItem!!.ISSUER_NUMBER = tempData.getIssuerNumber()
                addItem("RXBIN", tempData.getRxBin())
                dbCardItem!!.RXBIN = tempData.getRxBin()

            }
            cardType == 0 -> {
                // Driving license
                val tempData = this.capturedData as DriversLicenseCard? ?: return
                dbCardItem!!.CARD_TYPE = cardType.toString()
                // Front and back images are saved here; the face and signature crops are added
                // later by showFaceImage and showSignImage.
                dbCardItem!!.FRONT_IMAGE = tempData.getReformatImage()
                dbCardItem!!.BACK_IMAGE = tempData.getReformatImageTwo()
                addItem("NAME", "${tempData.getNameFirst()} ${tempData.getNameMiddle()} ${tempData.getNameLast()}")
                dbCardItem!!.NAME = "${tempData.getNameFirst()} ${tempData.getNameMiddle()} ${tempData.getNameLast()}"
                val authenticationResult = tempData.getAuthenticationResult();
                dbCardItem!!.AUTH_RESULT = authenticationResult
                // Only these four results are recognised, case-insensitively. Any other value is
                // still stored in AUTH_RESULT but adds no authentication row.
                if (authenticationResult != null &&
                        (authenticationResult.equals("Attention", ignoreCase = true) ||
                                authenticationResult.equals("Failed", ignoreCase = true) ||
                                authenticationResult.equals("Passed", ignoreCase = true)||
                                authenticationResult.equals("Unknown", ignoreCase = true))) {
                    // Passed and Failed become a Boolean row titled DOCUMENT AUTHENTICATION.
                    // Attention and Unknown show the raw text under DOC VERIFICATION instead.
                    if (authenticationResult.equals("Passed", ignoreCase = true)) {
                        addItem("DOCUMENT AUTHENTICATION", true)
                    } else if (authenticationResult.equals("Failed", ignoreCase = true)) {
                        addItem("DOCUMENT AUTHENTICATION", false)
                    }else {
                        addItem("DOC VERIFICATION", authenticationResult)
                    }
                    // Only an Attention result lists its reasons. For example, summaries A, B and
                    // C join into "A , B , C", both shown and saved as DOC_SUMMARY.
                    if (authenticationResult.equals("Attention", ignoreCase = true)) {
                        val authenticationResultSummaryList = tempData.getAuthenticationResultSummaryList()
                        if (authenticationResultSummaryList != null && authenticationResultSummaryList.size > 0) {
                            val errorSize = authenticationResultSummaryList.size
                            var failedMessage = ""
                            for (i in 0 until errorSize) {
                                if (i == 0)
                                    failedMessage = authenticationResultSummaryList[i].toString()
                                else
                                    failedMessage += " , " + authenticationResultSummaryList[i].toString()
                            }
                            addItem("DOC SUMMARY", failedMessage)
                            dbCardItem!!.DOC_SUMMARY = failedMessage
                        }
                    }
                }

                if (capturedFacialData != null) {
                    // The liveliness value is asserted non-null for the row, while the saved field
                    // uses toString.
                    addItem("FACIAL LIVELINESS", capturedFacialData!!.faceLivelinessDetection!!)
                    dbCardItem!!.FACIAL_LIVELINESS = capturedFacialData!!.faceLivelinessDetection.toString()
                    // A score of 0 is still shown, because addItem drops only null or blank text,
                    // and "0" is not blank.
                    addItem("FACIAL SCORE", capturedFacialData!!.facialMatchConfidenceRating)
                    dbCardItem!!.FACIAL_SCORE = capturedFacialData!!.facialMatchConfidenceRating.toString()
                }

                if (config.authEnabled) {
                    // A result of 1 gives a true row and 0 a false row; any other value adds no
                    // row and leaves LOCATION_MATCH unset.
                    if(tempData.idLocationCountryTestResult == 1) {
                        addItem("LOCATION MATCH", true)
                        dbCardItem!!.LOCATION_MATCH = true.toString()
                    }else if(tempData.idLocationCountryTestResult == 0) {
                         addItem("LOCATION MATCH", false)
                        dbCardItem!!.LOCATION_MATCH = false.toString()
                    }
                }

                addItem("LICENSE NO.", tempData.getLicense())
                dbCardItem!!.LICENSE_NUMBER = tempData.getLicense()
                // When true, the address row joins street, city, state and zip and is saved as
                // FULL_ADDRESS. Otherwise only the street is shown and nothing is saved.
                if (showSaveButton) {
                    addItem("ADDRESS", "${tempData.getAddress()} ${tempData.getCity()} ${tempData.getState()} ${tempData.getZip()}")
                    dbCardItem!!.FULL_ADDRESS = "${tempData.getAddress()} ${tempData.getCity()} ${tempData.getState()} ${tempData.getZip()}"
                } else {
                    addItem("ADDRESS", tempData.getAddress())
                }
                // Licenses use the short country form; passports use the long form below.
                addItem("COUNTRY", tempData.getCountryShort())
                dbCardItem!!.COUNTRY = tempData.getCountryShort()
                addItem("DATE OF BIRTH", tempData.getDateOfBirth4())
                dbCardItem!!.DATE_OF_BIRTH = tempData.getDateOfBirth4()
                // Rows appear in addItem call order, so licenses list expiration before issue date
                // while passports list issue first.
                addItem("EXPIRATION DATE", tempData.getExpirationDate4())
                dbCardItem!!.EXPIRATION_DATE = tempData.getExpirationDate4()
                addItem("ISSUE DATE", tempData.getIssueDate4())
                dbCardItem!!.ISSUE_DATE = tempData.getIssueDate4()
            }
            cardType == 2 -> {
                // Passport
                val tempData = this.capturedData as PassportCard? ?: return
                dbCardItem!!.CARD_TYPE = cardType.toString()
                // Only the front image is saved here; passports have no back image, and the face
                // and sign crops come from the image methods.
                dbCardItem!!.FRONT_IMAGE = tempData.getReformattedImage()
                addItem("NAME", "${tempData.getNameFirst()} ${tempData.getNameMiddle()} ${tempData.getNameLast()}")
                dbCardItem!!.NAME = "${tempData.getNameFirst()} ${tempData.getNameMiddle()} ${tempData.getNameLast()}"
                val authenticationResult = tempData.getAuthenticationResult();
                dbCardItem!!.AUTH_RESULT = authenticationResult
                if (authenticationResult != null &&
                        (authenticationResult.equals("Attention", ignoreCase = true) ||
                                authenticationResult.equals("Failed", ignoreCase = true) ||
                                authenticationResult.equals("Passed", ignoreCase = true)||
                                authenticationResult.equals("Unknown", ignoreCase = true))) {
                    if (authenticationResult.equals("Passed", ignoreCase = true)) {
                        addItem("DOCUMENT AUTHENTICATION", true)
                    } else if (authenticationResult.equals("Failed", ignoreCase = true)) {
                        addItem("DOCUMENT AUTHENTICATION", false)
                    }else {
                        addItem("DOC VERIFICATION", authenticationResult)
                    }
                    if (authenticationResult.equals("Attention", ignoreCase = true)) {
                        val authenticationResultSummaryList =tempData.getAuthenticationResultSummaryList()
                        if (authenticationResultSummaryList != null && authenticationResultSummaryList.size > 0) {
                            val errorSize = authenticationResultSummaryList.size
                            var failedMessage = ""
                            for (i in 0 until errorSize) {
                                if (i == 0)
                                    failedMessage = authenticationResultSummaryList[i].toString()
                                else
                                    failedMessage += " , " + authenticationResultSummaryList[i].toString()
                            }
                            addItem("DOC SUMMARY", failedMessage)
                            dbCardItem!!.DOC_SUMMARY = failedMessage
                        }
                    }
                }
                if (capturedFacialData != null) {
                    addItem("FACIAL LIVELINESS", capturedFacialData!!.faceLivelinessDetection!!)
                    dbCardItem!!.FACIAL_LIVELINESS = capturedFacialData!!.faceLivelinessDetection.toString()
                    addItem("FACIAL SCORE", capturedFacialData!!.facialMatchConfidenceRating)
                    dbCardItem!!.FACIAL_SCORE = capturedFacialData!!.facialMatchConfidenceRating.toString()
                }

                if (config.authEnabled) {
                    if(tempData.idLocationCountryTestResult == 1) {
                        addItem("LOCATION MATCH", true)
                        dbCardItem!!.LOCATION_MATCH = true.toString()
                    }else if(tempData.idLocationCountryTestResult == 0) {
                        addItem("LOCATION MATCH", false)
                        dbCardItem!!.LOCATION_MATCH = false.toString()
                    }
                }

                // The passport number is shown under the LICENSE NO. title but saved in
                // PASSPORT_NO.
                addItem("LICENSE NO.", tempData.getPassportNumber())
                dbCardItem!!.PASSPORT_NO = tempData.getPassportNumber()
                addItem("SEX", tempData.getSex())
                dbCardItem!!.SEX = tempData.getSex()
                addItem("COUNTRY", tempData.getCountryLong())
                dbCardItem!!.COUNTRY = tempData.getCountryLong()
                addItem("DATE OF BIRTH", tempData.getDateOfBirth4())
                dbCardItem!!.DATE_OF_BIRTH = tempData.getDateOfBirth4()
                addItem("ISSUE DATE", tempData.getIssueDate4())
                dbCardItem!!.ISSUE_DATE = tempData.getIssueDate4()
                addItem("EXPIRATION DATE", tempData.getExpirationDate4())
                dbCardItem!!.EXPIRATION_DATE = tempData.getExpirationDate4()
            }
        }
    }

    /**
     * Adds an item to the arraylist
     */
    private fun addItem(title: String, value: Any?) {
        // The value is turned into text and trimmed of spaces and control characters. For example,
        // "  " trims to "" and is skipped, while Boolean false becomes "false" and is kept.
        if (value != null && "${value}".trim { it <= ' ' } != "") {
            // The original value is stored, not its text, so the adapter receives Booleans and
            // Strings as their own types.
            displayData!!.add(DataItem(title, value))
        }
    }

    /**
     * Only defers to the superclass; the image-view and bitmap fields are not cleared here and
     * keep pointing at the old objects until a later resume reassigns them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
