// Plain stand-in for the UserVoice help-desk SDK (com.uservoice.uservoicesdk): its portal and
// contact form cannot be reached, so launching them does nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {
    /**
     * Keeps nothing, where the SDK stores the config for later launches.
     */
    public static void init(Config config, Context context) {
    }

    public static void launchUserVoice(Context context) {
    }

    public static void launchContactUs(Context context) {
    }
}
