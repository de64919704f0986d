/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * The core services one process shares with the library's components.
 */
public interface ApiComponent {
    MessageBus getBus();

    ApiManager get();

    SessionIdGenerator getSessionIdGenerator();

    LockManager getLock();

    LocationProvider getLocation();

    AlarmManager getAlarmManager();

    SimCardReader getSimCardReader();

    NotificationBarManager getNotification();
}
