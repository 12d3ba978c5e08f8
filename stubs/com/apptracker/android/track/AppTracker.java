// Plain stand-in for the AppTracker ad SDK (com.apptracker.android.track): no ad is ever ready,
// and loading a module shows nothing.
package com.apptracker.android.track;

import android.content.Context;

public class AppTracker {
    /**
     * Always false and loadModule shows nothing, unlike AppTracker, which reports a cached ad and
     * displays it.
     */
    public static boolean isAdReady(String placement) {
        return false;
    }

    public static void loadModule(Context context, String placement) {
    }
}
