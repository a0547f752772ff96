/*
 * Handles a tap on a conversation's call control, choosing a path by the "calls_enabled" setting,
 * which counts as on when it has never been set. When it is on, a cancelable dialog names the
 * coach, reading the name from the fragment's view, and hands its positive button to
 * StartCallListener along with this listener. When it is off, the listener dials the "coachPhone"
 * argument of the fragment straight away.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.TextView

import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.getSettingsPrefs

/**
 * Asks to start a video call when calls are enabled, otherwise dials the coach's phone directly.
 */
internal class CallClickListener(val fragment: ConversationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val prefs = getSettingsPrefs(fragment.activity!!)
        if (prefs.getBoolean("calls_enabled", true)) {
            val builder = AlertDialog.Builder(fragment.activity!!)
            builder.setTitle("Request Video Call ?")
            builder.setMessage("This will start a video conference and send an invitation to " + fragment.view!!.findViewById<TextView>(R.id.conversation_coach_name).text)
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setPositiveButton("Start Call", StartCallListener(this))
            builder.setNegativeButton("Cancel", CancelDialogListener)

            val alertDialog = builder.create()
            // Back press or an outside tap also dismisses the dialog, not only Cancel.
            alertDialog.setCancelable(true)
            alertDialog.show()
        } else {
            val phoneNumber = "tel:" + fragment.arguments!!.getString("coachPhone")
            Log.e("coachphome", phoneNumber)
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse(phoneNumber)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // ACTION_CALL needs the CALL_PHONE permission. Without it startActivity throws
            // SecurityException, which is caught here, so the tap does nothing.
            try {
                fragment.activity!!.startActivity(intent)
            } catch (ignored: SecurityException) {
            }

        }

    }

}
