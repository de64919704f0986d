/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import dagger.Lazy;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.notify.core.accounts.SimCardData;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.storage.LockManagerImpl_Factory;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManagerImpl;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * The core of one process: the bus and its dispatcher thread, which delivers every message to
 * the handlers registered for its type and initializes the library's plugins, plus the shared
 * services. It reports the application's activity starts and stops on the bus.
 */
final class CoreComponent implements ApiComponent, ApiManager, MessageBus, MessageHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private final ComponentDispatcher dispatcher;
    private final Map<BusMessageType, List<MessageHandler>> handlers = new ConcurrentHashMap<>();
    private final Set<ApiPlugin> initialized = Collections.newSetFromMap(new IdentityHashMap<ApiPlugin, Boolean>());
    private final LockManager lockManager;
    private final AlarmManager alarmManager;
    private final NotificationBarManager notificationBarManager;

    CoreComponent(@NonNull Context context, @NonNull ApplicationModule module) {
        this.context = context;
        this.exceptionHandler = module.provideThreadUncaughtExceptionHandler();
        this.dispatcher = new ComponentDispatcher("libnotify_api_dispatcher", this, exceptionHandler);
        this.lockManager = LockManagerImpl_Factory.create(context).get();
        this.alarmManager = new AlarmManagerImpl(context, module);
        this.notificationBarManager = new NotificationBarManagerImpl(context, this);
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    @Override
    public synchronized void register(@NonNull List<BusMessageType> types, @NonNull MessageHandler handler) {
        for (BusMessageType type : types) {
            List<MessageHandler> list = handlers.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                handlers.put(type, list);
            }
            list.add(handler);
        }
    }

    @Override
    public void post(@NonNull Message message) {
        dispatcher.getDispatcher().sendMessage(message);
    }

    /**
     * Runs on the dispatcher thread for every bus message. A failing handler is reported (unless
     * it failed on a report) and the others still get the message.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        final BusMessageType type = BusMessageType.values()[message.what];
        final List<MessageHandler> list = handlers.get(type);
        if (list == null) {
            FileLog.v("ApiManager", "no handler for %s", type);
            return false;
        }
        boolean handled = false;
        for (MessageHandler handler : list) {
            try {
                handled |= handler.handleMessage(message);
            } catch (Throwable e) {
                if (type == BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION || type == BusMessageType.API_INTERNAL_SILENT_EXCEPTION) {
                    FileLog.e("ApiManager", e, "failed to report an exception");
                } else {
                    exceptionHandler.uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        return handled;
    }

    @NonNull
    @Override
    public ComponentDispatcher.Dispatcher getDispatcher() {
        return dispatcher.getDispatcher();
    }

    @Override
    public void addApiGroup(@NonNull final ApiGroup group) {
        dispatcher.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                group.initialize();
                for (Lazy<ApiPlugin> lazy : group.getPlugins()) {
                    try {
                        final ApiPlugin plugin = lazy.get();
                        if (initialized.add(plugin)) {
                            plugin.initialize();
                        }
                    } catch (Throwable e) {
                        exceptionHandler.uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    public void reset() {
        post(MessageBusUtils.createOneArg(BusMessageType.API_RESET, null));
    }

    @Override
    public MessageBus getBus() {
        return this;
    }

    @Override
    public ApiManager get() {
        return this;
    }

    @Override
    public SessionIdGenerator getSessionIdGenerator() {
        return new SessionIdGenerator() {
            @NonNull
            @Override
            public String generateId() {
                return UUID.randomUUID().toString();
            }
        };
    }

    @Override
    public LockManager getLock() {
        return lockManager;
    }

    /**
     * The newest last known fix of the enabled providers, if the application may read location.
     */
    @Override
    public LocationProvider getLocation() {
        return new LocationProvider() {
            @Override
            public Location getLastLocation() {
                if (!Utils.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !Utils.hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    return null;
                }
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                try {
                    for (String provider : manager.getProviders(true)) {
                        final Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (best == null || location.getTime() > best.getTime())) {
                            best = location;
                        }
                    }
                } catch (SecurityException e) {
                    FileLog.e("LocationProvider", "location is not available", e);
                }
                return best;
            }
        };
    }

    @Override
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    @Override
    public SimCardReader getSimCardReader() {
        return new SimCardReader() {
            @Override
            public SimCardData getSimCardData() {
                final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony == null) {
                    return null;
                }
                return new SimCardData(telephony.getSimOperatorName(), telephony.getSimCountryIso(),
                        telephony.getNetworkOperatorName());
            }
        };
    }

    @Override
    public NotificationBarManager getNotification() {
        return notificationBarManager;
    }

    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
