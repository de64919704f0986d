/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.utils.components.MessageBus;

@SuppressWarnings("rawtypes")
public final class NetworkManagerImpl_Factory implements Factory {
    private final Provider<Context> contextProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<NotifyPolicyConfig> policyProvider;
    private final Provider<SocketFactoryProvider> socketFactoryProvider;

    private NetworkManagerImpl_Factory(Provider<Context> contextProvider, Provider<MessageBus> messageBusProvider,
                                       Provider<NotifyPolicyConfig> policyProvider,
                                       Provider<SocketFactoryProvider> socketFactoryProvider) {
        this.contextProvider = contextProvider;
        this.messageBusProvider = messageBusProvider;
        this.policyProvider = policyProvider;
        this.socketFactoryProvider = socketFactoryProvider;
    }

    public static NetworkManagerImpl_Factory create(Provider<Context> contextProvider, Provider<MessageBus> messageBusProvider,
                                                    Provider<NotifyPolicyConfig> policyProvider,
                                                    Provider<SocketFactoryProvider> socketFactoryProvider) {
        return new NetworkManagerImpl_Factory(contextProvider, messageBusProvider, policyProvider, socketFactoryProvider);
    }

    @Override
    public Object get() {
        return new NetworkManagerImpl(contextProvider.get(), messageBusProvider.get(), policyProvider.get(),
                socketFactoryProvider.get());
    }
}
