/*
 * Dagger factory for GcmMessageHandler. create keeps seven providers in order. Each get() resolves
 * three of them at once: the message bus, the ApplicationResourceParams and the NotificationPlugin
 * from statsLoggerProvider. It wraps instance data, ttlChecker, action executor and request
 * factory so that these are created only when the handler first uses them.
 */
package ru.pelraro.libnotify.gcm;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds a new GcmMessageHandler; the component scopes it.
 */
@SuppressWarnings("unchecked")
public final class GcmMessageHandlerFactory implements Factory {
    /**
     * These three typed providers are resolved in get(). Because of the wildcard,
     * statsLoggerProvider may supply any NotificationPlugin subtype.
     */
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<ApplicationResourceParams> serverIdSourceProvider;
    private final Provider<? extends NotificationPlugin> statsLoggerProvider;
    /**
     * These raw providers are only wrapped into Lazy; this factory never calls them directly.
     */
    private final Provider instanceDataProvider;
    private final Provider ttlCheckerProvider;
    private final Provider actionExecutorProvider;
    private final Provider requestFactoryProvider;

    /**
     * The constructor is private, so only create builds the factory; it stores the arguments in
     * the order they arrive.
     */
    private GcmMessageHandlerFactory(final Provider<MessageBus> messageBusProvider,
                                     final Provider<ApplicationResourceParams> serverIdSourceProvider,
                                     final Provider<? extends NotificationPlugin> statsLoggerProvider,
                                     final Provider instanceDataProvider,
                                     final Provider ttlCheckerProvider,
                                     final Provider actionExecutorProvider,
                                     final Provider requestFactoryProvider) {
        this.messageBusProvider = messageBusProvider;
        this.serverIdSourceProvider = serverIdSourceProvider;
        this.statsLoggerProvider = statsLoggerProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.ttlCheckerProvider = ttlCheckerProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.requestFactoryProvider = requestFactoryProvider;
    }

    /**
     * The parameter order matches the constructor and get(). Four parameters are raw, so swapping
     * two of them still compiles and fails only when the handler reads the value.
     */
    public static GcmMessageHandlerFactory create(final Provider<MessageBus> messageBusProvider,
                                                  final Provider<ApplicationResourceParams> serverIdSourceProvider,
                                                  final Provider<? extends NotificationPlugin> statsLoggerProvider,
                                                  final Provider instanceDataProvider,
                                                  final Provider ttlCheckerProvider,
                                                  final Provider actionExecutorProvider,
                                                  final Provider requestFactoryProvider) {
        return new GcmMessageHandlerFactory(messageBusProvider, serverIdSourceProvider, statsLoggerProvider,
                instanceDataProvider, ttlCheckerProvider, actionExecutorProvider, requestFactoryProvider);
    }

    @Override
    public final Object get() {
        // The first three arguments are computed on each call. The four Lazy wrappers hold off
        // calling their providers until first use, then return the same object to that handler.
        return new GcmMessageHandler(
                messageBusProvider.get(),
                serverIdSourceProvider.get(),
                statsLoggerProvider.get(),
                DoubleCheck.lazy(instanceDataProvider),
                DoubleCheck.lazy(ttlCheckerProvider),
                DoubleCheck.lazy(actionExecutorProvider),
                DoubleCheck.lazy(requestFactoryProvider)
        );
    }
}
