package ru.pelraro.libnotify.gcm;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Handles the library's pushes.
 */
public interface PushModule extends ApiPlugin {
}
