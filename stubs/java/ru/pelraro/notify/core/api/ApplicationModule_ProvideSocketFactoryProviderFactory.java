/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSocketFactoryProviderFactory implements Factory<SocketFactoryProvider> {
    private final ApplicationModule module;

    private ApplicationModule_ProvideSocketFactoryProviderFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ApplicationModule_ProvideSocketFactoryProviderFactory create(ApplicationModule module) {
        return new ApplicationModule_ProvideSocketFactoryProviderFactory(module);
    }

    @Override
    public SocketFactoryProvider get() {
        return Preconditions.checkNotNull(module.provideSocketFactoryProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
