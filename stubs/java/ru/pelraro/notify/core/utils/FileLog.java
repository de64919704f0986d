/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Library log. Verbose and debug lines are written only in debug mode; errors always. Every line
 * also goes to the application's LogReceiver when one is set.
 */
public final class FileLog {
    private static volatile boolean verbose;
    private static volatile LogReceiver receiver;

    private FileLog() {
    }

    public static void setVerbose(boolean enabled) {
        verbose = enabled;
    }

    public static void setReceiver(@Nullable LogReceiver logReceiver) {
        receiver = logReceiver;
    }

    public static void v(@NonNull String tag, @NonNull String format, Object... args) {
        if (verbose) {
            log(Log.VERBOSE, tag, null, format, args);
        }
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        if (verbose) {
            log(Log.DEBUG, tag, null, format, args);
        }
    }

    /**
     * A Throwable passed as the last argument is logged with its stack trace.
     */
    public static void e(@NonNull String tag, @NonNull String format, Object... args) {
        final Throwable error = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        log(Log.ERROR, tag, error, format, args);
    }

    public static void e(@NonNull String tag, @Nullable Throwable error, @NonNull String format, Object... args) {
        log(Log.ERROR, tag, error, format, args);
    }

    private static void log(int level, String tag, Throwable error, String format, Object... args) {
        String text;
        try {
            text = args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            text = format;
        }
        if (error != null) {
            text = text + "\n" + Log.getStackTraceString(error);
        }
        Log.println(level, tag, text);
        final LogReceiver logReceiver = receiver;
        if (logReceiver != null) {
            logReceiver.onLog(level, tag, text);
        }
    }
}
