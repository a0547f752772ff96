package com.solvitra.truemobilehealth

import android.os.Bundle

/** Asks the new PIN a second time and hands it to the PinCreationDialog that opened it. */
class PinReentryDialog : PinKeypadDialog() {

    override val instruction = R.string.pin_reenter

    override fun onPin(pin: String) {
        val creationDialog = targetFragment as PinCreationDialog
        creationDialog.comparePin = pin
        creationDialog.submit()
        dismiss()
    }

    companion object {
        const val NAME = "PinReentryDialog"

        fun newInstance(): PinReentryDialog = PinReentryDialog().apply {
            arguments = Bundle()
            isCancelable = false
        }
    }
}
