/*
 * Fills a ListView with the regions in Config.regionList. A new adapter is built on each resume,
 * so the list shows whatever region list is current at that moment.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config
import com.norvirel.idscangoifg.utils.RegionSelectionListViewAdapter

class RegionSelectionFragment : Fragment()
{
    var isForPreselection = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.region_selection_fragment, container, false)
    }

    override fun onResume()
    {
        super.onResume()

        Config.rootActivity.hideBottomNav()

        val listView = Config.rootActivity.findViewById<View>(R.id.regionSelectionListView) as ListView

        // The root activity is passed twice, once as the context and again as the adapter's third
        // argument. The new adapter replaces any adapter set by an earlier resume.
        val adapter = RegionSelectionListViewAdapter(Config.rootActivity,
                Config.regionList,
                Config.rootActivity)

        listView.adapter = adapter
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
