/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideNotifyPolicyConfigFactory implements Factory<NotifyPolicyConfig> {
    private final ApplicationModule module;

    private ApplicationModule_ProvideNotifyPolicyConfigFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ApplicationModule_ProvideNotifyPolicyConfigFactory create(ApplicationModule module) {
        return new ApplicationModule_ProvideNotifyPolicyConfigFactory(module);
    }

    @Override
    public NotifyPolicyConfig get() {
        return Preconditions.checkNotNull(module.provideNotifyPolicyConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
