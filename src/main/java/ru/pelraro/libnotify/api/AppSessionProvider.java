package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Source of the current application session (foreground or background).
 */
public interface AppSessionProvider extends ApiPlugin {
    @NonNull
    AppSession getSession();
}
