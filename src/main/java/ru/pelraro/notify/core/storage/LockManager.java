package ru.pelraro.notify.core.storage;

import android.support.annotation.NonNull;

/**
 * Simple interface to hold acquired locks.
 *
 */

public interface LockManager {

    /**
     * Tries to acquire lock with provided tag.
     *
     * @param tag       lock tag
     * @param exclusive whether the lock is exclusive for a particular tag
     * @param timeout   timeout to hold lock
     */

    void acquireLock(@NonNull final Object tag, boolean exclusive, int timeout);

    /**
     * Releases all known locks.
     */

    void releaseAllLocks();

    /**
     * Releases lock with specified tag.
     *
     * @param tag lock tag to release.
     */

    void releaseLock(@NonNull final Object tag);
}
