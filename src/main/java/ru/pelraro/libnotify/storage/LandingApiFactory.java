/*
 * Dagger factory that resolves the instance data on each get() and passes it straight to a new
 * LandingApi, without lazy wrapping.
 */
package ru.pelraro.libnotify.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new LandingApi; the component scopes it.
 */
public final class LandingApiFactory implements Factory {
    private final Provider<NotifyInstanceData> instanceDataProvider;

    private LandingApiFactory(final Provider<NotifyInstanceData> instanceDataProvider) {
        this.instanceDataProvider = instanceDataProvider;
    }

    public static LandingApiFactory create(final Provider<NotifyInstanceData> instanceDataProvider) {
        return new LandingApiFactory(instanceDataProvider);
    }

    @Override
    public final Object get() {
        // The instance data provider is called once per get().
        return new LandingApi(instanceDataProvider.get());
    }
}
