// Stand-in for the Crashlytics SDK (com.crashlytics.android), written for this project; it is
// not the maker's code. A crash-reporting kit passed to Fabric.with; it does nothing here.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
