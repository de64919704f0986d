/*
 * Fills the name, key and server id fields inherited from ResourceParamsBase. The name and key
 * come from getFromResources, each given a string resource id and several lookup names. The server
 * id comes from InternalFactory using the injected Context.
 */
package ru.pelraro.libnotify.api;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.libnotify.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.ResourceParamsBase;

/**
 * Collects basic application info
 */
public final class ApplicationResourceParams extends ResourceParamsBase {
    @Inject
    ApplicationResourceParams(@NonNull Context context) {
        super(context);
    }

    @Override
    protected final void loadFromResources() {
        // Name and key differ only in their lookup names and in the last flag, true for the name
        // and false for the key; getFromResources decides what that flag does.
        name = getFromResources(R.string.libnotify_application_name,
                    "libnotify",
                    "libnotify_application_name",
                    "ru.pelraro.libnotify.application_name", true);
        key = getFromResources(R.string.libnotify_application_key,
                "libnotify",
                "libnotify_application_key",
                "ru.pelraro.libnotify.application_key", false);
        serverId = InternalFactory.getLibnotifyServerId(context);
    }
}
