package ru.pelraro.libnotify.storage;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Keeps the notifications the library shows.
 */
public interface NotifyManagerApi extends ApiPlugin {
}
