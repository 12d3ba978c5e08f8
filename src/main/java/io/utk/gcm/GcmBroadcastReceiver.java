/*
 * Copies the string values of an incoming push broadcast into a bundle the job library can store,
 * then hands it to GcmIntentService.scheduleNow.
 */
package io.utk.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.job.util.support.PersistableBundleCompat;

/**
 * Receives the push service's message broadcast (com.google.android.c2dm.intent.RECEIVE) and
 * hands the push payload to {@link GcmIntentService}.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data == null) {
            // A broadcast without extras carries no payload and is ignored.
            return;
        }

        // The payload's values are strings; GcmIntentService reads them with getString.
        PersistableBundleCompat extras = new PersistableBundleCompat();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            // Values of other types are dropped; a boolean extra, for example, never reaches the
            // job.
            if (value instanceof String) {
                extras.putString(key, (String) value);
            }
        }
        GcmIntentService.scheduleNow(extras);
    }
}
