package com.solvitra.truemobilehealth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * The PIN lock shown on resume: the stored "user_pin" unlocks; Reset PIN forgets the PIN and signs
 * out, so the next sign-in creates a new one.
 */
class PinUnlockDialog : PinKeypadDialog() {

    override val instruction = R.string.pin_enter
    override val showResetButton = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        find<TextView>(R.id.btn_reset_pin).setOnClickListener { resetPin() }
    }

    override fun onPin(pin: String) {
        if (pin == activity.getSettingsPrefs().getString("user_pin", "")) {
            activity.sendBroadcast(Intent("com.solvitra.solvitra.pinUnlocked"))
            dismiss()
        } else {
            setInstruction(R.string.msg_wrong_pin)
            reset()
        }
    }

    private fun resetPin() {
        activity.getSettingsPrefs().edit().remove("user_pin").apply()
        signOut(activity)
    }

    companion object {
        fun newInstance(): PinUnlockDialog = PinUnlockDialog().apply {
            arguments = Bundle()
            isCancelable = false
        }
    }
}
