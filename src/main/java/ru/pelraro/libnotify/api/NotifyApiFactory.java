/*
 * Dagger factory that builds a NotifyApi from a message bus, an ApiManager and five dependencies
 * held lazily. The component calls the static create once with eleven providers, of which seven
 * are kept. It then calls get() for each instance it needs. Each get() takes the bus and
 * ApiManager at once, while the other five providers are not called until the NotifyApi first asks
 * for their values.
 */
package ru.pelraro.libnotify.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds a new NotifyApi. The start config, alarm manager, settings storage and lock
 * manager the component offers are not needed by it.
 */
@SuppressWarnings("unchecked")
public final class NotifyApiFactory implements Factory {
    /**
     * Only these two providers are typed, and get() resolves both at once. The five raw providers
     * below carry no element type, so a provider passed in the wrong position shows up only when
     * its value is first used.
     */
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider appSessionProvider;
    private final Provider actionExecutorProvider;
    private final Provider eventStorageProvider;
    private final Provider settingsProvider;
    private final Provider requestFactoryProvider;

    /**
     * The constructor is private, so instances come only from create, which decides which of the
     * component's providers are kept.
     */
    private NotifyApiFactory(final Provider<MessageBus> messageBusProvider,
                             final Provider<ApiManager> apiManagerProvider,
                             final Provider appSessionProvider,
                             final Provider actionExecutorProvider,
                             final Provider eventStorageProvider,
                             final Provider settingsProvider,
                             final Provider requestFactoryProvider) {
        this.messageBusProvider = messageBusProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.appSessionProvider = appSessionProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.eventStorageProvider = eventStorageProvider;
        this.settingsProvider = settingsProvider;
        this.requestFactoryProvider = requestFactoryProvider;
    }

    /**
     * Parameters four, five, seven and eleven are accepted and then dropped. Because most
     * parameters are raw Providers, callers must keep this exact order: a swap still compiles and
     * puts values in the wrong slots.
     */
    public static NotifyApiFactory create(final Provider<MessageBus> messageBusProvider,
                                          final Provider<ApiManager> apiManagerProvider,
                                          final Provider appSessionProvider,
                                          final Provider startConfigProvider,
                                          final Provider alarmManagerProvider,
                                          final Provider actionExecutorProvider,
                                          final Provider storageProvider,
                                          final Provider eventStorageProvider,
                                          final Provider settingsProvider,
                                          final Provider requestFactoryProvider,
                                          final Provider lockManagerProvider) {
        return new NotifyApiFactory(messageBusProvider, apiManagerProvider, appSessionProvider,
                actionExecutorProvider, eventStorageProvider, settingsProvider, requestFactoryProvider);
    }

    @Override
    public final Object get() {
        // The bus and ApiManager providers are called on every get(). Each DoubleCheck.lazy
        // wrapper calls its provider only on its own first get() and then returns that same value,
        // so one NotifyApi sees at most one instance of each lazily held dependency. The arguments
        // follow NotifyApi's constructor order.
        return new NotifyApi(
                messageBusProvider.get(),
                apiManagerProvider.get(),
                DoubleCheck.lazy(appSessionProvider),
                DoubleCheck.lazy(actionExecutorProvider),
                DoubleCheck.lazy(eventStorageProvider),
                DoubleCheck.lazy(settingsProvider),
                DoubleCheck.lazy(requestFactoryProvider)
        );
    }
}
