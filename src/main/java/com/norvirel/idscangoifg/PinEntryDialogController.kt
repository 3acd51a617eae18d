package com.norvirel.idscangoifg

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.EditText
import android.widget.TextView

/**
 * A dialog that takes a 4-digit PIN, one digit per field, and reports it to its delegate, which
 * decides what follows. Create mode asks for the PIN twice and reports a created PIN only when
 * both entries match; verify mode compares the entry with the delegate's PIN.
 */
class PinEntryDialogController private constructor(private val delegate: PinEntryDelegate, private val dialog: Dialog) : TextWatcher {

    interface PinEntryDelegate {
        fun getMode(): Int
        fun setPinEntryDialogController(pinEntryDialog: PinEntryDialogController)
        fun getVerificationPin(): String
        fun didFailToCreatePin()
        fun didFailEnteringCorrectPin()
        fun getTitleForMode(mode: Int): String
        fun didCreatePin(createdPin: String)
        fun didEnterCorrectPin()
    }

    /**
     * Only the first character of each field is read, and the PIN has exactly as many characters
     * as there are fields.
     */
    private val digits: Array<EditText> = arrayOf(
        dialog.findViewById(android.R.id.text1),
        dialog.findViewById(android.R.id.text2),
        dialog.findViewById(android.R.id.button1),
        dialog.findViewById(android.R.id.button2))
    private val hint: TextView = dialog.findViewById(android.R.id.hint)!!
    /**
     * Stays create, with no hint text, until reset() is first called.
     */
    private var mode = MODE_CREATE
    private var firstPin: String? = null

    init {
        for (digit in digits) {
            digit.addTextChangedListener(this)
        }
    }

    /**
     * Empties the fields and starts again in the delegate's mode.
     */
    fun reset() {
        // Cleared so that a new create round cannot compare against an earlier first entry.
        firstPin = null
        showMode(delegate.getMode())
    }

    private fun showMode(newMode: Int) {
        // The mode is set before the fields are cleared. Each setText("") calls afterTextChanged
        // again, which finds an empty field and returns, so clearing never counts as a complete
        // PIN.
        mode = newMode
        hint.text = delegate.getTitleForMode(mode)
        for (digit in digits) {
            digit.setText("")
        }
        digits[0].requestFocus()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Moves focus to the first empty field; once all four hold a digit, the PIN is complete.
     */
    override fun afterTextChanged(s: Editable) {
        // With any field empty, focus goes there and nothing is reported. The cursor therefore
        // always lands on the earliest gap, even after a later field is edited.
        val empty = digits.firstOrNull { it.text.isEmpty() }
        if (empty != null) {
            empty.requestFocus()
            return
        }
        val pin = String(CharArray(digits.size) { digits[it].text[0] })
        when (mode) {
            // After a wrong PIN the fields stay filled. The delegate decides whether to call
            // reset().
            MODE_VERIFY -> if (pin == delegate.getVerificationPin()) delegate.didEnterCorrectPin() else delegate.didFailEnteringCorrectPin()
            MODE_CREATE -> {
                // The first entry is kept before showMode clears the fields for the confirmation.
                firstPin = pin
                showMode(MODE_CONFIRM)
            }
            // On a mismatch the delegate is told, and the first entry is kept until reset().
            MODE_CONFIRM -> if (pin == firstPin) delegate.didCreatePin(pin) else delegate.didFailToCreatePin()
        }
    }

    companion object {

        const val MODE_CREATE = 0
        const val MODE_CONFIRM = 1
        const val MODE_VERIFY = 2

        fun getEntryDialog(activity: Activity, delegate: PinEntryDelegate, cancelable: Boolean): Dialog {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.pin_entry_content)
            dialog.setCancelable(cancelable)
            // The controller hooks its listeners into the dialog's views here. The dialog is
            // returned unshown, and the delegate holds the only reference to the controller.
            delegate.setPinEntryDialogController(PinEntryDialogController(delegate, dialog))
            return dialog
        }
    }
}
