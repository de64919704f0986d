/*
 * Dagger factory for NotifyInstanceData. Each get() resolves the Context at once and wraps the
 * key-value storage provider, which is then called only when the instance data first needs
 * storage, at most once per instance.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds new NotifyInstanceData; the settings storage is handed on as Lazy.
 */
@SuppressWarnings("unchecked")
public final class NotifyInstanceDataFactory implements Factory {
    private final Provider<Context> contextProvider;
    /**
     * This raw provider is never called here; it is invoked only through the DoubleCheck.lazy
     * wrapper.
     */
    private final Provider keyValueStorageProvider;

    private NotifyInstanceDataFactory(final Provider<Context> contextProvider,
                                      final Provider keyValueStorageProvider) {
        this.contextProvider = contextProvider;
        this.keyValueStorageProvider = keyValueStorageProvider;
    }

    public static NotifyInstanceDataFactory create(final Provider<Context> contextProvider,
                                                   final Provider keyValueStorageProvider) {
        return new NotifyInstanceDataFactory(contextProvider, keyValueStorageProvider);
    }

    @Override
    public final Object get() {
        // Each call creates a new Lazy wrapper, so separate NotifyInstanceData objects do not
        // share a stored storage value.
        return new NotifyInstanceData(contextProvider.get(), DoubleCheck.lazy(keyValueStorageProvider));
    }
}
