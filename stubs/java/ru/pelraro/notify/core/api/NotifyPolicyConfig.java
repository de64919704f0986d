/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.Nullable;

/**
 * The network policy the application set, as handed to the NetworkManager.
 */
public final class NotifyPolicyConfig {
    @Nullable
    public final NetworkSyncMode syncMode;
    @Nullable
    public final NetworkSyncInterceptor interceptor;

    NotifyPolicyConfig(@Nullable NetworkSyncMode syncMode, @Nullable NetworkSyncInterceptor interceptor) {
        this.syncMode = syncMode;
        this.interceptor = interceptor;
    }
}
