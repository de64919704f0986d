/*
 * Declares the plugin through which notification state is read and updated: nullable aggregate
 * values, the minimum and maximum key/value pairs and the last timestamp, plus user id and device
 * id tracking setters and lookups by position or key. NotificationApiImpl calls setUserId and
 * setDeviceIdTracking from its message handler.
 */
package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Stores notification-specific sdk state and provides API to receive it
 */
public interface ApiStateStore extends ApiPlugin {
    @Nullable
    Long getMinValue();

    @Nullable
    Long getMaxValue();

    @Nullable
    Long getSumValue();

    @Nullable
    Integer getCount();

    @Nullable
    Pair<String, Long> getMinPair();

    @Nullable
    Pair<String, Long> getMaxPair();

    @Nullable
    Long getLastTimestamp();

    void setUserId(@Nullable String userId);

    void setDeviceIdTracking(boolean allow);

    boolean isInRange(long position, long range);

    long getValueAt(long position);

    boolean hasKey(@NonNull String key);
}
