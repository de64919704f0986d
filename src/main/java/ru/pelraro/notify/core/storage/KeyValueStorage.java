/*
 * String-keyed storage whose mutators return the storage itself, so a put or remove can chain
 * straight into commit or commitSync.
 */
package ru.pelraro.notify.core.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface KeyValueStorage {

    KeyValueStorage clear();

    /**
     * InstanceDataImpl uses commit for the advertising id and commitSync for user choices that
     * must be stored before the call returns.
     */
    void commit();

    void commitSync();

    @Nullable
    Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue);

    @Nullable
    Long getLongValue(@NonNull String key, @Nullable Long defaultValue);

    @Nullable
    String getValue(@NonNull String key);

    KeyValueStorage putValue(@NonNull String key, @NonNull String value);

    KeyValueStorage putValue(@NonNull String key, int value);

    KeyValueStorage putValue(@NonNull String key, long value);

    KeyValueStorage removeValue(@NonNull String key);
}
