/*
 * Shows a captured image and, from quality metrics supplied by the caller, a warning about blur or
 * glare. Callers must pass the bitmap and metrics through setImage and setImageMetrics before the
 * fragment resumes, because onResume reads them. The views are looked up through the activity.
 * Each metric is read with toString().toBoolean(), so only text equal to "true", ignoring case,
 * counts as true. If both blur and glare apply, the glare message is written second and replaces
 * the blur text. Either warning relabels the confirm button.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ConfirmFragment : Fragment() {

    /**
     * Both values stay null until their setters are called; a null image leaves the image view as
     * it is.
     */
    private var image: Bitmap? = null
    private var imageMetrics: HashMap<String, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.confirm_fragment, container, false)
    }

    override fun getView(): View? {
        return super.getView()
    }

    override fun onResume() {
        super.onResume()

        Config.rootActivity.hideBottomNav()

        // These lookups go through the activity's layout, not this fragment's own view.
        val imageView = activity.findViewById<View>(R.id.confirmationImageView) as ImageView
        val textView = activity.findViewById<View>(R.id.confirmationLabel) as TextView

        if (image != null) {
            imageView?.setImageBitmap(image)
        }

        val buttonView = Config.rootActivity.findViewById<View>(R.id.confirmButton) as Button

        if (textView != null && imageMetrics != null) {   // Show the warning in case of blurry or having glare
            // With IS_SHARP absent, no blur warning is shown. Any value other than "true" turns
            // the warning on, because toBoolean returns false for it; for example, "no" shows the
            // warning.
            if (imageMetrics?.containsKey("IS_SHARP") == true && imageMetrics?.getValue("IS_SHARP").toString().toBoolean() == false) {    // Image is not sharp

                val spannable = SpannableStringBuilder()

                // The first span is drawn in the text_blue resource colour and the second in red,
                // so only the problem word stands out.
                var span1 = SpannableString("IMAGE APPEARS ")
                span1.setSpan(ForegroundColorSpan(
                    ContextCompat.getColor(context!!, R.color.text_blue)), 0, span1.length, 0)
                spannable.append(span1)

                var span2 = SpannableString("BLURRY")
                span2.setSpan(ForegroundColorSpan(Color.RED), 0, span2.length, 0)
                spannable.append(span2)

                textView.setText(spannable, TextView.BufferType.SPANNABLE)

                if (buttonView != null) {
                    buttonView.text = "CONTINUE"
                }
            }

            // Check if the image has glare
            if (imageMetrics?.containsKey("HAS_GLARE") == true && imageMetrics?.getValue("HAS_GLARE").toString().toBoolean()) {

                val spannable = SpannableStringBuilder()

                var span1 = SpannableString("IMAGE HAS ")
                span1.setSpan(ForegroundColorSpan(
                    ContextCompat.getColor(context!!, R.color.text_blue)), 0, span1.length, 0)
                spannable.append(span1)

                var span2 = SpannableString("GLARE")
                span2.setSpan(ForegroundColorSpan(Color.RED), 0, span2.length, 0)
                spannable.append(span2)

                textView.setText(spannable, TextView.BufferType.SPANNABLE)

                if (buttonView != null) {
                    buttonView.text = "CONTINUE"
                }
            }
        }
    }

    fun setImage(image: Bitmap) {
        this.image = image
    }

    /**
     * Passing null skips both warnings in onResume.
     */
    fun setImageMetrics(imageMetrics: HashMap<String, Any>?) {
        this.imageMetrics = imageMetrics
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Instance state is intentionally not saved
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
