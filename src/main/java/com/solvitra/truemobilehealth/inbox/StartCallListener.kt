/*
 * Handles the Start Call button of a dialog opened through CallClickListener. It shows a
 * non-cancelable loader and asks the tenant API for a scheduled call inviting the coach whose id
 * was passed to the conversation fragment. It then opens the returned host join URL in Chrome. The
 * fragment and its activity are read from the listener at tap time, and that activity is the
 * context for the callback. Every outcome first dismisses the loader if it is still showing. A
 * missing URL, an error response or a failure each end in a centred long toast.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.Toast

import com.solvitra.truemobilehealth.Invitee
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.Scheduled_calls
import com.solvitra.truemobilehealth.getSharedPreferences
import com.solvitra.truemobilehealth.scheduled_callsResponse
import com.solvitra.truemobilehealth.utils.Loader

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "Start Call" of the call dialog: asks the server for a video call with the conversation's coach
 * and opens the host join URL in Chrome, as the support list does for a contact.
 */
internal class StartCallListener(private val listener: CallClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val fragment = listener.fragment
        val context = fragment.activity
        val loader = Loader(context, android.R.style.Theme_Translucent_NoTitleBar)
        loader.show()
        loader.setCancelable(false)
        loader.setCanceledOnTouchOutside(false)
        val token = getSharedPreferences(context).getString("auth_token", "")
        val calls = Scheduled_calls()
        // The coach is the only invitee, typed "User". Its id comes from the fragment's arguments,
        // and an absent coachId key reads as 0.
        calls.invitees = arrayListOf(Invitee().apply {
            type = "User"
            id = fragment.arguments.getInt("coachId")
        })
        MainApplication.tenantApi.scheduled_calls(token, calls).enqueue(object : Callback<scheduled_callsResponse> {
            override fun onResponse(call: Call<scheduled_callsResponse>, response: Response<scheduled_callsResponse>) {
                if (loader.isShowing) loader.dismiss()
                if (response.isSuccessful) {
                    val url = response.body()?.hostJoinUrl
                    if (url != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // setPackage limits the intent to Chrome. If Chrome is not installed,
                        // startActivity throws ActivityNotFoundException.
                        intent.setPackage("com.android.chrome")
                        context.startActivity(intent)
                    } else {
                        toast(context, context.getString(R.string.msg_hostUrl))
                    }
                } else {
                    // For an error response the toast shows the HTTP status message; for a
                    // failure, the throwable's message.
                    toast(context, response.message())
                }
            }

            override fun onFailure(call: Call<scheduled_callsResponse>, t: Throwable) {
                if (loader.isShowing) loader.dismiss()
                toast(context, t.message)
            }
        })
    }

    private fun toast(context: Context, text: String?) {
        val toast = Toast.makeText(context, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
