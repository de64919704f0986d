/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class DebugUtils {
    private DebugUtils() {
    }

    /**
     * The thread's name and the stack trace, cut to at most maxLength characters.
     */
    @NonNull
    public static String exceptionStacktraceToString(@NonNull Throwable error, @Nullable Thread thread, int maxLength) {
        final String text = (thread == null ? "" : "thread: " + thread.getName() + "\n") + Log.getStackTraceString(error);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Logs an error that must not stop the caller and reports it on the bus as a silent exception.
     */
    public static void safeThrow(@NonNull String tag, @NonNull String message, @NonNull Throwable error) {
        FileLog.e(tag, error, message);
        InternalFactory.postIfStarted(MessageBusUtils.createOneArg(BusMessageType.API_INTERNAL_SILENT_EXCEPTION,
                new Pair<>(Thread.currentThread(), error)));
    }
}
