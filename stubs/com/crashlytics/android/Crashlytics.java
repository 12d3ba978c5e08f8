// Plain stand-in for Crashlytics (com.crashlytics.android): a kit that reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private Crashlytics() {
    }

    public static class Builder {
        /**
         * The core is ignored, unlike Crashlytics, whose builder uses it.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
