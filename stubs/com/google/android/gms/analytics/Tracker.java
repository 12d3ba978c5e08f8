// Plain stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): its calls do
// nothing; no hit leaves the app.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Drops the hit, where Google Analytics queues it and sends it.
     */
    public void send(Map<String, String> params) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
