/*
 * Keeps process-wide static state that screens, receivers and services read and write directly,
 * with no locking. Nothing here is saved to disk, so these values last only as long as the
 * process. The offline progress lists are final and handed out by reference, so callers add to and
 * remove from the same lists. unregisterTwilio reads the stored access token and the FCM token and
 * asks Twilio to stop sending call invites to this device.
 */
package com.solvitra.truemobilehealth;

import android.content.Context;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvitra.truemobilehealth.activities.Progress;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * State shared across the app's screens, receivers and services.
 */
public class AppHelper {

    public static boolean skipPinForTwilio;
    /**
     * requestPermission sets this just before the system prompt opens; nothing here clears it.
     */
    public static boolean permissionRequested;

    // 1000 means no network status was recorded yet.
    private static int lastNetworkStatus = 1000;
    /**
     * Queued progress additions; the getter returns this same list, so callers change it in place.
     */
    private static final List<Progress> offlineProgressAdd = new ArrayList<>();
    /**
     * Queued progress deletions, shared by reference like the additions list.
     */
    private static final List<Progress> offlineProgressDel = new ArrayList<>();
    /**
     * LoginActivity.signedIn sets this, and signOut sets it back to null.
     */
    private static User currentUser;
    private static Date currentDate;
    private static List<View> emojis;
    private static View selectedEmoji;

    public static int getLastNetworkStatus() { return lastNetworkStatus; }
    public static void setLastNetworkStatus(int status) { lastNetworkStatus = status; }

    public static List<Progress> getOfflineProgressAdd() { return offlineProgressAdd; }
    public static List<Progress> getOfflineProgressDel() { return offlineProgressDel; }

    public static User getCurrentUser() { return currentUser; }
    public static void setCurrentUser(User user) { currentUser = user; }

    public static Date getCurrentDate() { return currentDate; }
    public static void setCurrentDate(Date date) { currentDate = date; }

    public static List<View> getEmojis() { return emojis; }
    public static void setEmojis(List<View> views) { emojis = views; }

    public static View getSelectedEmoji() { return selectedEmoji; }
    public static void setSelectedEmoji(View view) { selectedEmoji = view; }

    /**
     * True while MainApplication counts a started activity.
     */
    public static boolean appInForeground() {
        // MainApplication is the only source of the background state.
        return !MainApplication.isBackgrounded();
    }

    /**
     * Stops call invites to this device: the stored Twilio access token is unregistered with the
     * FCM token.
     */
    public static void unregisterTwilio(Context context) {
        // Mode 0 is MODE_PRIVATE; a missing token reads as empty and stops the method at the check
        // below.
        String accessToken = context.getSharedPreferences("preferences", 0).getString("twilio_access_token", "");
        // The token can be null before Firebase has issued one.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (accessToken.isEmpty() || fcmToken == null) {
            return;
        }
        // The outcome arrives in the listener and is only logged; the caller gets no result.
        Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, fcmToken, new UnregistrationListener() {
            @Override
            public void onUnregistered(String accessToken, String fcmToken) {
                android.util.Log.d(AppHelper.class.getName(), "Unregistered from Twilio");
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                android.util.Log.e(AppHelper.class.getName(), error.getMessage());
            }
        });
    }
}
