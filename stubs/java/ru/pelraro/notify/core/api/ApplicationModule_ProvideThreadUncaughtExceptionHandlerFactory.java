/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
    private final ApplicationModule module;

    private ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory create(ApplicationModule module) {
        return new ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory(module);
    }

    @Override
    public Thread.UncaughtExceptionHandler get() {
        return Preconditions.checkNotNull(module.provideThreadUncaughtExceptionHandler(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
