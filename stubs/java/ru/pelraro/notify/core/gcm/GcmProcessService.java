/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Recognizes the library's pushes: their data holds the library's JSON message under the key
 * "libnotify". Whether a push comes from the library's sender is checked when it is handled.
 */
public final class GcmProcessService {
    public static final String PAYLOAD_KEY = "libnotify";

    private GcmProcessService() {
    }

    public static boolean checkLibnotifyMessage(@NonNull Context context, @Nullable String from, @NonNull Bundle extras) {
        return getPayload(extras) != null;
    }

    public static boolean checkLibnotifyMessage(@NonNull Context context, @Nullable String from, @NonNull Map<String, String> extras) {
        return getPayload(extras) != null;
    }

    @Nullable
    public static String getPayload(@NonNull Bundle extras) {
        return extras.getString(PAYLOAD_KEY);
    }

    @Nullable
    public static String getPayload(@NonNull Map<String, String> extras) {
        return extras.get(PAYLOAD_KEY);
    }
}
