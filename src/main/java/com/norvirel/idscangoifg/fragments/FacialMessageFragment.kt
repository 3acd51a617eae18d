/*
 * Shows the facial message screen. It inflates a fixed layout and keeps the root activity's bottom
 * navigation hidden while the screen is visible.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class FacialMessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.facial_message_fragment, container, false)
    }

    override fun onResume()
    {
        super.onResume()

        // This runs on every resume, not only the first display, so the navigation is hidden again
        // after returning from another screen.
        Config.rootActivity.hideBottomNav()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
    }
}
