package com.solvitra.truemobilehealth.inbox

import android.content.DialogInterface

/** A dialog button that only closes the dialog. */
object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
