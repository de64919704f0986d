/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideStartConfigFactory implements Factory<ApplicationModule.ApplicationStartConfig> {
    private final ApplicationModule module;

    private ApplicationModule_ProvideStartConfigFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ApplicationModule_ProvideStartConfigFactory create(ApplicationModule module) {
        return new ApplicationModule_ProvideStartConfigFactory(module);
    }

    @Override
    public ApplicationModule.ApplicationStartConfig get() {
        return Preconditions.checkNotNull(module.provideStartConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
