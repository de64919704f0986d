/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * KeyValueStorage over a private SharedPreferences file. Values are read and changed in memory
 * and written to the file by commit.
 */
public abstract class SecureSettings implements KeyValueStorage {
    private final SharedPreferences preferences;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    protected SecureSettings(@NonNull Context context, @NonNull String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    @Override
    public KeyValueStorage clear() {
        values.clear();
        return this;
    }

    @Override
    public synchronized void commit() {
        final SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    @Override
    public void commitSync() {
        commit();
    }

    @Nullable
    @Override
    public Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue) {
        final String value = values.get(key);
        try {
            return value == null ? defaultValue : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    @Override
    public Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        final String value = values.get(key);
        try {
            return value == null ? defaultValue : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    @Override
    public String getValue(@NonNull String key) {
        return values.get(key);
    }

    @Override
    public KeyValueStorage putValue(@NonNull String key, @NonNull String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public KeyValueStorage putValue(@NonNull String key, int value) {
        return putValue(key, Integer.toString(value));
    }

    @Override
    public KeyValueStorage putValue(@NonNull String key, long value) {
        return putValue(key, Long.toString(value));
    }

    @Override
    public KeyValueStorage removeValue(@NonNull String key) {
        values.remove(key);
        return this;
    }
}
