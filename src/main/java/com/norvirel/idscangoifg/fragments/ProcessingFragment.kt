/*
 * Shows a caller-supplied bitmap next to a spinning image while processing runs. Call setImage
 * before the fragment resumes, because onResume copies image into the image view at that point and
 * does not read it again.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.graphics.Bitmap
import android.widget.ImageView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ProcessingFragment : Fragment()
{
    /**
     * This is null until setImage is called. A later call changes only the field, not the view
     * that is already showing.
     */
    private var image: Bitmap? = null

    fun setImage(image: Bitmap)
    {
        this.image = image
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.processing_fragment, container, false)
    }

    override fun onResume()
    {
        super.onResume()

        Config.rootActivity.hideBottomNav()

        // Both views are looked up through the activity, not through this fragment's view, so they
        // must be in the activity's view hierarchy by onResume.
        activity.findViewById<ImageView>(R.id.processing_card_imageview).setImageBitmap(image)
        // The rotate animation is loaded and started again on each resume.
        val rotation = AnimationUtils.loadAnimation(activity, R.animator.rotate)
        val spinner = activity.findViewById<View>(R.id.refreshingImageView) as ImageView
        spinner.startAnimation(rotation)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
    }
}
