// Stand-in for the Twilio Voice SDK (com.twilio.voice), written for this project; it is not the
// maker's code. Callback for Voice.register.
package com.twilio.voice;

public interface RegistrationListener {

    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException error, String accessToken, String fcmToken);
}
