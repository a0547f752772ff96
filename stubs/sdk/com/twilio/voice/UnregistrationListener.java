// Stand-in for the Twilio Voice SDK (com.twilio.voice), written for this project; it is not the
// maker's code. Callback for Voice.unregister.
package com.twilio.voice;

public interface UnregistrationListener {

    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException error, String accessToken, String fcmToken);
}
