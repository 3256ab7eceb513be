// Stand-in for CrashlyticsCore (com.crashlytics.android.core.CrashlyticsCore), which no registry
// serves. Only the builder calls AldeZoApplication makes are here; nothing is reported.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {

        /**
         * The flag is ignored here; in the real builder true turns crash reporting off.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
