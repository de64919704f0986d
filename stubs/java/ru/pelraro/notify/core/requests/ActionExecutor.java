/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Sends requests in the background and posts the outcome on the bus: SERVER_ACTION_RESULT
 * (response), SERVER_ACTION_FAILURE(request, error, Boolean recoverable) or, once a request is
 * given up after its retries, SERVER_ACTION_REMOVED(request).
 */
public interface ActionExecutor extends ApiPlugin {
    void execute(@NonNull RequestBase request);
}
