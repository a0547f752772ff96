package com.solvitra.truemobilehealth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** PIN lock on resume, the options menu and the location checks of MainActivity (jobs 10, 11, 17). */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    private StandInServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        MainActivityTest.freshProcess();
        server = TestServer.start();
        TestServer.signIn(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    private ActivityController<MainActivity> launch(String pin) {
        app.getSharedPreferences("settings", 0).edit().putString("user_pin", pin).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String type(Activity activity, String tag, String pin) {
        View view = dialog(activity, tag).getView();
        for (char digit : pin.toCharArray()) view.findViewById(R.id.key0 + digit - '0').performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) view.findViewById(R.id.tv_pin_instruction)).getText().toString();
    }

    @Test
    public void newPinIsEnteredTwiceResetOnMismatchThenSavedAndLocationAsked() {
        MainActivity activity = launch("").get();
        type(activity, "PinCreationDialog", "1234");
        type(activity, "PinReentryDialog", "1299");
        PinCreationDialog creation = (PinCreationDialog) dialog(activity, "PinCreationDialog");
        assertEquals(activity.getString(R.string.msg_pins_dont_match), ((TextView) creation.getView().findViewById(R.id.tv_pin_instruction)).getText().toString());
        assertEquals("", creation.getCurrentPin());
        type(activity, "PinCreationDialog", "1234");
        type(activity, "PinReentryDialog", "1234");
        assertEquals("1234", app.getSharedPreferences("settings", 0).getString("user_pin", ""));
        assertNull(dialog(activity, "PinCreationDialog"));
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void storedPinUnlocksOnlyWhenRight() {
        MainActivity activity = launch("2468").get();
        assertEquals(activity.getString(R.string.msg_wrong_pin), type(activity, "PinUnlockDialog", "1357"));
        assertNotNull(dialog(activity, "PinUnlockDialog"));
        type(activity, "PinUnlockDialog", "2468");
        assertNull(dialog(activity, "PinUnlockDialog"));
    }

    @Test
    public void permissionRequestAndTwilioSkipThePinOnce() {
        for (int i = 0; i < 2; i++) {
            AppHelper.permissionRequested = i == 0;
            AppHelper.skipPinForTwilio = i == 1;
            ActivityController<MainActivity> controller = launch("2468");
            assertNull(dialog(controller.get(), "PinUnlockDialog"));
            controller.pause().resume();
            assertNotNull(dialog(controller.get(), "PinUnlockDialog"));
        }
    }

    @Test
    public void menuUpdatesPinAndLogsOutAfterConfirming() {
        MainActivity activity = launch("2468").get();
        shadowOf(activity).clickMenuItem(R.id.option_update_pin);
        type(activity, "UpdatePinFragment", "2468");
        assertNotNull(dialog(activity, "PinCreationDialog"));
        shadowOf(activity).clickMenuItem(R.id.option_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("preferences", 0).contains("auth_token"));
    }

    @Test
    public void locationPermissionStartsTrackingAndResumeChecksProvidersAndPendingLogout() throws Exception {
        ActivityController<MainActivity> controller = launch("2468");
        MainActivity activity = controller.get();
        shadowOf(app).clearStartedServices();
        activity.onRequestPermissionsResult(1000, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller.pause().resume();
        Thread.sleep(1000);
        dialog(activity, "PinUnlockDialog");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(activity, "PinUnlockDialog", "2468");
        AppHelper.skipPinForTwilio = true;
        controller.pause().resume();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_location_disabled), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        app.getSharedPreferences("preferences", 0).edit().putBoolean("logoutOnResume", true).commit();
        controller.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
