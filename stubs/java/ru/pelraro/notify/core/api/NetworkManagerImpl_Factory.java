/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.utils.components.MessageBus;

@SuppressWarnings("rawtypes")
public final class NetworkManagerImpl_Factory implements Factory {
    private final Provider<Context> contextProvider;

    private NetworkManagerImpl_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Only the context provider is kept in this stub; a Dagger-generated factory keeps every one.
     */
    public static NetworkManagerImpl_Factory create(Provider<Context> contextProvider, Provider<MessageBus> messageBusProvider,
                                                    Provider<NotifyPolicyConfig> policyProvider,
                                                    Provider<SocketFactoryProvider> socketFactoryProvider) {
        return new NetworkManagerImpl_Factory(contextProvider);
    }

    @Override
    public Object get() {
        return new NetworkManagerImpl(contextProvider.get());
    }
}
