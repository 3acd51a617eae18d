/*
 * Shows the settings screen and, on each resume, copies the stored region, FRM, auth and passcode
 * settings from the Config singleton into the views. It then attaches listeners that write each
 * change back to Config. Switch states are assigned before this pass attaches its new listeners.
 * Turning the passcode on when none is stored sends the user to ChangePasscodeFragment.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        Config.rootActivity.showBottomNav()

        // region button
        val regionButton = activity.findViewById<Button>(R.id.region_button)
        // Without a preselected region the button keeps its layout text and padding.
        if (Config.getInstance().preselectedRegion != null) {
            regionButton.compoundDrawablePadding = 10
            regionButton.text = Config.getInstance().preselectedRegion
        }

        // frm switch
        val frmSwitch = activity.findViewById<Switch>(R.id.frm_switch)
        if (Config.getInstance().frmEnabled) {
            frmSwitch.isChecked = true
        } else {
            frmSwitch.isChecked = false
        }
        frmSwitch.setOnCheckedChangeListener { compoundButton, enabled ->
            Config.getInstance().frmEnabled = enabled
            // The FRM and auth switches save settings on every toggle.
            Config.saveSettings()
        }

        // auth switch
        val authSwitch = activity.findViewById<Switch>(R.id.auth_switch)
        if (Config.getInstance().authEnabled) {
            authSwitch.isChecked = true
        } else {
            authSwitch.isChecked = false
        }
        authSwitch.setOnCheckedChangeListener { compoundButton, enabled ->
            Config.getInstance().authEnabled = enabled
            Config.saveSettings()
        }

        // passcode switch
        val passcodeSwitch = activity.findViewById<Switch>(R.id.passcode_switch)
        // If the setting is on but no passcode is stored, this opens the passcode screen at once;
        // the switch is still shown as on and enablePasscode is still called.
        if (Config.getInstance().passcodeEnabled) {
            if (Config.getInstance().passcode == null) {
                setPasscode()
            }
            passcodeSwitch.isChecked = true
            Config.getInstance().enablePasscode()
        } else {
            passcodeSwitch.isChecked = false
            Config.getInstance().disablePasscode()
        }

        passcodeSwitch.setOnCheckedChangeListener { compoundButton, enabled ->
            Config.getInstance().passcodeEnabled = enabled
            if (enabled) {
                Config.getInstance().enablePasscode()
                if (Config.getInstance().passcode == null) {
                    setPasscode()
                }
            } else {
                Config.getInstance().disablePasscode()
            }
        }
    }

    fun setPasscode() {
        // Config.pinScreen is set before the transition, so the value is already in place when
        // ChangePasscodeFragment is created.
        Config.pinScreen = 0
        Config.rootActivity.transitToFragment(ChangePasscodeFragment())
    }
}
