/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.ui.notifications;

import android.support.annotation.NonNull;

/**
 * Shows the library's notifications in the notification bar. When the user has blocked them, a
 * notification is not shown and NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER(tag) is posted.
 */
public interface NotificationBarManager {
    void show(@NonNull NotificationBase notification);

    void cancel(@NonNull String tag);
}
