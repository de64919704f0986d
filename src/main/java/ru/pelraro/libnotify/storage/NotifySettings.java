/*
 * NotifySettings configures the inherited AsyncSettings with the API manager, the context, the
 * name "NOTIFY_SETTINGS" and a fixed 1000 argument.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.storage.AsyncSettings;

public final class NotifySettings extends AsyncSettings {
    @Inject
    NotifySettings(@NonNull final ApiManager apiController,
                   @NonNull final Context context) {
        super(apiController, context, "NOTIFY_SETTINGS", 1000);
    }
}
