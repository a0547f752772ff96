// Stand-in for the Fabric SDK (io.fabric.sdk.android), written for this project; it is not the
// maker's code. with() only remembers the kits it is given; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static final Fabric INSTANCE = new Fabric();
    private static Object[] kits = new Object[0];

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        synchronized (Fabric.class) {
            Fabric.kits = kits == null ? new Object[0] : kits.clone();
        }
        return INSTANCE;
    }
}
