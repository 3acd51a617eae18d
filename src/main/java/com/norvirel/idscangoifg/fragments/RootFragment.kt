/*
 * Home screen. When the view is created, the scan buttons and a hint to start scanning are shown
 * only if Config.apiToken is non-empty. Otherwise the buttons are hidden and the hint asks the
 * user to open the app from email. On resume it shows the bottom navigation and selects the root
 * item. If license details exist and the account status is true but no network is available, it
 * shows a dialog.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config
import com.google.android.material.bottomnavigation.BottomNavigationView

class RootFragment : Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.root_fragment, container, false)
        // This shadows the container parameter, so from here on container means the scan buttons
        // layout.
        val container = view.findViewById<LinearLayout>(R.id.scanButtonsContainer)
        // TextUtils.isEmpty treats null the same as empty. The token is read only when the view is
        // created, so a token set later takes effect only after the view is rebuilt.
        container.visibility = if (TextUtils.isEmpty(Config.apiToken)) View.GONE else View.VISIBLE

        val getStartedLabel = view.findViewById<TextView>(R.id.instructionsLabel)

        getStartedLabel.text = if (TextUtils.isEmpty(Config.apiToken))
            getString(R.string.to_get_started_press_open_from_email)
        else
            getString(R.string.to_get_started_press_the_id_passport_button_below)

        return view
    }

    override fun onResume()
    {
        super.onResume()

        Config.rootActivity.showBottomNav()

        (activity.findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).selectedItemId = R.id.action_root

        // The action_root item view is made visible again on every resume.
        val actionCamera = activity.findViewById<View>(R.id.action_root)
        actionCamera.visibility = View.VISIBLE

        val licenseDetails = Config.getInstance().licenseDetails

        // The network check runs only when licenseDetails is non-null and accountStatus() returns
        // true. In every other case resume ends with no dialog.
        if(licenseDetails != null)
        {
            if(licenseDetails.accountStatus())
            {
                //check if there is an internet connection
                if(!Config.isNetworkAvailable(Config.rootActivity))
                {
                    Config.showDialog(Config.rootActivity, getString(R.string.no_internet_connection), false,
                    DialogInterface.OnClickListener { dialog, which ->

                        val activity = Config.rootActivity

                        // The listener reads Config.rootActivity at click time and does not
                        // dismiss the dialog if that activity is already finishing.
                        if (activity.isFinishing)
                        {
                            return@OnClickListener
                        }

                        dialog?.dismiss()
                    })

                    return
                }
            }
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
