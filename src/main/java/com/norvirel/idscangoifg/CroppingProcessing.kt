package com.norvirel.idscangoifg

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.norrilin.mobilesdk.CardCroppingListener
import com.norvirel.idscangoifg.utils.Config
import java.util.HashMap

/**
 * Shows a spinner while cropping runs, then hands each result back to the root activity and
 * closes.
 */
class CroppingProcessing : AppActivity(), CardCroppingListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cropping_processing)

        // Takes over SDK cropping callbacks for as long as this screen is open.
        Config.getInstance()!!.controller.cardCroppingListener = this
    }

    override fun onResume(){
        super.onResume()

        // Assumes rootActivity is set and still alive; this screen reaches into it to hide its
        // navigation.
        Config.rootActivity.hideBottomNav()

        val animSpin: Animation =  AnimationUtils.loadAnimation(this, R.animator.rotate);
        val refreshImageView:ImageView = findViewById(R.id.refreshingImageView) as ImageView
        refreshImageView.startAnimation(animSpin);
    }

    override fun onCancelCapture(bitmap: Bitmap?, p1: HashMap<String, Any>?, p2: Bitmap?) {
        // The listener is handed back before forwarding so later SDK callbacks reach the root
        // activity once this screen finishes.
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCancelCapture(
            bitmap,
            p1,
            p2
        )
        // Finishing after forwarding returns the user to the root activity.
        finish()
    }

    override fun onCardCroppingStart(p0: Activity?) {
    }

    override fun onOriginalCapture(p0: Bitmap?) {
    }

    /**
     * A barcode timeout ends cropping the same way a cancel does.
     */
    override fun onBarcodeTimeOut(p0: Bitmap?, p1: HashMap<String, Any>?, p2: Bitmap?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onBarcodeTimeOut(p0, p1, p2)
        finish()
    }

    override fun onCardCroppingFinish(bitmap: Bitmap?, status: Int, dataMap: HashMap<String, Any>?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCardCroppingFinish(bitmap, status, dataMap)
        finish()
    }

    override fun onPDF417Finish(p0: String?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onPDF417Finish(p0)
        finish()
    }

    /**
     * Two-sided overload; the frontSuccess flag passes through unchanged.
     */
    override fun onCardCroppingFinish(croppedImage: Bitmap?, frontSuccess: Boolean, status: Int, map: HashMap<String, Any>?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCardCroppingFinish(croppedImage, frontSuccess, status, map)
        finish()
    }

    override fun onCardImageCaptured() {
    }

    override fun onBackPressed() {
        // Back is ignored while cropping is in progress
    }
}
