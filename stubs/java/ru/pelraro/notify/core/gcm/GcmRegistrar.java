/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.gcm;

import android.support.annotation.Nullable;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Keeps this installation's push token. A new token is announced as GCM_TOKEN_UPDATED; failures
 * as GCM_TOKEN_UPDATE_FAILED(Exception, Boolean last attempt) or
 * GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED(previous token).
 */
public interface GcmRegistrar extends ApiPlugin {
    @Nullable
    String getRegistrationId();

    boolean isRegistered();
}
