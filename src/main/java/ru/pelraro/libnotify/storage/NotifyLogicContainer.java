/*
 * Persistent store of NotifyLogicData records keyed by push id. It configures the inherited
 * ObjectContainer with a one-week TTL, the storage key "notify_objects" and version 1, kept under
 * "notify_objects_version".
 */
package ru.pelraro.libnotify.storage;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.ObjectContainer;

final class NotifyLogicContainer extends ObjectContainer<NotifyLogicData> {
    private final static Integer storageVersion = 1;
    NotifyLogicContainer(@NonNull final KeyValueStorage keyValueStorage) {
        super(keyValueStorage);
    }

    @Override
    protected final long getMaxTTL() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int range before it is widened
        // to long.
        return 7 * 24 * 60 * 60 * 1000; //1 week
    }

    @Override
    protected final Class<NotifyLogicData> getObjectClass() {
        return NotifyLogicData.class;
    }

    @Override
    protected final String getStorageKey() {
        return "notify_objects";
    }

    @Override
    protected final int getStorageVersion() {
        return storageVersion;
    }

    @Override
    protected final String getStorageVersionKey() {
        return "notify_objects_version";
    }
}
