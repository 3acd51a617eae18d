/*
 * Lock screen that keeps the user out until the passcode stored in Config is entered. It uses
 * Android's managed dialogs: veryfyPin switches the delegate to verify mode and calls showDialog.
 * onCreateDialog builds the PinEntryDialogController dialog once, and onPrepareDialog resets it
 * before each showing. The inner delegate supplies the mode, titles and expected PIN. On a wrong
 * entry it dismisses the dialog, shows an alert, and reopens verification when OK is tapped. On
 * the correct entry it unlocks back and finishes.
 */
package com.norvirel.idscangoifg

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.norvirel.idscangoifg.utils.Config

class Passcode : Activity() {

    /**
     * This is created in onCreate before the first veryfyPin call, which every !! on it depends
     * on.
     */
    private var delegate   : MyPinEntryDelegate? = null

    /**
     * getVerificationPin throws if Config had no passcode.
     */
    private var pinStored  : String? = null
    private var canBack    = false

    override fun onCreate( savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)

        delegate = MyPinEntryDelegate()
        pinStored = Config.getInstance().passcode
        veryfyPin( false )
    }

    override fun onBackPressed() {
        // Only didEnterCorrectPin sets canBack, so back is ignored until then.
        if ( canBack ) {
            super.onBackPressed()
        }
        else {
            return
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun showAlertDialog( s: String?, handler: DialogHandler? ) {
        // With a null handler nothing is shown at all.
        if ( handler == null ) {
            return
        }

        val dialog: AlertDialog = AlertDialog.Builder( this ).create()
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            "Ok",
            DialogInterface.OnClickListener { dialog, i ->
                handler!!.onOkClicked()
            })
        dialog.setTitle(getString(R.string.app_name))
        dialog.setMessage(s)
        dialog.show()
    }

    private interface DialogHandler {
        fun onOkClicked()
    }

    fun veryfyPin( changing: Boolean ) {
        delegate!!.isChanging = changing
        delegate!!.pinDialogMode = PinEntryDialogController.MODE_VERIFY
        showDialog(
            PIN_ENTRY_DIALOG
        )
    }

    /**
     * The id is ignored because this activity has only one dialog.
     */
    override fun onCreateDialog( id: Int ): Dialog {
        return PinEntryDialogController.getEntryDialog(
            this,
            delegate!!,
            false
        )
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog) {
        if ( id == PIN_ENTRY_DIALOG ) {
            // This relies on the controller having called setPinEntryDialogController before the
            // dialog is shown.
            delegate!!.mDialogContainer!!.reset()
        }
    }

    inner class MyPinEntryDelegate : PinEntryDialogController.PinEntryDelegate {

        var mDialogContainer: PinEntryDialogController? = null
        /**
         * veryfyPin switches this to MODE_VERIFY before any showing.
         */
        var pinDialogMode = PinEntryDialogController.MODE_CREATE
        var isChanging = false

        override fun getMode(): Int {
            return this.pinDialogMode
        }

        override fun setPinEntryDialogController( pinEntryDialog: PinEntryDialogController) {
            mDialogContainer = pinEntryDialog
        }

        override fun getVerificationPin(): String {
            return pinStored!!
        }

        override fun didFailToCreatePin() {
            dismissDialog(
                PIN_ENTRY_DIALOG
            )
            // The dismiss comes first so the alert is not stacked over the PIN dialog; OK restarts
            // verification with the same isChanging.
            showAlertDialog(getString(R.string.passcode_mismatch), object : DialogHandler {
                override fun onOkClicked() {
                    veryfyPin(isChanging)
                }
            })
        }

        override fun didFailEnteringCorrectPin() {
            dismissDialog(
                PIN_ENTRY_DIALOG
            )
            showAlertDialog(getString(R.string.incorrect_passcode), object : DialogHandler {
                override fun onOkClicked() {
                    veryfyPin(isChanging)
                }
            })
        }

        /**
         * Create and verify modes share a title; unknown modes get an empty string.
         */
        override fun getTitleForMode(mode: Int): String {
            if ( mode == PinEntryDialogController.MODE_CREATE ) {
                return getString(R.string.enter_passcode)
            } else if ( mode == PinEntryDialogController.MODE_CONFIRM ) {
                return getString(R.string.verify_4_digit_passcode)
            } else if ( mode == PinEntryDialogController.MODE_VERIFY ) {
                return getString(R.string.enter_passcode)
            } else {
                return ""
            }
        }

        override fun didCreatePin( createdPin: String ) {
            dismissDialog(
                PIN_ENTRY_DIALOG
            )
            // This changes only the in-memory PIN and does not write it back to Config.
            pinStored = createdPin

        }

        override fun didEnterCorrectPin() {
            dismissDialog(
                PIN_ENTRY_DIALOG
            )
            // canBack is set first so onBackPressed reaches super instead of returning;
            // passcodeEntered is still set because finish does not stop execution.
            canBack = true
            onBackPressed()
            finish()
            Config.getInstance().passcodeEntered = true
        }
    }

    companion object {

        private val TAG = Passcode::class.java.name
        /**
         * The same id is passed to showDialog, dismissDialog and onPrepareDialog.
         */
        private var PIN_ENTRY_DIALOG = 1
    }
}
