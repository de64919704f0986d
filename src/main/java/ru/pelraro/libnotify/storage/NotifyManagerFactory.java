/*
 * Factory that builds a new NotifyManager on each get(), taking the message bus, key-value
 * storage, start config and notification component from their providers at call time. Nothing is
 * cached here, so two calls give two managers, each with its own map and storage container. It
 * implements the raw Factory type, so get() returns Object and callers must cast.
 */
package ru.pelraro.libnotify.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.libnotify.api.NotificationComponent;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyManagerFactory implements Factory {
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<KeyValueStorage> keyValueStorageProvider;
    private final Provider<ApplicationStartConfig> startConfigProvider;
    private final Provider<NotificationComponent> logicApiProvider;

    private NotifyManagerFactory(final Provider<MessageBus> messageBusProvider,
                                 final Provider<KeyValueStorage> keyValueStorageProvider,
                                 final Provider<ApplicationStartConfig> startConfigProvider,
                                 final Provider<NotificationComponent> logicApiProvider) {
        this.messageBusProvider = messageBusProvider;
        this.keyValueStorageProvider = keyValueStorageProvider;
        this.startConfigProvider = startConfigProvider;
        this.logicApiProvider = logicApiProvider;
    }

    /**
     * The only way to build the factory, since the constructor is private; it just stores the four
     * providers.
     */
    public static NotifyManagerFactory create(final Provider<MessageBus> messageBusProvider,
                                              final Provider<KeyValueStorage> keyValueStorageProvider,
                                              final Provider<ApplicationStartConfig> startConfigProvider,
                                              final Provider<NotificationComponent> logicApiProvider) {
        return new NotifyManagerFactory(messageBusProvider,
                keyValueStorageProvider,
                startConfigProvider,
                logicApiProvider);
    }

    @Override
    public final Object get() {
        // Each provider is resolved on every call, in the order the NotifyManager constructor
        // takes its arguments.
        return new NotifyManager(
                messageBusProvider.get(),
                keyValueStorageProvider.get(),
                startConfigProvider.get(),
                logicApiProvider.get()
        );
    }
}
