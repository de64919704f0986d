package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;

import ru.pelraro.libnotify.storage.callback.LoadCallback;

/**
 * Collects the library's events and properties and reads back the permanently stored ones.
 */
public interface EventCollector extends NotificationPlugin {
    void loadEvents(@NonNull LoadCallback callback);
}
