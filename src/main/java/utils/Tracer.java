/*
 * Thin wrappers over android.util.Log at error, debug and info levels that drop null or empty
 * messages before logging.
 */
package utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

public final class Tracer {

    /**
     * TextUtils.isEmpty covers both null and "", so Tracer.e(TAG, null) writes nothing instead of
     * passing null on to Log.
     */
    public static void e(@NonNull String tag, @Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Log.e(tag, message);
    }

    public static void d(@NonNull String tag, @Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Log.d(tag, message);
    }

    public static void i(@NonNull String tag, @Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Log.i(tag, message);
    }
}
