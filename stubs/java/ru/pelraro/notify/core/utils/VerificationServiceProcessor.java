/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the work in progress per tag, so the library knows what still holds it busy. An
 * exclusive tag is counted once however often it is acquired.
 */
public final class VerificationServiceProcessor {
    private static final Map<Object, Integer> holders = new HashMap<>();

    private VerificationServiceProcessor() {
    }

    public static synchronized void acquire(@NonNull Context context, @NonNull Object tag, boolean exclusive) {
        final Integer count = holders.get(tag);
        holders.put(tag, count == null ? 1 : exclusive ? count : count + 1);
        FileLog.v("VerificationService", "acquired %s (held: %d)", tag, holders.size());
    }

    public static synchronized void release(@NonNull Context context, @NonNull Object tag) {
        final Integer count = holders.get(tag);
        if (count == null || count <= 1) {
            holders.remove(tag);
        } else {
            holders.put(tag, count - 1);
        }
    }

    public static synchronized void releaseAll(@NonNull Context context) {
        holders.clear();
    }
}
