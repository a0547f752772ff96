/*
 * Checks the typed PIN against the one saved under user_pin in the settings preferences. On a
 * match it closes itself and opens PinCreationDialog; on a mismatch it shows the wrong-PIN text
 * and clears the dots.
 */
package com.solvitra.truemobilehealth.inbox

import android.os.Bundle

import com.solvitra.truemobilehealth.PinCreationDialog
import com.solvitra.truemobilehealth.PinKeypadDialog
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.getSettingsPrefs

/** Update PIN: asks the current PIN, then opens PinCreationDialog for the new one. */
class UpdatePinFragment : PinKeypadDialog() {

    override val instruction = R.string.pin_current

    override fun onPin(pin: String) {
        if (pin == activity.getSettingsPrefs().getString("user_pin", "")) {
            // The manager is read before dismiss, while this dialog is still attached.
            val manager = fragmentManager
            dismiss()
            PinCreationDialog.newInstance().show(manager, PinCreationDialog.NAME)
        } else {
            setInstruction(R.string.msg_wrong_pin)
            reset()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): UpdatePinFragment = UpdatePinFragment().apply { arguments = Bundle() }
    }
}
