/*
 * Receives the outcome of a load on a worker thread: a total count together with the loaded
 * events, or the exception that stopped it.
 */
package ru.pelraro.libnotify.storage.callback;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.List;

public interface LoadCallback {
    @WorkerThread
    void onLoaded(long total, @NonNull List<StorageEvent> events);

    @WorkerThread
    void onError(Exception e);
}
