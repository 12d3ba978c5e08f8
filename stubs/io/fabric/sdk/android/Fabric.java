// Plain stand-in for Fabric (io.fabric.sdk.android): with() starts no kit; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call gives a new object, where Fabric keeps one singleton.
        return new Fabric();
    }
}
