/*
 * Drives a four-digit PIN keypad dialog; subclasses supply an instruction string and an onPin
 * handler, then call setInstruction or reset to ask again. Views are looked up on demand through
 * find, so currentPin is the only entry state. Each digit key appends to it and fills the next
 * dot, and delete empties the last dot and shortens it. When the fourth digit arrives, onPin
 * receives the whole string. Before inflation the window is made transparent with the status bar
 * hidden, and onStart stretches it to fill the parent.
 */
package com.solvitra.truemobilehealth

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

/**
 * A full-screen dialog on the keypad of dialog_pin_creation over a blurred copy of the screen:
 * shows [instruction], fills a dot per digit, deletes the last one, and hands the four digits to
 * [onPin]. The Reset PIN button is hidden unless [showResetButton].
 */
abstract class PinKeypadDialog : DialogFragment() {

    /**
     * Holds only the characters 0 to 9, at most four of them. Other classes can read it, but only
     * the key handlers and reset change it.
     */
    var currentPin = ""
        private set

    protected abstract val instruction: Int
    protected open val showResetButton = false
    protected abstract fun onPin(pin: String)

    private val digitIds = intArrayOf(R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4)

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            Dialog(activity).also { it.requestWindowFeature(Window.FEATURE_NO_TITLE) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        return inflater.inflate(R.layout.dialog_pin_creation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogBackground()
        setInstruction(instruction)
        if (!showResetButton) hide(find<TextView>(R.id.btn_reset_pin))

        // The digit is the key's id minus key0, so key7 gives "7". This only works if key0 to key9
        // have consecutive ids in that order.
        for (key in R.id.key0..R.id.key9) {
            find<TextView>(key).setOnClickListener {
                fade(it)
                // Taps after the fourth digit do nothing until delete or reset shortens the PIN.
                if (currentPin.length < 4) {
                    currentPin += (it.id - R.id.key0).toString()
                    find<ImageView>(digitIds[currentPin.length - 1]).setImageResource(R.drawable.filled_pin_circle)
                    // currentPin stays at four digits after onPin, so the subclass must reset it
                    // before another PIN can be typed.
                    if (currentPin.length == 4) onPin(currentPin)
                }
            }
        }
        find<TextView>(R.id.keyDelete).setOnClickListener {
            fade(it)
            if (currentPin.isNotEmpty()) {
                // The dot at length minus 1 is emptied before the string shrinks. With "123" the
                // third dot empties and "12" remains.
                find<ImageView>(digitIds[currentPin.length - 1]).setImageResource(R.drawable.empty_pin_circle)
                currentPin = currentPin.substring(0, currentPin.length - 1)
            }
        }
    }

    /**
     * Throws if the view is gone or the id is not in the layout, so it can only be used once the
     * view exists.
     */
    protected fun <T : View> find(id: Int): T = view!!.findViewById<T>(id)!!

    protected fun setInstruction(text: Int) {
        find<TextView>(R.id.tv_pin_instruction).text = activity.getString(text)
    }

    /** Empties the digits entered so far. */
    protected fun reset() {
        currentPin = ""
        for (id in digitIds) find<ImageView>(id).setImageResource(R.drawable.empty_pin_circle)
    }

    // Blurs a picture of the screen behind the dialog, once the screen has been laid out.
    private fun setDialogBackground() {
        val rootView = activity.findViewById<View>(android.R.id.content)!!.rootView
        rootView.fitsSystemWindows = true
        // A width of 0 means the screen has not been laid out yet, so the screenshot waits for the
        // first layout pass.
        if (rootView.width > 0) {
            dialog?.window?.setBackgroundDrawable(BlurBuilder.blur(activity, rootView.screenshot, PinCreationDialog.BLUR_AMOUNT))
        } else {
            rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so the blur runs once, not on every later
                    // layout.
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    dialog?.window?.setBackgroundDrawable(BlurBuilder.blur(activity, rootView.screenshot, PinCreationDialog.BLUR_AMOUNT))
                }
            })
        }
    }
}
