/*
 * Inflates a fixed about layout and, each time the fragment resumes, asks the root activity held
 * by Config to show its bottom navigation.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

/**
 * Static about screen, reached from the bottom nav, which stays shown.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        Config.rootActivity.showBottomNav()
    }
}
