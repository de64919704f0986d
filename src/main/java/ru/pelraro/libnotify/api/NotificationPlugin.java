/*
 * Declares the hooks a notification plugin adds to ApiPlugin: filtering stored events by type,
 * handling a load callback, logging keyed events and processing a map payload. The input event
 * list may be null, but the returned list is marked non-null.
 */
package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.libnotify.storage.callback.LoadCallback;
import ru.pelraro.libnotify.storage.callback.StorageEvent;
import ru.pelraro.notify.core.api.ApiPlugin;

public interface NotificationPlugin extends ApiPlugin {
    @NonNull
    List<StorageEvent> findNotifications(int type, @Nullable List<StorageEvent> events);

    void handleAction(LoadCallback callback);

    void logEvent(@NonNull String key, @Nullable Object value, @Nullable String s, int advertisingId);

    void processPayload(@NonNull Map<String, Object> map, @Nullable String s, int advertisingId);
}
