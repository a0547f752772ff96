// Stand-in for the Firebase Analytics SDK (com.google.firebase.analytics), written for this
// project; it is not the maker's code. Events are written to the device log (tag
// "FirebaseAnalytics") and kept in memory so tests can read them; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final List<String> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Bundle> LOGGED_PARAMS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "Event " + name + " " + params);
        synchronized (FirebaseAnalytics.class) {
            LOGGED_EVENTS.add(name);
            LOGGED_PARAMS.add(params);
        }
    }

    /** Names of the events logged so far, in order (the live list). */
    public static List<String> getLoggedEvents() {
        return LOGGED_EVENTS;
    }

    /** Params of the events logged so far, in the same order as getLoggedEvents (the live list). */
    public static List<Bundle> getLoggedParams() {
        return LOGGED_PARAMS;
    }
}
