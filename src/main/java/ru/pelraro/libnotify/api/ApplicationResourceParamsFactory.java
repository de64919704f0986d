/*
 * Dagger factory whose get() asks the context provider for a Context at that moment and passes it
 * to a new ApplicationResourceParams. The constructor is private, so create is its only entry
 * point.
 */
package ru.pelraro.libnotify.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds new ApplicationResourceParams; the component scopes them.
 */
public final class ApplicationResourceParamsFactory implements Factory {
    private final Provider<Context> contextProvider;

    private ApplicationResourceParamsFactory(final Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ApplicationResourceParamsFactory create(final Provider<Context> contextProvider) {
        return new ApplicationResourceParamsFactory(contextProvider);
    }

    @Override
    public final Object get() {
        return new ApplicationResourceParams(contextProvider.get());
    }
}
