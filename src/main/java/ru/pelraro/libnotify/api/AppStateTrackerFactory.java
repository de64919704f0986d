/*
 * Dagger factory for AppStateTracker. The constructor is private, so create is the only way to
 * build one, and get() turns the three stored providers into constructor arguments. The API
 * manager and message bus are fetched from their providers at each get(), while the session id
 * generator is passed on as a Lazy, so it is built only when the tracker first asks for it. The
 * Factory type is raw, so get() returns Object and the caller casts the result.
 */
package ru.pelraro.libnotify.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds a new AppStateTracker; the component scopes it.
 */
public final class AppStateTrackerFactory implements Factory {
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<SessionIdGenerator> sessionIdGeneratorProvider;

    private AppStateTrackerFactory(final Provider<ApiManager> apiManagerProvider,
                                   final Provider<MessageBus> messageBusProvider,
                                   final Provider<SessionIdGenerator> sessionIdGeneratorProvider) {
        this.apiManagerProvider = apiManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.sessionIdGeneratorProvider = sessionIdGeneratorProvider;
    }

    public static AppStateTrackerFactory create(final Provider<ApiManager> apiManagerProvider,
                                                final Provider<MessageBus> messageBusProvider,
                                                final Provider<SessionIdGenerator> sessionIdGeneratorProvider) {
        return new AppStateTrackerFactory(apiManagerProvider, messageBusProvider, sessionIdGeneratorProvider);
    }

    @Override
    public final Object get() {
        // DoubleCheck.lazy keeps the first generator its provider returns, so this tracker sees
        // one generator even if the provider would hand out a new one on each call.
        return new AppStateTracker(
                apiManagerProvider.get(),
                messageBusProvider.get(),
                DoubleCheck.lazy(sessionIdGeneratorProvider)
        );
    }
}
