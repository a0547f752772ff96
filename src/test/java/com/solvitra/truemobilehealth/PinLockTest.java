/*
 * Robolectric tests of MainActivity's PIN dialogs, its options menu and its location checks. Each
 * test stores a PIN in the "settings" preferences, launches MainActivity through the inherited
 * launch helper, then finds the shown dialog fragment by tag and clicks its digit keys. An empty
 * stored PIN leads to the creation and re-entry dialogs, while a stored PIN leads to the unlock
 * dialog on launch and on each resume. Two static AppHelper flags suppress the unlock dialog for
 * one resume only.
 */
package com.solvitra.truemobilehealth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.location.LocationManager;
import android.widget.TextView;

import com.solvitra.truemobilehealth.services.GPSTracker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** PIN lock on resume, the menu, and the location checks (jobs 10, 11, 17). */
public class PinLockTest extends SignedIn {

    /**
     * Commits the PIN under "user_pin" before launching, so MainActivity reads it during its first
     * resume; passing "" starts the creation flow instead of the unlock flow.
     */
    private ActivityController<MainActivity> locked(String pin) {
        prefs("settings").edit().putString("user_pin", pin).commit();
        return launch(null);
    }

    /**
     * idle() runs first so that fragment transactions posted by earlier clicks are committed
     * before the lookup; the result is null once the dialog has been dismissed.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String type(Activity activity, String tag, String pin) {
        var view = dialog(activity, tag).getView();
        // Key ids are derived as R.id.key0 plus the digit's offset from '0', so '3' clicks key0 +
        // 3; this relies on key0 to key9 having consecutive ids. An empty PIN clicks nothing and
        // only reads the instruction.
        for (char digit : pin.toCharArray()) view.findViewById(R.id.key0 + digit - '0').performClick();
        idle();
        // The instruction text is read after typing, so a mismatch or wrong-PIN message set by the
        // dialog is what the caller gets back.
        return ((TextView) view.findViewById(R.id.tv_pin_instruction)).getText().toString();
    }

    @Test
    public void pinCreation() {
        var activity = locked("").get();
        type(activity, "PinCreationDialog", "1234");
        // A re-entry that differs from the first PIN (1299 against 1234) reopens the creation
        // dialog with the mismatch message, read here by typing nothing.
        type(activity, "PinReentryDialog", "1299");
        assertEquals(activity.getString(R.string.msg_pins_dont_match), type(activity, "PinCreationDialog", ""));
        type(activity, "PinCreationDialog", "1234");
        type(activity, "PinReentryDialog", "1234");
        assertEquals("1234", prefs("settings").getString("user_pin", ""));
        assertNull(dialog(activity, "PinCreationDialog"));
        // Saving a new PIN ends in a fine-location permission request with request code 1000.
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void pinUnlock() {
        var activity = locked("2468").get();
        // A wrong PIN leaves the unlock dialog open and shows the wrong-PIN message; only the
        // stored PIN dismisses it.
        assertEquals(activity.getString(R.string.msg_wrong_pin), type(activity, "PinUnlockDialog", "1357"));
        type(activity, "PinUnlockDialog", "2468");
        assertNull(dialog(activity, "PinUnlockDialog"));
    }

    @Test
    public void oneShotSkips() {
        // The first pass sets only permissionRequested and the second only skipPinForTwilio;
        // either flag must suppress the dialog on launch, and the next pause and resume must show
        // it again.
        for (boolean permission : new boolean[]{true, false}) {
            AppHelper.permissionRequested = permission;
            AppHelper.skipPinForTwilio = !permission;
            var main = locked("2468");
            assertNull(dialog(main.get(), "PinUnlockDialog"));
            main.pause().resume();
            assertNotNull(dialog(main.get(), "PinUnlockDialog"));
        }
    }

    @Test
    public void menu() {
        var activity = locked("2468").get();
        shadowOf(activity).clickMenuItem(R.id.option_update_pin);
        // Typing the current PIN into the update fragment moves on to the creation dialog for the
        // new PIN.
        type(activity, "UpdatePinFragment", "2468");
        assertNotNull(dialog(activity, "PinCreationDialog"));
        shadowOf(activity).clickMenuItem(R.id.option_logout);
        // Confirming the logout dialog must start LoginActivity and remove the stored auth token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
        assertFalse(prefs("preferences").contains("auth_token"));
    }

    @Test
    public void location() throws Exception {
        var main = locked("2468");
        var activity = main.get();
        // Earlier service starts from the launch are cleared so that the next started service is
        // the one caused by the permission result.
        shadowOf(app).clearStartedServices();
        // Grant result 0 is PERMISSION_GRANTED, which must start GPSTracker.
        activity.onRequestPermissionsResult(1000, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(GPSTracker.class.getName(), name(shadowOf(app).getNextStartedService()));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Both location providers are disabled, so the location-disabled prompt can only come from
        // the resume checks below.
        for (var provider : new String[]{"gps", "network"}) shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(provider, false);
        main.pause().resume();
        Thread.sleep(1000);
        type(activity, "PinUnlockDialog", "2468");
        // After a normal unlock no alert is expected; the prompt appears only when the resume is
        // taken with skipPinForTwilio set.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppHelper.skipPinForTwilio = true;
        main.pause().resume();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        var prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_location_disabled), shadowOf(prompt).getMessage().toString());
        // The prompt is dismissed with its negative button before the next phase.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // With the permission denied and "logoutOnResume" set, the next resume must go to
        // LoginActivity.
        prefs("preferences").edit().putBoolean("logoutOnResume", true).commit();
        main.pause().resume();
        assertEquals(LoginActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }
}
