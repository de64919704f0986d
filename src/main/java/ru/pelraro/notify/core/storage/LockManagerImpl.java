/*
 * Singleton LockManager that forwards lock requests to VerificationServiceProcessor and
 * BroadcastManager using the injected Context.
 */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.inject.Inject;
import javax.inject.Singleton;

import ru.pelraro.notify.core.utils.VerificationServiceProcessor;

@Singleton
public class LockManagerImpl implements LockManager {

    private final Context context;

    @Inject
    LockManagerImpl(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * The exclusive flag reaches only VerificationServiceProcessor and the timeout only
     * BroadcastManager, both keyed by the same tag.
     */
    @Override
    public void acquireLock(@NonNull Object tag, boolean exclusive, int timeout) {
        VerificationServiceProcessor.acquire(context, tag, exclusive);
        BroadcastManager.acquireLock(context, tag, timeout);
    }

    /**
     * Releases through VerificationServiceProcessor alone; BroadcastManager is not called here.
     */
    @Override
    public void releaseAllLocks() {
        VerificationServiceProcessor.releaseAll(context);
    }

    @Override
    public void releaseLock(@NonNull Object tag) {
        VerificationServiceProcessor.release(context, tag);
        BroadcastManager.releaseLock(context, tag);
    }
}
