/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.gcm;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

@SuppressWarnings("rawtypes")
public final class GcmRegistrarImpl_Factory implements Factory {
    private final Provider<LockManager> lockManagerProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<? extends ResourceParamsBase> paramsProvider;
    private final Provider<? extends KeyValueStorage> storageProvider;

    private GcmRegistrarImpl_Factory(Provider<LockManager> lockManagerProvider,
                                     Provider<ApiManager> apiManagerProvider, Provider<MessageBus> messageBusProvider,
                                     Provider<? extends ResourceParamsBase> paramsProvider,
                                     Provider<? extends KeyValueStorage> storageProvider) {
        this.lockManagerProvider = lockManagerProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.paramsProvider = paramsProvider;
        this.storageProvider = storageProvider;
    }

    /**
     * The context provider is dropped in this stub, whereas a Dagger-generated factory keeps every
     * provider it is given and passes each to the constructor.
     */
    public static GcmRegistrarImpl_Factory create(Provider<Context> contextProvider, Provider<LockManager> lockManagerProvider,
                                                  Provider<ApiManager> apiManagerProvider, Provider<MessageBus> messageBusProvider,
                                                  Provider<? extends ResourceParamsBase> paramsProvider,
                                                  Provider<? extends KeyValueStorage> storageProvider) {
        return new GcmRegistrarImpl_Factory(lockManagerProvider, apiManagerProvider, messageBusProvider,
                paramsProvider, storageProvider);
    }

    @Override
    public Object get() {
        return new GcmRegistrarImpl(lockManagerProvider.get(), apiManagerProvider.get(), messageBusProvider.get(),
                paramsProvider.get(), storageProvider.get());
    }
}
