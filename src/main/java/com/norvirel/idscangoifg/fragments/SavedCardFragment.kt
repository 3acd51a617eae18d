/*
 * Lists the saved cards read from AppDatabaseHelper and shows the bottom navigation. Each resume
 * queries the database again and sets a new adapter, so cards saved or removed elsewhere appear
 * when the screen comes back.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.database.AppDatabaseHelper
import com.norvirel.idscangoifg.utils.Config
import com.norvirel.idscangoifg.utils.SavedCardsListViewAdapter

class SavedCardFragment : Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.saved_card_fragment, container, false)
    }

    override fun onResume()
    {
        super.onResume()

        Config.rootActivity.showBottomNav()

        val cardsList = AppDatabaseHelper().getCards()

        //get the listView
        val listView = Config.rootActivity.findViewById<View>(R.id.savedCardListView) as ListView
        // This fragment is passed to the adapter alongside the activity.
        val adapter = SavedCardsListViewAdapter(Config.rootActivity, cardsList, this)
        listView.adapter  = adapter
        // setDividerHeight takes pixels, so the divider is one pixel tall at any screen density.
        listView.setDividerHeight(1)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
