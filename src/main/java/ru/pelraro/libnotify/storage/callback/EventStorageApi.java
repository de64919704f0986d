package ru.pelraro.libnotify.storage.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Storage of collected events. Calls only queue the work; results come through LoadCallback on
 * the storage's worker thread.
 */
public interface EventStorageApi extends ApiPlugin {
    void clear();

    /**
     * Up to limit stored events, oldest first. A non-null removed list that the storage still
     * holds unchanged is handed back as it is.
     */
    void queryTempEvents(int limit, @Nullable List<StorageEvent> removed, @NonNull LoadCallback callback);

    void addEvent(@NonNull String name, @Nullable Object value, @NonNull String source, @Nullable String extra,
                  int type, long timestamp);

    void addEvents(@NonNull Map<String, Object> eventsMap, @NonNull String source, @Nullable String extra,
                   int type, long timestamp);

    /**
     * Deletes uploaded events and keeps the permanent ones among them.
     */
    void removeEvents(@NonNull List<StorageEvent> removed);

    void queryTempEventsCount(@NonNull LoadCallback callback);

    void queryPermEvents(LoadCallback callback);
}
