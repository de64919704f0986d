/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), which no
 * package registry serves. A plain object that lets the app's set-up run; it reports nothing.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
