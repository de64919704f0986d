/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;

/**
 * Receives the library's log lines; level is one of android.util.Log's levels.
 */
public interface LogReceiver {
    void onLog(int level, @NonNull String tag, @NonNull String message);
}
