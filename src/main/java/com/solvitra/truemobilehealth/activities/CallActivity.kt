/*
 * Declares the call screen's activity and a helper that builds the explicit intent starting it
 * with action ACTION_OUTGOING_CALL.
 */
package com.solvitra.truemobilehealth.activities

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity

/** The call screen: it only takes the outgoing-call intent. */
class CallActivity : AppCompatActivity() {

    companion object {
        const val ACTION_OUTGOING_CALL = "ACTION_OUTGOING_CALL"

        fun getOutgoingIntent(context: Context): Intent =
                Intent(context, CallActivity::class.java).setAction(ACTION_OUTGOING_CALL)
    }
}
