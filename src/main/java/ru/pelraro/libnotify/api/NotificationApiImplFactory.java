/*
 * Dagger factory for NotificationApiImpl. create stores thirteen providers, and get() maps them in
 * the same order onto the implementation's constructor. The message bus, API manager and start
 * config are typed providers and are fetched at each get(). The other ten are raw providers, each
 * wrapped in DoubleCheck.lazy so it is called at most once, on the first Lazy.get(). Every get()
 * makes fresh Lazy wrappers, so two instances share no cached value through these wrappers.
 */
package ru.pelraro.libnotify.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds a new NotificationApiImpl. Its plugins are handed on as Lazy wrappers, so
 * none of them is built here.
 */
@SuppressWarnings("unchecked")
public final class NotificationApiImplFactory implements Factory {
    /**
     * These three typed providers are called on every get(), so what they supply must be ready
     * when NotificationApiImpl is built.
     */
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<ApplicationStartConfig> startConfigProvider;
    /**
     * From here on the providers are raw, so the compiler does not check what each one yields.
     * Only the position of each provider in create, the constructor and get() ties it to its
     * NotificationApiImpl parameter.
     */
    private final Provider instanceDataProvider;
    private final Provider appSessionProvider;
    private final Provider actionExecutorProvider;
    private final Provider eventCollectorProvider;
    private final Provider stateStoreProvider;
    private final Provider gcmRegistrarProvider;
    private final Provider statsStorageProvider;
    private final Provider gcmManagerProvider;
    private final Provider storageProvider;
    private final Provider networkManagerProvider;

    /**
     * Private, so create is the only way in; its parameter order copies create's.
     */
    private NotificationApiImplFactory(final Provider<MessageBus> messageBusProvider,
                                       final Provider<ApiManager> apiManagerProvider,
                                       final Provider<ApplicationStartConfig> startConfigProvider,
                                       final Provider instanceDataProvider,
                                       final Provider appSessionProvider,
                                       final Provider actionExecutorProvider,
                                       final Provider eventCollectorProvider,
                                       final Provider stateStoreProvider,
                                       final Provider gcmRegistrarProvider,
                                       final Provider statsStorageProvider,
                                       final Provider gcmManagerProvider,
                                       final Provider storageProvider,
                                       final Provider networkManagerProvider) {
        // Plain assignment; nothing is fetched from any provider until get().
        this.messageBusProvider = messageBusProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.startConfigProvider = startConfigProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.appSessionProvider = appSessionProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.eventCollectorProvider = eventCollectorProvider;
        this.stateStoreProvider = stateStoreProvider;
        this.gcmRegistrarProvider = gcmRegistrarProvider;
        this.statsStorageProvider = statsStorageProvider;
        this.gcmManagerProvider = gcmManagerProvider;
        this.storageProvider = storageProvider;
        this.networkManagerProvider = networkManagerProvider;
    }

    /**
     * Arguments are positional and mostly raw, so two swapped providers after the third still
     * compile. Keep the order aligned with NotificationApiImpl's constructor.
     */
    public static NotificationApiImplFactory create(final Provider<MessageBus> messageBusProvider,
                                                    final Provider<ApiManager> apiManagerProvider,
                                                    final Provider<ApplicationStartConfig> startConfigProvider,
                                                    final Provider instanceDataProvider,
                                                    final Provider appSessionProvider,
                                                    final Provider actionExecutorProvider,
                                                    final Provider eventCollectorProvider,
                                                    final Provider stateStoreProvider,
                                                    final Provider gcmRegistrarProvider,
                                                    final Provider statsStorageProvider,
                                                    final Provider gcmManagerProvider,
                                                    final Provider storageProvider,
                                                    final Provider networkManagerProvider) {
        // Forwards the thirteen providers unchanged and in the same order.
        return new NotificationApiImplFactory(messageBusProvider, apiManagerProvider, startConfigProvider,
                instanceDataProvider, appSessionProvider, actionExecutorProvider, eventCollectorProvider,
                stateStoreProvider, gcmRegistrarProvider, statsStorageProvider, gcmManagerProvider,
                storageProvider, networkManagerProvider);
    }

    /**
     * Returns Object because the Factory is raw; the caller casts the result to
     * NotificationApiImpl.
     */
    @Override
    public final Object get() {
        // Each DoubleCheck.lazy wrapper calls its provider at most once, on its first get(), and
        // caches the result. A wrongly ordered raw Lazy fails only there, with a
        // ClassCastException where NotificationApiImpl uses it.
        return new NotificationApiImpl(
                messageBusProvider.get(),
                apiManagerProvider.get(),
                startConfigProvider.get(),
                DoubleCheck.lazy(instanceDataProvider),
                DoubleCheck.lazy(appSessionProvider),
                DoubleCheck.lazy(actionExecutorProvider),
                DoubleCheck.lazy(eventCollectorProvider),
                DoubleCheck.lazy(stateStoreProvider),
                DoubleCheck.lazy(gcmRegistrarProvider),
                DoubleCheck.lazy(statsStorageProvider),
                DoubleCheck.lazy(gcmManagerProvider),
                DoubleCheck.lazy(storageProvider),
                DoubleCheck.lazy(networkManagerProvider)
        );
    }
}
