/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;

/**
 * Makes the ids that tie collected events to the application session they happened in.
 */
public interface SessionIdGenerator {
    @NonNull
    String generateId();
}
