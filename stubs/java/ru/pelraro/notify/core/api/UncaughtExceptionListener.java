/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;

/**
 * Told about exceptions that escape the library's own threads.
 */
public interface UncaughtExceptionListener {
    void onUncaughtException(@NonNull Thread thread, @NonNull Throwable error);
}
