/*
 * Turns a category, action and optional label into an analytics event. Every call is logged first,
 * and the event is sent only when the context's application is the app's UTKApplication.
 */
package io.utk.common;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import io.utk.UTKApplication;
import io.utk.util.LogUtils;

/**
 * Sends analytics events through the application's shared tracker (UTKApplication). Outside a
 * UTKApplication, or from a fragment without an activity, the event is only logged.
 */
public class UTKTracker {

    public static void track(Context context, String category, String action) {
        track(context, category, action, null);
    }

    public static void track(Context context, String category, String action, String label) {
        LogUtils.logv(UTKTracker.class, "Event " + category + " / " + action + (label != null ? " / " + label : ""));
        // A null context, as from a fragment without an activity, gives null and ends the call
        // after logging.
        Context application = context == null ? null : context.getApplicationContext();
        if (!(application instanceof UTKApplication)) return;

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // A null label is left out of both the log line and the event.
        if (label != null) event.setLabel(label);
        ((UTKApplication) application).sendTrackerEvent(event.build());
    }

    public static void track(Fragment fragment, String category, String action, String label) {
        track(fragment.getActivity(), category, action, label);
    }
}
