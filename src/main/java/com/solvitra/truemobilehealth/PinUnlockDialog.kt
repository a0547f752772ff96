package com.solvitra.truemobilehealth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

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
        val activity = activity
        activity.getSettingsPrefs().edit().remove("user_pin").apply()
        logSessionEvent(activity, "Authentication", "Signed Out")
        AppHelper.unregisterTwilio(activity)
        val preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        MainApplication.tenantApi?.logoutUser(preferences.getString("auth_token", ""))?.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}
            override fun onFailure(call: Call<Void>, t: Throwable) {}
        })
        preferences.edit().clear().apply()
        AppHelper.setCurrentUser(null)
        activity.startActivity(Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    companion object {
        fun newInstance(): PinUnlockDialog = PinUnlockDialog().apply {
            arguments = Bundle()
            isCancelable = false
        }
    }
}
