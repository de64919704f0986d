/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;

/**
 * Owns the dispatcher thread that carries every library call and bus message.
 */
public interface ApiManager {
    @NonNull
    ComponentDispatcher.Dispatcher getDispatcher();

    /**
     * Queues the initialization of the group and of each of its plugins (each plugin once).
     */
    void addApiGroup(@NonNull ApiGroup group);

    /**
     * Posts API_RESET: every part drops its stored state.
     */
    void reset();
}
