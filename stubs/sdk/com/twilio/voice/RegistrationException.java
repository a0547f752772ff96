// Stand-in for the Twilio Voice SDK (com.twilio.voice), written for this project; it is not the
// maker's code. The error handed to registration listeners, with a numeric error code.
package com.twilio.voice;

public class RegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
