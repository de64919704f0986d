/*
 * Dagger factory for ApiRequestFactoryImpl, which receives resource params, a start config and
 * eight deferred dependencies, from instance data and location to the network manager. create
 * stores all ten providers in order. get() resolves the first and last at once and wraps the eight
 * in between, so building a request factory calls neither notifyApiProvider nor any of the other
 * wrapped providers. NotifyApiFactory likewise holds its request factory provider lazily.
 */
package ru.pelraro.libnotify.requests;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;

/**
 * Each get() builds a new ApiRequestFactoryImpl; all but the resource params and the start config
 * are handed on as Lazy.
 */
@SuppressWarnings("unchecked")
public final class ApiRequestFactoryImplFactory implements Factory {
    /**
     * Like configProvider at the end, this provider is typed and resolved on the spot in get().
     */
    private final Provider<ApplicationResourceParams> apiConfigProvider;
    /**
     * These raw providers are wrapped into Lazy in get(); their order here mirrors the
     * constructor, create and get().
     */
    private final Provider instanceDataProvider;
    private final Provider locationProvider;
    private final Provider gcmRegistrarProvider;
    private final Provider notifyApiProvider;
    private final Provider apiProvider;
    private final Provider storageProvider;
    private final Provider simCardReaderProvider;
    private final Provider networkManagerProvider;
    private final Provider<ApplicationStartConfig> configProvider;

    /**
     * The constructor is private, so create is the only way to build this factory.
     */
    private ApiRequestFactoryImplFactory(final Provider<ApplicationResourceParams> apiConfigProvider,
                                         final Provider instanceDataProvider,
                                         final Provider locationProvider,
                                         final Provider gcmRegistrarProvider,
                                         final Provider notifyApiProvider,
                                         final Provider apiProvider,
                                         final Provider storageProvider,
                                         final Provider simCardReaderProvider,
                                         final Provider networkManagerProvider,
                                         final Provider<ApplicationStartConfig> configProvider) {
        this.apiConfigProvider = apiConfigProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.locationProvider = locationProvider;
        this.gcmRegistrarProvider = gcmRegistrarProvider;
        this.notifyApiProvider = notifyApiProvider;
        this.apiProvider = apiProvider;
        this.storageProvider = storageProvider;
        this.simCardReaderProvider = simCardReaderProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.configProvider = configProvider;
    }

    /**
     * Of the ten providers, only the first and last are typed. The eight raw ones between them
     * must stay in this order, because a swap compiles and fails only when the value is used.
     */
    public static ApiRequestFactoryImplFactory create(final Provider<ApplicationResourceParams> apiConfigProvider,
                                                      final Provider instanceDataProvider,
                                                      final Provider locationProvider,
                                                      final Provider gcmRegistrarProvider,
                                                      final Provider notifyApiProvider,
                                                      final Provider apiProvider,
                                                      final Provider storageProvider,
                                                      final Provider simCardReaderProvider,
                                                      final Provider networkManagerProvider,
                                                      final Provider<ApplicationStartConfig> configProvider) {
        return new ApiRequestFactoryImplFactory(apiConfigProvider, instanceDataProvider, locationProvider,
                gcmRegistrarProvider, notifyApiProvider, apiProvider, storageProvider, simCardReaderProvider,
                networkManagerProvider, configProvider);
    }

    @Override
    public final Object get() {
        // apiConfigProvider and configProvider are called on every get(), so they must be able to
        // supply a value whenever a request factory is built. Each wrapped provider is called at
        // most once per built ApiRequestFactoryImpl, on its first get().
        return new ApiRequestFactoryImpl(
                apiConfigProvider.get(),
                DoubleCheck.lazy(instanceDataProvider),
                DoubleCheck.lazy(locationProvider),
                DoubleCheck.lazy(gcmRegistrarProvider),
                DoubleCheck.lazy(notifyApiProvider),
                DoubleCheck.lazy(apiProvider),
                DoubleCheck.lazy(storageProvider),
                DoubleCheck.lazy(simCardReaderProvider),
                DoubleCheck.lazy(networkManagerProvider),
                configProvider.get()
        );
    }
}
