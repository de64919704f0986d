/*
 * Supplies NotifySettings to the dependency graph: create() only stores the ApiManager and Context
 * providers, and each get() asks both for a value and passes them to the NotifySettings
 * constructor.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;

/**
 * Each get() builds new NotifySettings; the component scopes them.
 */
public final class NotifySettingsFactory implements Factory {
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<Context> contextProvider;

    private NotifySettingsFactory(final Provider<ApiManager> apiManagerProvider,
                                  final Provider<Context> contextProvider) {
        this.apiManagerProvider = apiManagerProvider;
        this.contextProvider = contextProvider;
    }

    public static NotifySettingsFactory create(final Provider<ApiManager> apiManagerProvider,
                                               final Provider<Context> contextProvider) {
        return new NotifySettingsFactory(apiManagerProvider, contextProvider);
    }

    @Override
    public final Object get() {
        // Both providers are asked on every call, not in create(), so each new NotifySettings gets
        // whatever the providers hold when get() runs.
        return new NotifySettings(apiManagerProvider.get(), contextProvider.get());
    }
}
