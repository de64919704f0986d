/*
 * Builds an EventStorage from six providers. create() only records them, and get() reads five of
 * them at once, passing the Context, database helper, uncaught exception handler, start config and
 * message bus as plain values. The sixth provider, for settings, is not called in get() but
 * wrapped in a DoubleCheck lazy that the storage calls later.
 */
package ru.pelraro.libnotify.storage.events;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.libnotify.storage.callback.EventStorage;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds a new EventStorage; the settings are handed on as Lazy, since their provider
 * is still a cycle placeholder when this factory is created.
 */
@SuppressWarnings("unchecked")
public final class EventStorageFactory implements Factory {
    private final Provider<Context> contextProvider;
    private final Provider<SQLiteOpenHelper> dbHelperProvider;
    private final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    private final Provider<ApplicationStartConfig> startConfigProvider;
    private final Provider<MessageBus> messageBusProvider;
    /**
     * Raw Provider type, so the settings object is handed on untyped; this is why the class
     * suppresses unchecked warnings.
     */
    private final Provider settingsProvider;

    private EventStorageFactory(final Provider<Context> contextProvider,
                                final Provider<SQLiteOpenHelper> dbHelperProvider,
                                final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider,
                                final Provider<ApplicationStartConfig> startConfigProvider,
                                final Provider<MessageBus> messageBusProvider,
                                final Provider settingsProvider) {
        this.contextProvider = contextProvider;
        this.dbHelperProvider = dbHelperProvider;
        this.exceptionHandlerProvider = exceptionHandlerProvider;
        this.startConfigProvider = startConfigProvider;
        this.messageBusProvider = messageBusProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Only stores the providers and calls none of them, so making the factory does not yet need
     * any of their values.
     */
    public static EventStorageFactory create(final Provider<Context> contextProvider,
                                             final Provider<SQLiteOpenHelper> dbHelperProvider,
                                             final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider,
                                             final Provider<ApplicationStartConfig> startConfigProvider,
                                             final Provider<MessageBus> messageBusProvider,
                                             final Provider settingsProvider) {
        return new EventStorageFactory(contextProvider, dbHelperProvider, exceptionHandlerProvider,
                startConfigProvider, messageBusProvider, settingsProvider);
    }

    @Override
    public final Object get() {
        // Each call reads the five typed providers afresh. DoubleCheck.lazy leaves the settings
        // provider unread until the storage first asks for the value, then keeps and returns that
        // first value on later calls.
        return new EventStorage(
                contextProvider.get(),
                dbHelperProvider.get(),
                exceptionHandlerProvider.get(),
                startConfigProvider.get(),
                messageBusProvider.get(),
                DoubleCheck.lazy(settingsProvider)
        );
    }
}
