/*
 * Activity that shows a spinning indicator while the SDK controller crops a card. In onCreate it
 * registers itself as the controller's cropping listener. Each result callback first points the
 * listener back at Config.rootActivity, then forwards its arguments unchanged to the same method
 * there, and then finishes. After that point, any later SDK callbacks reach the root activity
 * directly. Start, original-capture and image-captured events are ignored here, and back presses
 * are swallowed, so the screen closes only through a result callback.
 */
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

class CroppingProcessing : AppActivity(), CardCroppingListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cropping_processing)

        // This must run before cropping starts, or results go straight to the previous listener
        // and this screen never finishes.
        Config.getInstance()!!.controller.cardCroppingListener = this
    }

    override fun onResume(){
        super.onResume()

        // This hides the root activity's bottom navigation, not a view of this layout.
        Config.rootActivity.hideBottomNav()

        // The spin restarts on every resume, not only the first.
        val animSpin: Animation =  AnimationUtils.loadAnimation(this, R.animator.rotate);
        val refreshImageView:ImageView = findViewById(R.id.refreshingImageView) as ImageView
        refreshImageView.startAnimation(animSpin);
    }

    override fun onCancelCapture(bitmap: Bitmap?, imageMetrics: HashMap<String, Any>?, originalImage: Bitmap?) {
        // The listener is restored before forwarding so the root activity receives anything it
        // triggers in response.
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCancelCapture(
            bitmap,
            imageMetrics,
            originalImage
        )
        finish()
    }

    override fun onCardCroppingStart(activity: Activity?) {
    }

    override fun onOriginalCapture(originalImage: Bitmap?) {
    }

    override fun onBarcodeTimeOut(croppedBarcodeSide: Bitmap?, imageMetrics: HashMap<String, Any>?, rawFrame: Bitmap?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onBarcodeTimeOut(croppedBarcodeSide, imageMetrics, rawFrame)
        finish()
    }

    override fun onCardCroppingFinish(bitmap: Bitmap?, cardType: Int, dataMap: HashMap<String, Any>?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCardCroppingFinish(bitmap, cardType, dataMap)
        finish()
    }

    override fun onPDF417Finish(result: String?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onPDF417Finish(result)
        finish()
    }

    /**
     * This overload also carries frontSuccess and is forwarded in the same order as the other
     * result callbacks.
     */
    override fun onCardCroppingFinish(croppedImage: Bitmap?, frontSuccess: Boolean, cardType: Int, map: HashMap<String, Any>?) {
        Config.getInstance()!!.controller.setCardCroppingListener(Config.rootActivity)
        Config.rootActivity.onCardCroppingFinish(croppedImage, frontSuccess, cardType, map)
        finish()
    }

    override fun onCardImageCaptured() {
    }

    override fun onBackPressed() {
        // Back is ignored while cropping is in progress
    }
}
