/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import dagger.Module;

import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.SecureSettings;
import ru.pelraro.notify.core.storage.UnsafeInstallation;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.LogReceiver;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * What the application configured for the library (modes, listeners, debug parameters) and the
 * values the library's components are built with.
 */
@Module
public class ApplicationModule {
    private volatile Context context;
    private volatile boolean debugMode;
    private volatile BackgroundAwakeMode backgroundAwakeMode = BackgroundAwakeMode.ENABLED;
    private volatile UncaughtExceptionListener uncaughtExceptionListener;
    private KeyValueStorage debugSettings;
    private final ApplicationStartConfig startConfig = new ApplicationStartConfig(this);

    public ApplicationModule() {
    }

    void setContext(@NonNull Context context) {
        this.context = context;
    }

    public void setDebugMode() {
        debugMode = true;
    }

    public void setBackgroundAwakeMode(@NonNull BackgroundAwakeMode mode) {
        backgroundAwakeMode = mode;
    }

    @NonNull
    public BackgroundAwakeMode getBackgroundAwakeMode() {
        return backgroundAwakeMode;
    }

    public void setNetworkSyncMode(NetworkSyncMode mode) {
    }

    public void setLogReceiver(@NonNull LogReceiver receiver) {
        FileLog.setReceiver(receiver);
    }

    public void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor interceptor) {
    }

    public void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener) {
        uncaughtExceptionListener = listener;
    }

    /**
     * Debug parameters are kept on disk; a null or empty value removes one.
     */
    public void setDebugParam(@NonNull String key, @Nullable Object value) {
        final KeyValueStorage settings = getDebugStorage();
        if (value == null || value.toString().isEmpty()) {
            settings.removeValue(key);
        } else {
            settings.putValue(key, value.toString());
        }
        settings.commit();
    }

    /**
     * In debug mode "instance_id" falls back to this installation's instance id.
     */
    @Nullable
    public Object getDebugParam(@NonNull String key) {
        final String value = getDebugStorage().getValue(key);
        if (value == null && debugMode && "instance_id".equals(key)) {
            return UnsafeInstallation.id(context);
        }
        return value;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    private synchronized KeyValueStorage getDebugStorage() {
        if (debugSettings == null) {
            if (context == null) {
                throw new IllegalStateException("Libnotify must be bootstrapped before debug parameters are used");
            }
            debugSettings = new SecureSettings(context, "NOTIFY_DEBUG_SETTINGS") {
            };
        }
        return debugSettings;
    }

    Context provideContext() {
        return context;
    }

    ApplicationStartConfig provideStartConfig() {
        return startConfig;
    }

    NotifyPolicyConfig provideNotifyPolicyConfig() {
        return new NotifyPolicyConfig();
    }

    SocketFactoryProvider provideSocketFactoryProvider() {
        return new SocketFactoryProvider() {
        };
    }

    /**
     * Reports an exception that escaped a library thread on the bus and to the application's
     * listener.
     */
    Thread.UncaughtExceptionHandler provideThreadUncaughtExceptionHandler() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                FileLog.e("ApplicationModule", error, "Uncaught exception in %s", thread);
                InternalFactory.postIfStarted(MessageBusUtils.createOneArg(
                        BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION, new Pair<>(thread, error)));
                final UncaughtExceptionListener listener = uncaughtExceptionListener;
                if (listener != null) {
                    listener.onUncaughtException(thread, error);
                }
            }
        };
    }

    /**
     * The library's view of the module: debug mode and, only in debug mode, the debug parameters
     * that override request fields.
     */
    public static final class ApplicationStartConfig {
        private final ApplicationModule module;

        ApplicationStartConfig(@NonNull ApplicationModule module) {
            this.module = module;
        }

        public boolean isDebugMode() {
            return module.debugMode;
        }

        @Nullable
        public KeyValueStorage getDebugSettings() {
            return module.debugMode ? module.getDebugStorage() : null;
        }
    }
}
