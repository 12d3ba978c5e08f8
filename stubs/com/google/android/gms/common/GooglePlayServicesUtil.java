// Plain stand-in for Play services' GooglePlayServicesUtil (com.google.android.gms.common): Play
// services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, where Play services checks the device.
        return ConnectionResult.SUCCESS;
    }
}
