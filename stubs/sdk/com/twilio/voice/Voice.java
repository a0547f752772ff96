// Stand-in for the Twilio Voice SDK (com.twilio.voice), written for this project; it is not the
// maker's code. Registration for incoming calls is kept in memory (FCM token -> access token);
// nothing goes over the network. Listeners are called directly on the calling thread.
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

public final class Voice {

    public enum RegistrationChannel { FCM }

    private static final Map<String, String> REGISTRATIONS = new HashMap<>();

    private Voice() {
    }

    public static void register(String accessToken, RegistrationChannel channel, String fcmToken,
                                RegistrationListener listener) {
        if (isEmpty(accessToken) || isEmpty(fcmToken)) {
            listener.onError(new RegistrationException(20101, "Invalid access token"), accessToken, fcmToken);
            return;
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(fcmToken, accessToken);
        }
        listener.onRegistered(accessToken, fcmToken);
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String fcmToken,
                                  UnregistrationListener listener) {
        boolean removed;
        synchronized (REGISTRATIONS) {
            removed = fcmToken != null && accessToken != null && REGISTRATIONS.remove(fcmToken, accessToken);
        }
        if (removed) {
            listener.onUnregistered(accessToken, fcmToken);
        } else {
            listener.onError(new RegistrationException(20104, "Not registered"), accessToken, fcmToken);
        }
    }

    public static boolean isRegistered(String fcmToken) {
        synchronized (REGISTRATIONS) {
            return fcmToken != null && REGISTRATIONS.containsKey(fcmToken);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
