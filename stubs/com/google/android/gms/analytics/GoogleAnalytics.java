// Plain stand-in for Google Analytics (com.google.android.gms.analytics): hands out trackers that
// send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignored here, where in Google Analytics it stops hits from being sent.
     */
    public void setDryRun(boolean dryRun) {
    }

    /** @param configResId the tracker's XML configuration, not read here */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
