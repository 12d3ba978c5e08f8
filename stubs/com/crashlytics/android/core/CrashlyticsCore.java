// Plain stand-in for CrashlyticsCore (com.crashlytics.android.core): a kit that reports nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    private CrashlyticsCore() {
    }

    public static class Builder {
        /**
         * Ignored here; CrashlyticsCore's builder turns reporting off when true.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
