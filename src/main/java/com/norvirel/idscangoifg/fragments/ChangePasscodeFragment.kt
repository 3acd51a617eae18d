/*
 * Collects a four-digit passcode in two passes, one field per digit, and stores it only when both
 * entries match. All four fields report edits to afterTextChanged. It moves focus to the first
 * empty field, and once every field holds a character it builds the passcode from their first
 * characters. Config.pinScreen, pin1 and pin2 carry state between the passes. Pass 0 records pin1
 * and swaps in a fresh instance of this fragment for pass 1. Pass 1 compares the two entries,
 * resets all three values and returns to the settings fragment.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ChangePasscodeFragment : Fragment(), TextWatcher {

    /**
     * The fields are lateinit and assigned in onResume; the listeners are attached there too, so
     * afterTextChanged cannot run before they exist.
     */
    private lateinit var securePinEditText1: EditText
    private lateinit var securePinEditText2: EditText
    private lateinit var securePinEditText3: EditText
    private lateinit var securePinEditText4: EditText
    private lateinit var mHintTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.pin_entry_content, container, false)
    }

    override fun getView(): View? {
        return super.getView()
    }

    override fun onResume() {
        super.onResume()

        Config.rootActivity.hideBottomNav()

        // The fields are looked up in this fragment's own view: while one instance replaces another,
        // the outgoing one's fields are still in the activity's layout.
        securePinEditText1 = view!!.findViewById(android.R.id.text1)
        securePinEditText2 = view!!.findViewById(android.R.id.text2)
        securePinEditText3 = view!!.findViewById(android.R.id.button1)
        securePinEditText4 = view!!.findViewById(android.R.id.button2)

        // Each field is centred, with white text and its underline background tinted white through
        // an SRC_IN colour filter.
        securePinEditText1.gravity = Gravity.CENTER_HORIZONTAL
        // One watcher serves all four fields, so afterTextChanged cannot tell which field changed
        // and checks all four instead.
        securePinEditText1.addTextChangedListener(this)
        securePinEditText1.setTextColor(Color.WHITE)
        securePinEditText1.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        securePinEditText2.gravity = Gravity.CENTER_HORIZONTAL
        securePinEditText2.addTextChangedListener(this)
        securePinEditText2.setTextColor(Color.WHITE)
        securePinEditText2.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        securePinEditText3.gravity = Gravity.CENTER_HORIZONTAL
        securePinEditText3.addTextChangedListener(this)
        securePinEditText3.setTextColor(Color.WHITE)
        securePinEditText3.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        securePinEditText4.gravity = Gravity.CENTER_HORIZONTAL
        securePinEditText4.addTextChangedListener(this)
        securePinEditText4.setTextColor(Color.WHITE)
        securePinEditText4.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        mHintTextView = view!!.findViewById(android.R.id.hint)

        // A pinScreen of 0 means the first entry; any other value is treated as the verification
        // pass.
        if (Config.pinScreen == 0) {
            mHintTextView.text = "Set a Passcode"
        } else {
            mHintTextView.text = "Verify Passcode"
        }

        securePinEditText1.requestFocus()

        // SHOW_IMPLICIT only asks for the keyboard, so the system may decline to show it.
        val inputManager = Config.rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(securePinEditText1, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Empty because only the finished text is used, in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Instance state is intentionally not saved
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // For example, after "3" is typed into field 1, field 1 is no longer empty but field 2 is,
        // so focus moves to field 2.
        if (securePinEditText1.text.isEmpty()) {
            securePinEditText1.requestFocus()
        } else if (securePinEditText2.text.isEmpty()) {
            securePinEditText2.requestFocus()
        } else if (securePinEditText3.text.isEmpty()) {
            securePinEditText3.requestFocus()
        } else if (securePinEditText4.text.isEmpty()) {
            securePinEditText4.requestFocus()
        } else {
            // Only the first character of each field is used, so fields "1", "2", "3" and "4" give
            // "1234".
            val pin = String.format("%c%c%c%c", securePinEditText1.text[0], securePinEditText2.text[0], securePinEditText3.text[0], securePinEditText4.text[0])
            enteredAllDigits(pin)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun enteredAllDigits(pin: String) {

        if (Config.pinScreen == 0) {
            Config.pin1 = pin
            Config.pinScreen = 1
            Config.rootActivity.transitToFragment(ChangePasscodeFragment())
        } else {
            Config.pin2 = pin
            // The second argument makes the comparison ignore case.
            if (Config.pin1.equals(Config.pin2, true)) {

                Config.getInstance().passcode = pin
                Config.saveSettings()

                // Both outcomes clear pin1, pin2 and pinScreen, so the next visit starts again at
                // the first pass.
                Config.pin2 = null
                Config.pin1 = null

                Config.pinScreen = 0

                Config.rootActivity.transitToFragment(Config.rootActivity.settingsFragment)
            } else {
                Config.pin2 = null
                Config.pin1 = null

                Config.pinScreen = 0

                Config.rootActivity.transitToFragment(Config.rootActivity.settingsFragment)

                // The dialog is shown after the switch back to settings.
                Config.showDialog(Config.rootActivity, "Wrong passcode")
            }
        }

        // Field 1 must be cleared first. Each setText fires afterTextChanged, which then finds
        // field 1 empty and only requests focus instead of submitting the passcode again.
        securePinEditText1.setText("")
        securePinEditText2.setText("")
        securePinEditText3.setText("")
        securePinEditText4.setText("")

        val inputManager = Config.rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token of field 4 identifies the window whose keyboard is hidden.
        inputManager.hideSoftInputFromWindow(securePinEditText4.windowToken, 0)
    }
}
