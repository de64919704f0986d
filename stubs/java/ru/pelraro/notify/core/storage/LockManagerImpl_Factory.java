/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.internal.Factory;

/**
 * Factory of the process-wide LockManagerImpl, which is a @Singleton: the core keeps the one
 * instance it gets.
 */
public final class LockManagerImpl_Factory implements Factory<LockManagerImpl> {
    private final Context context;

    private LockManagerImpl_Factory(Context context) {
        this.context = context;
    }

    @NonNull
    public static LockManagerImpl_Factory create(@NonNull Context context) {
        return new LockManagerImpl_Factory(context);
    }

    @Override
    public LockManagerImpl get() {
        return new LockManagerImpl(context);
    }
}
