/*
 * Shows a fixed message layout asking for the card's back side and has no logic of its own; on
 * each resume it hides the root activity's bottom navigation.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ShowBackSideMessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.show_back_side_message, container, false)

    override fun onResume() {
        super.onResume()
        Config.rootActivity.hideBottomNav()
    }
}
