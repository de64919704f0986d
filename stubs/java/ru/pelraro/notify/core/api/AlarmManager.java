/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;

/**
 * Alarms that post the bus message named by their action when they go off (with their extras
 * as a Bundle argument). An alarm is known by its action: setting it up again replaces it.
 */
public interface AlarmManager {
    @NonNull
    Builder createBuilder();

    interface Builder {
        @NonNull
        Builder setAction(@NonNull String action);

        @NonNull
        Builder setRepeating(boolean repeating);

        @NonNull
        Builder setTimeout(long timeoutMillis);

        @NonNull
        Builder putExtra(@NonNull String key, @NonNull String value);

        void setUp();

        void cancel();
    }
}
