/*
 * Collects a four-digit PIN on a full-screen, blurred dialog with an on-screen keypad, then hands
 * off to PinReentryDialog to confirm it. Each digit key appends to currentPin and fills the
 * matching circle, and delete empties the last circle and trims one character. The fourth digit
 * opens the re-entry dialog with this fragment as its target. submit compares comparePin with
 * currentPin: on a mismatch it shows an error and clears the input; on a match it routes a
 * permission request, saves the PIN and dismisses. Dismissal broadcasts a PIN-unlocked intent and
 * removes any "PinUnlockDialog" fragment.
 */
package com.solvitra.truemobilehealth

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.solvitra.truemobilehealth.receivers.RequestPermissionReceiver
import com.solvitra.truemobilehealth.services.GPSTracker

class PinCreationDialog : DialogFragment() {

    /**
     * Digits typed so far, from zero to four characters; the keypad listener uses its length to
     * choose which circle to fill.
     */
    var currentPin: String
    /**
     * The value submit checks currentPin against. It starts empty, so validPin stays false for a
     * four-digit entry until this is assigned.
     */
    var comparePin: String

    private val keyListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val id = view.id
            fade(view)
            // Only lengths 0 to 3 have a branch, so once four digits are entered, further key
            // presses are ignored until delete or reset shortens the PIN.
            when (currentPin.length) {
                0 -> {
                    // The digit is the pressed key's id offset from R.id.key0, so this is right
                    // only while key0 to key9 have consecutive ids; for example, key0 + 7 gives
                    // "7".
                    currentPin += (id - R.id.key0).toString()
                    getView().findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.filled_pin_circle)
                }
                1 -> {
                    currentPin += (id - R.id.key0).toString()
                    getView().findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.filled_pin_circle)
                }
                2 -> {
                    currentPin += (id - R.id.key0).toString()
                    getView().findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.filled_pin_circle)
                }
                3 -> {
                    currentPin += (id - R.id.key0).toString()
                    getView().findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.filled_pin_circle)

                    // On the fourth digit, ask for the PIN again
                    val dialog = PinReentryDialog.newInstance()
                    // Targeting this fragment with the request code gives the re-entry dialog a
                    // reference back to this instance.
                    dialog.setTargetFragment(this@PinCreationDialog, MainActivity.PIN_REENTRY_DIALOG_REQUEST)
                    dialog.show(activity.fragmentManager, PinReentryDialog.NAME)
                }
            }
        }
    }

    /**
     * True only when both strings are equal, so a PIN of a different length never matches.
     */
    private val validPin: Boolean
        get() = comparePin == currentPin

    init {
        currentPin = ""
        comparePin = ""
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because the dialog window exists by then; MATCH_PARENT in both
        // directions makes the dialog cover the screen.
        if (dialog != null && dialog.window != null) {
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A bare Dialog with the title feature removed, requested before any content is set, so
        // only the inflated layout shows.
        return Dialog(activity).also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_pin_creation, container, false)
        if (dialog != null && dialog.window != null) {
            // A transparent window background shows until setDialogBackground replaces it with the
            // blurred screenshot.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Blur the background
        setDialogBackground()

        // Wire up the keypad
        setupKeyListeners()

        // There is no "Reset PIN" button in this dialog
        val resetPinButton = getView().findViewById<TextView>(R.id.btn_reset_pin)
        hide(resetPinButton)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Any exception, such as a detached fragment with no activity, is swallowed so that
        // super.onDismiss below still runs.
        try {
            val intentPinUnlocked = Intent("com.solvitra.solvitra.pinUnlocked")
            activity.sendBroadcast(intentPinUnlocked)

            // Remove the PIN lock screen, if present
            val fragment = fragmentManager.findFragmentByTag("PinUnlockDialog")
            if (fragment != null)
                fragmentManager.beginTransaction().remove(fragment).commit()
        } catch (e: Exception) {
            // Ignored
        }

        super.onDismiss(dialog)
    }

    // This function loads up the blur effect for the background
    private fun setDialogBackground() {
        val view = activity.findViewById<View>(android.R.id.content)
        val rootView = view.rootView
        rootView.fitsSystemWindows = true
        // A width of zero means the root view has not been laid out yet, so a screenshot now would
        // be empty. Capture is deferred to the first global layout instead.
        if (rootView.width > 0) {
            if (dialog != null) {
                val screenShot = rootView.screenshot
                dialog.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, screenShot, BLUR_AMOUNT))
            }
        } else {
            rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so the blur is captured only once and not
                    // on every later layout pass.
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    if (dialog != null) {
                        val screenShot = rootView.screenshot
                        dialog.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, screenShot, BLUR_AMOUNT))
                    }
                }
            })
        }
    }

    private fun setupKeyListeners() {
        view.findViewById<TextView>(R.id.keyDelete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fade(view)
                // The current length names the last filled circle to clear. For example, with
                // "123" the third circle empties and the PIN becomes "12"; an empty PIN changes
                // nothing.
                when (currentPin.length) {
                    1 -> getView().findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
                    2 -> getView().findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
                    3 -> getView().findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
                    4 -> getView().findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
                }
                if (currentPin.isNotEmpty()) {
                    currentPin = currentPin.substring(0, currentPin.length - 1)
                }
            }
        })

        view.findViewById<TextView>(R.id.key0).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key1).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key2).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key3).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key4).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key5).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key6).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key7).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key8).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key9).setOnClickListener(keyListener)
    }

    /**
     * Clears only the typed digits and all four circles; comparePin is left untouched.
     */
    internal fun reset() {
        currentPin = ""

        view.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
    }

    internal fun submit() {
        // On a mismatch, the instruction text shows the error and the keypad is cleared so the
        // user starts over in this dialog.
        if (!validPin) {
            val tvPinInstruction = view.findViewById<TextView>(R.id.tv_pin_instruction)
            tvPinInstruction.text = activity.getString(R.string.msg_pins_dont_match)

            reset()
        } else {
            MainActivity.showpermissionbox(activity)

            // The resource string enables tracking when it reads "true" in any letter case.
            val isLocationTrackingEnabled = resources.getString(R.string.isLocationTracking).equals("true", true)

            // When tracking is enabled, the fine-location check decides between starting
            // GPSTracker and asking for the permission. USE_FULL_SCREEN_INTENT is checked only
            // when tracking is disabled.
            if (isLocationTrackingEnabled) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    Intent(activity, GPSTracker::class.java).let {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startService(it)
                    }
                } else {
                    // The permission request is delegated by broadcast to
                    // RequestPermissionReceiver, which gets the permission name in the
                    // "permission" extra.
                    Intent(activity, RequestPermissionReceiver::class.java).let {
                        it.putExtra("permission", "android.permission.ACCESS_FINE_LOCATION")
                        activity.sendBroadcast(it)
                    }
                }
            }
            else if (ContextCompat.checkSelfPermission(activity, "android.permission.USE_FULL_SCREEN_INTENT") != PackageManager.PERMISSION_GRANTED) {
                Intent(activity, RequestPermissionReceiver::class.java).let {
                    it.putExtra("permission", "android.permission.USE_FULL_SCREEN_INTENT")
                    activity.sendBroadcast(it)
                }
            }

            // The PIN is saved only after permission routing; apply writes asynchronously. dismiss
            // then triggers onDismiss and its unlock broadcast.
            activity.getSettingsPrefs().edit().putString("user_pin", currentPin).apply()
            dismiss()
        }
    }

    companion object {
        const val NAME = "PinCreationDialog"
        const val BLUR_AMOUNT = 15.0f
        const val DISMISS_DELAY: Long = 100

        fun newInstance(): PinCreationDialog {
            return PinCreationDialog().apply {
                arguments = Bundle().apply {}
                // Not cancelable, so back presses and outside touches cannot close it; the code
                // here closes it only through submit's dismiss.
                isCancelable = false
            }
        }
    }
}
