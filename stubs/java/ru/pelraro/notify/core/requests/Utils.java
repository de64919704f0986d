/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.utils.DebugUtils;

public final class Utils {
    private Utils() {
    }

    /**
     * Hands the request to the executor; a failure is reported, not thrown.
     */
    public static void safeExecute(@NonNull String tag, @NonNull ActionExecutor executor, @NonNull RequestBase request) {
        try {
            executor.execute(request);
        } catch (Throwable e) {
            DebugUtils.safeThrow(tag, "failed to execute request", e);
        }
    }
}
