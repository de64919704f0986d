/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

@SuppressWarnings("rawtypes")
public final class ActionExecutorImpl_Factory implements Factory {
    private final Provider<? extends KeyValueStorage> storageProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<LockManager> lockManagerProvider;
    private final Provider<? extends ActionFactory> actionFactoryProvider;

    private ActionExecutorImpl_Factory(Provider<? extends KeyValueStorage> storageProvider, Provider<MessageBus> messageBusProvider,
                                       Provider<LockManager> lockManagerProvider, Provider<? extends ActionFactory> actionFactoryProvider) {
        this.storageProvider = storageProvider;
        this.messageBusProvider = messageBusProvider;
        this.lockManagerProvider = lockManagerProvider;
        this.actionFactoryProvider = actionFactoryProvider;
    }

    /**
     * In this stub create ignores apiManagerProvider and networkManagerProvider, unlike a
     * Dagger-generated factory, which keeps every provider create is given and passes each one on
     * to the constructor in get().
     */
    public static ActionExecutorImpl_Factory create(Provider<ApiManager> apiManagerProvider, Provider<NetworkManager> networkManagerProvider,
                                                    Provider<? extends KeyValueStorage> storageProvider, Provider<MessageBus> messageBusProvider,
                                                    Provider<LockManager> lockManagerProvider, Provider<? extends ActionFactory> actionFactoryProvider) {
        return new ActionExecutorImpl_Factory(storageProvider, messageBusProvider, lockManagerProvider, actionFactoryProvider);
    }

    @Override
    public Object get() {
        return new ActionExecutorImpl(storageProvider.get(), messageBusProvider.get(), lockManagerProvider.get(),
                actionFactoryProvider.get());
    }
}
