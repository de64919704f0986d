package ru.pelraro.libnotify.storage;

import android.support.annotation.Nullable;

import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.libnotify.ui.notification.ImageLoader;

/**
 * Both arguments may be null, so implementations must check each before use.
 */
public interface NotifyCallback {
    /**
     * @param message push message, can be null
     * @param image image for the notification, can be null
     */
    void deliver(@Nullable NotifyGcmMessage message,
                 @Nullable ImageLoader image);
}
