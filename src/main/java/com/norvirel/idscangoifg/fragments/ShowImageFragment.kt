/*
 * Displays one bitmap passed in through setImage and shows the bottom navigation on each resume.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ShowImageFragment : Fragment() {

    /**
     * Null until setImage is called, in which case onResume leaves the ImageView as the layout
     * defines it.
     */
    private var image: Bitmap? = null

    fun setImage(image: Bitmap) {
        this.image = image
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.show_image_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        Config.rootActivity.showBottomNav()

        // The ImageView is looked up through Config.rootActivity rather than this fragment's own
        // view, so that activity must be hosting the inflated layout.
        val imageView = Config.rootActivity.findViewById<View>(R.id.showImageImageView) as ImageView
        image?.let {
            imageView.setImageBitmap(it)
        }
    }
}
