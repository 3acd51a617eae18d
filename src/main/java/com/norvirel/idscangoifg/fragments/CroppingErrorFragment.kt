/*
 * Shows a fixed error layout after a failed crop, hides the bottom navigation while visible and
 * saves no instance state.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class CroppingErrorFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.cropping_error_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the navigation is hidden again whenever the screen returns
        // to the foreground.
        Config.rootActivity.hideBottomNav()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Instance state is intentionally not saved
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
