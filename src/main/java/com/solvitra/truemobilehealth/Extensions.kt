package com.solvitra.truemobilehealth

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager

import com.google.gson.Gson
import com.solvitra.truemobilehealth.journey.LocationModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The "settings" file: the PIN and the tenant's settings. */
fun Context.getSettingsPrefs(): SharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE)

@JvmName("settingsPrefsOf")
fun getSettingsPrefs(context: Context): SharedPreferences = context.getSettingsPrefs()

/** The "preferences" file: the signed-in user and the session. */
fun getSharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

/** The newest stored location, or null when none is stored. */
fun getLastLocation(context: Context): LocationModel? {
    val json = getSharedPreferences(context).getString("last_location", null) ?: return null
    return Gson().fromJson(json, LocationModel::class.java)
}

/** Asks for the permissions; the resume that follows the system prompt does not ask for the PIN. */
fun requestPermission(activity: Activity, permissions: Array<String>, requestCode: Int) {
    AppHelper.permissionRequested = true
    ActivityCompat.requestPermissions(activity, permissions, requestCode)
}

fun showLogoutDialog(activity: Activity) {
    AlertDialog.Builder(activity)
            .setMessage(R.string.msg_logout_confirm)
            .setPositiveButton(R.string.yes) { _, _ -> signOut(activity) }
            .setNegativeButton(R.string.no, null)
            .show()
}

/** Ends the session here and on the server, and opens LoginActivity. */
fun signOut(activity: Activity) {
    logSessionEvent(activity, "Authentication", "Signed Out")
    AppHelper.unregisterTwilio(activity)
    val preferences = getSharedPreferences(activity)
    MainApplication.tenantApi?.logoutUser(preferences.getString("auth_token", ""))?.enqueue(object : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {}
        override fun onFailure(call: Call<Void>, t: Throwable) {}
    })
    preferences.edit().clear().apply()
    AppHelper.setCurrentUser(null)
    val intent = Intent(activity, LoginActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    activity.startActivity(intent)
    activity.finish()
}

/** A picture of the view as it is drawn now. */
val View.screenshot: Bitmap
    get() {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

fun hide(view: View) {
    view.visibility = View.GONE
}

/** A short fade that shows a key was pressed. */
fun fade(view: View) {
    val animation = AlphaAnimation(0.3f, 1.0f)
    animation.duration = 150
    view.startAnimation(animation)
}

fun toggleVisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

fun hideKeyboard(view: View?, activity: Activity) {
    if (view == null) return
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
